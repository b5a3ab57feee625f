/*
 * Looks up a stored transaction by its trace number, checks whether it may be voided or adjusted,
 * and copies its fields into the context under the outputRecord prefix. It also reports whether
 * any records exist, and walks the offline table to pick the offset-th record that passes a
 * card-type filter. Each public method calls grantParameters on this object before reading the
 * instance fields. Outcomes are returned as strings ("success", "error" or "null"), and the text
 * for a failure is stored under the context key "error". The private check methods run only after
 * a record has been found.
 */
package com.landicorp.android.unionpay.executable;

import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.finance.transaction.database.DatabaseTable;

import java.util.Iterator;
import java.util.List;

public class FindRecord {
    /**
     * 待查询或撤销的交易流水号
     */
    private String trace;
    /**
     * 输入的交易名称，如"消费撤销"、"预授权撤销",为空表示不检测旧交易的名字
     */
    private String tradeName;
    /**
     * 旧交易名称.
     */
    private String oldName;
    /**
     * 结果：oldRecord->原交易记录
     */
    private String outputRecord = "oldRecord";
    /**
     * 交易流水表
     */
    private String table = "transaction_data";

    /**
     * Used both as the return value for a failure and as the context key under which the failure
     * message is stored.
     */
    private static final String ERROR = "error";
    /**
     * 记录偏移
     */
    private String offset;
    /**
     * 无需上传
     */
    private String noUpload;
    private static final String SUCCESS = "success";
    /**
     * 离线流水表
     */
    private String offlineTable = "transaction_data";
    /**
     * Only the exact string "true" makes hasRecord fall back to offlineTable.
     */
    private String offline;

    /**
     * @Description 查询交易
     */
    public String findTradeInfo(final TransactionContext context) {
        // Runs first so that table, trace, oldName and tradeName are read after the context has
        // been applied to this object; before that they hold only their declared defaults or null.
        context.grantParameters(this);

        // 获取流水表
        DatabaseTable dt = context.getDBManager().getTable(
                (table));
        // A missing table and a missing record are separate failures with separate messages.
        if (dt == null) {
            context.setValue(ERROR, "无流水可撤销 !");
            return ERROR;
        }
        // 根据交易流水号获取原交易记录
        DBRecord oldRecord = dt.findRecordById(trace);
        if (oldRecord == null) {
            context.setValue(ERROR, "原交易不存在!");
            return ERROR;
        }
        // checkRecord has already stored its own message, so only the outcome is passed on here.
        if (!checkRecord(oldRecord, context).equals(SUCCESS)) {
            return ERROR;
        }
        // 保存历史记录
        oldRecord.foreachField(new DBRecord.FieldHandler() {

            // Called per field of the found record; a field with id "name" is stored at
            // "oldRecord.name" when outputRecord keeps its default.
            @Override
            public boolean handle(String fieldId, String fieldValue) {
                context.setValue(outputRecord + "." + fieldId, fieldValue);
                return false;
            }
        });
        return SUCCESS;
    }

    /**
     * Applies the void rules in order, and the first failing rule sets the message and returns
     * ERROR. Because the status check comes first, a record whose status is "-" reports that it
     * was already voided even when its type would also be refused.
     */
    private String checkRecord(DBRecord oldRecord, TransactionContext context) {
        if (oldRecord.get("status") != null
                && oldRecord.get("status").equals("-")) {
            context.setValue(ERROR, "原交易已撤销 !");
            return ERROR;
        }

        if (oldRecord.get("isAdjust") != null
                && oldRecord.get("isAdjust").equals("*")) {
            context.setValue(ERROR, "该交易已调整!");
            return ERROR;
        }
        // 判断交易
        String name = oldRecord.get("name");
        // When oldName is set, the record's name must equal it exactly; a null oldName skips this
        // rule.
        if (oldName != null) {
            // 检测所撤销交易是否正确
            if (!name.equals(oldName)) {
                context.setValue(ERROR, "此交易不能撤销!");
                return ERROR;
            }
        }
        // Each of the four void names accepts only its matching original name, for example "预授权撤销"
        // accepts only a record named "预授权". A null tradeName, or any other value, skips all four
        // rules.
        if ("消费撤销".equals(tradeName)) {

            if (!"消费".equals(name)) {
                context.setValue(ERROR, "此交易不能撤销!");
                return ERROR;
            }
        }
        if ("预授权撤销".equals(tradeName)) {
            if (!"预授权".equals(name)) {
                context.setValue(ERROR, "此交易不能撤销!");
                return ERROR;
            }

        }
        if ("预授权完成撤销".equals(tradeName)) {

            if (!"预授权完成（请求）".equals(name)) {
                context.setValue(ERROR, "此交易不能撤销!");
                return ERROR;
            }
        }
        if ("电子现金现金充值撤销".equals(tradeName)) {
            if (!"电子现金现金充值".equals(name)) {
                context.setValue(ERROR, "此交易不能撤销!");
                return ERROR;
            }
        }
        // icResult values "TC" and "ARQC_OFFLINE_TC" are refused with their own message before the
        // general refusal test below.
        String icResult = oldRecord.get("icResult");
        // 只要不是电子现金 都可以撤销
        if ("TC".equals(icResult) || "ARQC_OFFLINE_TC".equals(icResult)) {
            context.setValue(ERROR, "电子现金不能撤销!");
            return ERROR;
        }
        // 不能撤销已拒绝的交易
        if (icResult != null && icResult.matches("^.*AAC$")) {
            context.setValue(ERROR, "此交易不能撤销!");
            return ERROR;
        }

        return SUCCESS;

    }

