/*
 * Stores the electronic signature of the transaction just finished in the last record of the
 * default table. The record gets the context values imageData, specialCode and sign_phone, and
 * signDataSend is set to "0". For entry modes "05", "07" and "98" it also stores a TLV block of
 * card application data as signICData. Only after the record is written back does the step reload
 * the last record as the context's current record. A failed write returns "error" with a message.
 */
package com.landicorp.android.unionpay.executable;

import com.landicorp.android.eptandapi.pboc.PBOCTransaction;
import com.landicorp.android.eptapi.emv.data.CandidateAppInfo;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.finance.transaction.database.DatabaseManager;
import com.landicorp.android.finance.transaction.database.DatabaseTable;
import com.landicorp.android.finance.transaction.util.TLVData;
import com.landicorp.android.finance.transaction.util.TLVDataList;

public class SaveSignData {

    public String saveSignData(TransactionContext context) {
        context.grantParameters(this);
        String signData = context.getValue("imageData");
        String specialCode = context.getValue("specialCode");
        String signPhone = context.getValue("sign_phone");

        DatabaseManager dbManager = context.getDBManager();
        DatabaseTable transactionDataTable = dbManager.getDefaultTable();
        // The signature belongs to the most recent record, so this step must run before another
        // record is added to the default table.
        DBRecord transactionRecord = transactionDataTable.getLastRecord();

        // 保存电签数据
        transactionRecord.set("signData", signData);
        transactionRecord.set("specialCode", specialCode);
        transactionRecord.set("signDataSend", "0");
        transactionRecord.set("sign_phone", signPhone);

        // Any other im_pan value, including null, skips the IC data and stores only the signature
        // fields.
        if ("05".equals(context.getValue("im_pan"))
                || "07".equals(context.getValue("im_pan"))
                || "98".equals(context.getValue("im_pan"))) {
            // 保存IC卡的额外数据。
            PBOCTransaction pboc = context.getPBOCTransaction();

            // The TLV list always holds the tags FF30, FF22 and FF31 in that order, and is stored
            // as a string through toString.
            TLVDataList tlvList = new TLVDataList();
            if(pboc!=null) {

                // With a PBOC transaction, the three tags come from the candidate application:
                // label, AID and APN.
                CandidateAppInfo icAppInfo = pboc.getCandidateAppInfo();

                tlvList.addTLV(TLVData.fromData("FF30", icAppInfo.getAppLabel()));
                tlvList.addTLV(TLVData.fromData("FF22", icAppInfo.getAID()));
                tlvList.addTLV(TLVData.fromData("FF31", icAppInfo.getAPN()));

                // 把IC卡额外数据保存到对应的交易记录中
                transactionRecord.set("signICData", tlvList.toString());
            } else if ("磁条卡账户充值".equals(transactionRecord.get("name"))) {
                tlvList.addTLV(TLVData.fromData("FF30", BytesUtil.hexString2Bytes(context.getValue("signData.FF30"))));
                tlvList.addTLV(TLVData.fromData("FF22", BytesUtil.hexString2Bytes(context.getValue("signData.FF22"))));
                tlvList.addTLV(TLVData.fromData("FF31", BytesUtil.hexString2Bytes(context.getValue("signData.FF31"))));
                transactionRecord.set("signICData", tlvList.toString());
            }
        }

        if (!transactionDataTable.modifyRecord(transactionRecord)) {
            context.setValue("error", "交易成功\n电子签字数据保存失败");
            return "error";
        }

        // The last record is read again after the write so the current record holds the stored
        // values.
        context.setCurrentRecord(transactionDataTable.getLastRecord());

        return "success";
    }

}
