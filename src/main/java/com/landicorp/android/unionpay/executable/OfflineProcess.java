/*
 * Finishes an EMV transaction from the card's decision in acResult. For "AAC" (decline) and "TC"
 * (approval) it starts the controller's offline transaction and saves the sale name and result
 * TLV. An offline record is always written for TC but for AAC only when the PBOC transaction
 * category is 1. Any other value returns error.
 */
package com.landicorp.android.unionpay.executable;

import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.unionpay.transaction.CommonTransactionController;

public class OfflineProcess {
	public String execute(TransactionContext context) {
		String acResult = context.getValue("acResult");
		CommonTransactionController controller = (CommonTransactionController) context
				.getController();

		// AAC writes a record marked "!" only for category 1, then shows the result TLV under a
		// failure title through dispEmvError.
		if (acResult.equals("AAC")) {
			controller.startOfflineTransaction(
					(FinanceApplication) context.getTopActivity()
							.getApplication(), new FakeUI());
			controller.saveSaleTransactionName(context);
			// 保存结果TLV
			controller.saveResultTLV("resultTLV");
			if (context.getPBOCTransaction().getTransCategory() == 1) {
				context.setValue("icResult", "AAC");
				context.setValue("transStatus", "!");
				if (!context.getController().saveOfflineRecord()) {
					context.setValue("error", "写流水故障,交易失败!");
					return "error";
				}
			}
			
			context.setValue("title", "交易失败");
			context.setValue("infoContent", context.getPBOCTransaction().getResultTLV());
			return "dispEmvError";
		} else if (acResult.equals("TC")) {
			controller.startOfflineTransaction(
					(FinanceApplication) context.getTopActivity()
							.getApplication(), new FakeUI());
			controller.saveSaleTransactionName(context);
			// 保存结果TLV
			controller.saveResultTLV("resultTLV");
			// TC marks the record "*" and returns success only when saveOfflineRecord succeeds.
			context.setValue("icResult", "TC");
			context.setValue("transStatus", "*");
			if (!context.getController().saveOfflineRecord()) {
				context.setValue("error", "写流水故障,交易失败!");
				return "error";
			} else {
				return "success";
			}
		} else {
			// Any other result returns error with a generic failure message.
			context.setValue("error", "交易失败");
		}
		return "error";
	}
}