    /**
     * 判断是否有流水可撤销
     */
    public String hasRecord(TransactionContext context) {
        // The default table is checked first. offlineTable is consulted only when offline is
        // "true", so with any other value an empty default table always gives ERROR.
        context.grantParameters(this);
        if (context.getDBManager().getDefaultTable().getRecordCount() > 0) {
            return SUCCESS;
        }
        if ("true".equals(offline)) {
            if (context.getDBManager().getTable(offlineTable).getRecordCount() > 0) {
                return SUCCESS;
            } else {
                context.setValue(ERROR, "无流水可撤销 !");
                return ERROR;
            }
        } else {
            context.setValue(ERROR, "无流水可撤销 !");
            return ERROR;
        }
    }

    // ***************************************************************************
    // ***********************************调整交易*************************************
    // ***************************************************************************

    public String findAdjustTradeInfo(final TransactionContext context) {
        // Same lookup as findTradeInfo, but an icResult ending in "AAC" is refused with its own
        // message before checkAdjustRecord runs, and the adjust rules apply instead of the void
        // rules.
        context.grantParameters(this);
        // 获取流水表
        DatabaseTable dt = context.getDBManager().getTable(
                (table));
        if ((dt == null)) {
            context.setValue(ERROR, "无交易可调整!");
            return ERROR;
        }
        // 根据交易流水号获取原交易记录
        DBRecord oldRecord = dt.findRecordById(trace);
        if (oldRecord == null) {
            context.setValue(ERROR, "原交易不存在!");
            return ERROR;
        }

        final boolean flag = false;

        if (oldRecord.get("icResult") != null && oldRecord.get("icResult").matches("^(.*AAC)$")) {
            context.setValue(ERROR, "脱机拒绝交易!");
            return ERROR;
        }

        // checkAdjustRecord reports through the strings "true" and "false", not SUCCESS and ERROR,
        // so the comparison is against "true".
        if (!checkAdjustRecord(oldRecord, context).equals("true")) {
            return ERROR;
        }
        // 保存历史记录
        oldRecord.foreachField(new DBRecord.FieldHandler() {

            @Override
            public boolean handle(String fieldId, String fieldValue) {
                context.setValue(outputRecord + "." + fieldId, fieldValue);
                return false;
            }
        });
        context.setValue(outputRecord + "." + "offline", flag ? "YES" : "NO");
        return SUCCESS;
    }

    /**
     * Refuses a record with status "-", or with isAdjust of "*" or "@". It accepts a "消费" record
     * only when the persisted "fee" setting is not "false" and cardId is not "CUP", and it accepts
     * any other record only when its name is "离线结算".
     */
    private String checkAdjustRecord(DBRecord oldRecord,
                                     TransactionContext context) {
        // 原交易已撤销
        if ("-".equals(oldRecord.get("status"))) {
            context.setValue(ERROR, "原交易已撤销 !");
            return "false";
        }
        // 原交易已调整
        if ("*".equals(oldRecord.get("isAdjust"))
                || "@".equals(oldRecord.get("isAdjust"))) {
            context.setValue(ERROR, "原交易已调整 !");
            return "false";
        }
        // 原交易名称不是"消费"和"离线结算"
        if (oldRecord.get("name").equals("消费")) {
            if (context.getPersistenceValue("fee").equals("false")) {
                context.setValue(ERROR, "不支持小费交易!");
                return "false";
            }
            if (oldRecord.get("cardId").equals("CUP")) {
                context.setValue(ERROR, "人民币交易不能调整!");
                return "false";
            }
        } else if (!oldRecord.get("name").equals("离线结算")) {
            context.setValue(ERROR, "原交易不允许调整 !");
            return "false";
        }

        return "true";
    }

