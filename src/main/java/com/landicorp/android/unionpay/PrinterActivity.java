package com.landicorp.android.unionpay;

import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.finance.transaction.printer.PrinterLogicContext;
import com.landicorp.android.finance.transaction.printer.PrinterTemplate;
import com.landicorp.android.unionpay.util.GetPrinterErrorDescriptionUtil;
import com.landicorp.android.unionpay.util.ToastUtil;

/**
 * Shows the receipt as PrintInfoActivity does and prints the current record through the template
 * "交易记录模板", every sheet the settings name. When the last sheet is out, the record's status
 * '*' (printing not ended, which 打印状态检查 looks for) becomes '+'. A printer error is shown
 * and the record stays '*'; ENTER or the timeout goes on.
 */
public class PrinterActivity extends PrintInfoActivity implements PrinterTemplate.OnPrintStateChangeListener {

	@Override
	protected void onFirstStart() {
		super.onFirstStart();
		if (getTransactionContext().getCurrentRecord() != null) {
			getTransactionContext().getPrinterTemplateManager().getTemplate("交易记录模板")
					.print(new PrinterLogicContext(this, getTransactionContext(), getTransactionContext().getDBManager()), this);
		}
	}

	@Override
	public void onSheetPrintFinish(int currentSheet, String sheetName, ResumeRequest request) {
		if (request != null) {
			request.resume();
		}
	}

	@Override
	public void onPrintFinish() {
		DBRecord record = getTransactionContext().getCurrentRecord();
		if ("*".equals(record.get("status"))) {
			record.set("status", "+");
			getTransactionContext().getDBManager().getDefaultTable().modifyRecord(record);
		}
		runOnUiThread(new Runnable() {
			public void run() {
				// ENTER or the timeout may have gone on already
				if (!isFinishing()) {
					next();
				}
			}
		});
	}

	@Override
	public void onNoPaper(ResumeRequest request) {
		onPrintError(240, request);
	}

	@Override
	public void onPrintError(int errorCode, ResumeRequest request) {
		ToastUtil.toast(GetPrinterErrorDescriptionUtil.getPrinterErrorDescription(errorCode));
	}

	@Override
	public void onServiceCrash() {
		ToastUtil.toast("打印服务异常");
	}
}