    /*
     * 获取脱机上传交易流水，持卡人交易
     */
    public String getOfflineMagCardRecord(final TransactionContext context) {
        // Reads every record of offlineTable in one call and returns the offset-th record that
        // survives the im_pan filter, or the string "null" when the table is empty or no record
        // qualifies.
        context.grantParameters(this);
        DatabaseTable dt = context.getDBManager().getTable(
                (offlineTable));
        int count = dt.getRecordCount();
        if (count > 0) {
            if (offset == null) {
                offset = "0";
            }
            int off = Integer.valueOf(offset);
            List<DBRecord> list = dt.readRecord(0, count);
            for (DBRecord record : list) {

                String im_pan = record.get("im_pan");
                // Records whose im_pan has '5' or '7' as its second character, or equals "98", are
                // skipped; a record without im_pan is kept.
                if (im_pan != null
                        && (im_pan.charAt(1) == '5' || im_pan.charAt(1) == '7' || im_pan
                        .equals("98"))) {
                    continue;
                }

                // off is decremented before the test, so offset "0" and "1" both select the first
                // kept record, and offset "2" skips one: the first kept record takes off from 2 to
                // 1, and the second takes it to 0 and is returned.
                if (--off > 0) {
                    continue;
                }
                // 保存下一条持有人交易数据
                record.foreachField(new DBRecord.FieldHandler() {

                    @Override
                    public boolean handle(String fieldId, String fieldValue) {
                        context.setValue(outputRecord + "." + fieldId,
                                fieldValue);
                        return false;
                    }
                });
                // Only one record is copied per call; the caller moves through the table by
                // changing offset.
                return SUCCESS;

            }

            return "null";
        } else {
            return "null";
        }
    }

    /*
     * 获取脱机上传交易流水，非持卡人交易
     */
    public String getOfflineIccRecord(final TransactionContext context) {
        // The mirror of getOfflineMagCardRecord: it keeps only the records that the other method
        // skips, adds "91" to the accepted im_pan values, and then applies further filters before
        // the same offset counting.
        context.grantParameters(this);
        DatabaseTable dt = context.getDBManager().getTable(
                (offlineTable));
        int count = dt.getRecordCount();
        if (count > 0) {
            if (offset == null) {
                offset = "0";
            }
            int off = Integer.valueOf(offset);
            boolean needOffline = true;
            // With noUpload "true", records whose upload field is "*" are passed over; otherwise
            // they stay eligible.
            if ("true".equals(noUpload)) {
                needOffline = false;
            }
            List<DBRecord> list = dt.readRecord(0, count);
            for (DBRecord record : list) {

                String im_pan = record.get("im_pan");
                // Records with a null im_pan, or an im_pan outside the listed values, fall to the
                // else branch and are skipped.
                if (im_pan != null
                        && (im_pan.charAt(1) == '5' || im_pan.charAt(1) == '7'
                        || im_pan.equals("98") || im_pan.equals("91"))) {
                    if (!needOffline) {
                        if ("*".equals(record.get("upload"))) {
                            continue;
                        }
                    }
                    // A record is kept only when icResult is exactly "00" and status is exactly
                    // "-"; failing either one skips it.
                    if (!"00".equals(record.get("icResult"))
                            || !"-".equals(record.get("status"))) {
                        continue;
                    }
                } else {
                    continue;
                }
                // Records with no name, or whose name contains "撤销", are excluded before the
                // offset is counted, so they never use up a position.
                if (record.get("name") == null
                        || record.get("name").contains("撤销")) {
                    continue;
                }
                if (--off > 0) {
                    continue;
                }
                // 保存下一条IC卡交易数据
                record.foreachField(new DBRecord.FieldHandler() {

                    @Override
                    public boolean handle(String fieldId, String fieldValue) {
                        context.setValue(outputRecord + "." + fieldId,
                                fieldValue);
                        return false;
                    }
                });
                return SUCCESS;

            }

            return "null";
        } else {
            return "null";
        }
    }

}
