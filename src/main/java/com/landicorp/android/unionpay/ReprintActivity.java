/*
 * Reprints stored records on the terminal printer: the last transaction, a transaction picked by
 * voucher number, the detail list, the totals or the settlement slip, chosen by an integer intent
 * extra. On first resume it reads the printer status. A non-zero status shows the printer error
 * and registers a resume request that re-runs the same check, while zero dispatches on the reprint
 * type. Most types print the last non-rejected record of a named table through a printer template.
 * The voucher type instead looks the record up from dialog input, stores it in the record field,
 * and has the one-argument printByTemplate print that field.
 */
package com.landicorp.android.unionpay;

import android.os.Bundle;
import android.text.InputType;
import android.util.Log;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.DefaultTransactionContext;
import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.finance.transaction.database.DatabaseTable;
import com.landicorp.android.finance.transaction.printer.PrinterLogicContext;
import com.landicorp.android.finance.transaction.printer.PrinterTemplate;
import com.landicorp.android.finance.transaction.printer.PrinterTemplateManager;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;
import com.landicorp.android.unionpay.util.SettleSumUtil;
import com.landicorp.android.unionpay.util.SignBitmapUtil;
import com.landicorp.android.unionpay.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 重打印打印流程
 */

public class ReprintActivity extends BasePrintActivity {

    /**
     * Values of the "mReprintType" intent extra; an absent extra reads as 0, so PRINT_LAST is the
     * default.
     */
    private static final int PRINT_LAST = 0;
    private static final int PRINT_CERTAIN = 1;
    private static final int PRINT_DETAIL = 2;
    private static final int PRINT_TOTAL = 3;
    private static final int PRINT_SETTLE = 4;

    /**
     * Selects the branch in startPrint; any value outside 0 to 4 reaches the default case and
     * prints nothing.
     */
    private int mReprintType;

    private FinanceApplication mApplication;

    /**
     * Set only by the voucher lookup in the PRINT_CERTAIN dialog and read by the one-argument
     * printByTemplate, so that overload must run after a successful lookup.
     */
    private DBRecord record;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Passes the largest int so the timeout is as long as the setter allows while waiting on
        // the printer or the dialog.
        setTimeout(Integer.MAX_VALUE);

        mReprintType = getIntent().getIntExtra("mReprintType", 0);

        setDialogOffset(182, 0);
        mApplication = (FinanceApplication) getApplication();
    }

    @Override
    protected void onFirstResume() {
        super.onResume();
        testStatusToStartPrint();

    }

    private void testStatusToStartPrint() {
        try {
            // Only status 0 is treated as ready; every other code is shown to the user and
            // printing waits for a resume.
            int status = Printer.getInstance().getStatus();
            Log.d("ReprintDebug", "=======ReprintActivity status:" + status);

            if (status == 0) {
                startPrint();
            } else {
                // Resuming re-reads the status from scratch, so printing starts only once the
                // printer reports 0; cancel adds nothing here.
                setResumeRequest(new PrinterTemplate.OnPrintStateChangeListener.ResumeRequest() {
                    @Override
                    public void resume() {
                        testStatusToStartPrint();
                    }

                    @Override
                    public void cancel() {
                    }

                });
                setCancelEnabled(true);
                showPrinterError(status);
            }
        } catch (RequestException e) {
            // A failed status request is only logged, so no print starts and the activity is not
            // finished here.
            e.printStackTrace();
        }
    }

    private void startPrint() {
        switch (mReprintType) {
            case PRINT_LAST:
                setState(0);
                printByTemplate("交易记录模板", "transaction_data", "暂无可打印的流水");
                break;

            case PRINT_CERTAIN:
                setState(0);

                // Counts records before building the dialog, so an empty table closes the page
                // without asking for a voucher.
                int recordCount = mApplication.getDatabaseManager()
                        .getDefaultTable().getRecordCount();
                // 如果没有交易记录，提示信息
                if (recordCount == 0) {
                    ToastUtil.toast("暂无可打印的流水");
                    finish();
                    break;
                }

                // 自定义对话窗口
                final CustomDialog dialog = new CustomDialog(this, 1);
                // 设定对话框偏移
                dialog.setOffset(182, 0);

                List<String> texts = new ArrayList<String>();
                texts.add("请输入凭证号：");
                dialog.setLabelText(texts);
                dialog.setEditProperty(0, InputType.TYPE_CLASS_NUMBER, 6);

                dialog.show();
                dialog.setOnClickListener(new CustomDialog.OnClickListener() {

                    @Override
                    public void onOkClicked() {

                        String recordId = dialog.getInputEt(0).getText()
                                .toString();
                        // Empty input shows a hint and clears the field but leaves the dialog open
                        // for another try.
                        if (recordId.length() == 0) {
                            ToastUtil.toast("请输入凭证号", 0, 0, 320);
                            dialog.getInputEt(0).setText("");
                        } else {
                            // Left-pads the number to six digits to match the record id format,
                            // e.g. "123" becomes "000123" and "007" becomes "000007"; longer input
                            // is not cut.
                            recordId = String.format("%06d",
                                    Integer.parseInt(recordId));
                            DefaultTransactionContext transactionContext = mApplication
                                    .createTransactionContext(
                                            ReprintActivity.this,
                                            ReprintActivity.this);
                            // Stored in the field rather than a local so that
                            // printByTemplate(String) can print it.
                            record = transactionContext.getDBManager()
                                    .getDefaultTable().findRecordById(recordId);
                            if (record == null) {
                                // 如果查询不到对应的信息，提示原交易不存在
                                dialog.getInputEt(0).setText("");
                                ToastUtil.toast("原交易不存在");
                                dialog.dismiss();
                                finish();
                            } else if ("!".equals(record.get("status"))) {
                                // 如果交易被拒绝，则提示信息并返回上层页面
                                dialog.getInputEt(0).setText("");
                                // A status of "!" marks a rejected transaction, which is refused
                                // here rather than printed.
                                ToastUtil.toast("拒绝交易");
                                dialog.dismiss();
                                finish();
                            } else {
                                dialog.dismiss();
                                // Dismisses first, then prints the record found above through the
                                // one-argument overload.
                                printByTemplate("交易记录模板");
                            }
                        }

                    }

                    @Override
                    public void onCancelClicked() {
                        dialog.dismiss();
                        finish();
                    }
                });
                break;

            case PRINT_DETAIL:
                setState(2);
                printByTemplate("交易明细单", "transaction_data", "暂无可打印的流水");
                break;

            case PRINT_TOTAL:
                setState(2);
                // The emptiness check uses "transaction_data", while the two-argument overload
                // first rebuilds the totals into "transaction_sum".
                printByTemplate("交易汇总", "transaction_data", "暂无可打印的流水");
                break;

            case PRINT_SETTLE:
                setState(1);
                // Settlement reprints read a separate table, "settle_data", with its own empty
                // hint.
                printByTemplate("结算单", "settle_data", "没有结算单可重打印");
                break;

            default:
                break;

        }

    }

    /**
     * 按模板打印指定表中最后一笔非拒绝的交易记录
     *
     * @param templateName 要打印的模板的名称
     * @param dbTable      记录存放的表名，
     * @param emptyHint    如果指定的表中无记录，提示用户的字符串
     */
    @Override
    protected void printByTemplate(final String templateName,
                                   String dbTable, final String emptyHint) {
        super.printByTemplate(templateName, dbTable, emptyHint);
        FinanceApplication app = (FinanceApplication) getApplication();
        PrinterTemplateManager manager = app.getPrinterTemplateManager();
        PrinterTemplate printerTemplate = manager.getTemplate(templateName);
        // 执行打印逻辑
        DefaultTransactionContext transactionContext = app
                .createTransactionContext(this, this);
        // The table is looked up by name; for the totals template this is still the transaction
        // table, not "transaction_sum".
        DatabaseTable table = transactionContext.getDBManager().getTable(
                dbTable);
        // 交易汇总从交易表中汇总导入交易汇总表
        if (templateName.equals("交易汇总")) {
            // Rebuilds the summary table from the current transactions just before printing, so
            // the totals reflect the table as it is now.
            SettleSumUtil.importSumRecordToTable(transactionContext,
                    "transaction_sum");
        }
        // An empty table shows the caller's hint and ends the print flow without touching the
        // printer.
        if (table.getRecordCount() == 0) {
            ToastUtil.toast(emptyHint);
            onPrintFinish();
        } else {
            // This local shadows the record field, so this overload leaves the voucher-lookup
            // field unchanged.
            DBRecord record = table.getLastRecord();
            // When the newest record is rejected, all non-rejected records are fetched and the
            // last one in the returned list is printed; if every record is rejected, the empty
            // hint is shown instead.
            if ("!".equals(record.get("status"))) {
                List<DBRecord> records = table.findRecords("status!='!'");
                if (records.isEmpty()) {
                    ToastUtil.toast(emptyHint);
                    onPrintFinish();
                    return;
                }
                record = records.get(records.size() - 1);
            }
            // A signature image is attached only for the transaction record template and only when
            // the image could be generated.
            if ("交易记录模板".equals(templateName)
                    && SignBitmapUtil.generatePrintImage(record)) {
                transactionContext.setValue("imagePath",
                        SignBitmapUtil.getImagePath(true));
            }
            transactionContext.setCurrentRecord(record);
            // The reprint flag is stored as the string "true" in the transaction context.
            transactionContext.setValue("reprint", "true");
            try {
                LogicContext printerLogicContext = new PrinterLogicContext(
                        this, transactionContext, app.getDatabaseManager());
                // Printing reports back through this activity as listener, and onPrintFinish is
                // called directly only if print throws.
                printerTemplate.print(printerLogicContext, getIdleHandler(),
                        this);
            } catch (Exception e) {
                e.printStackTrace();
                onPrintFinish();
            }
        }

    }

    /**
     * 按模板打印当前选中的交易记录
     *
     * @param templateName 要打印的模板的名称
     */
    @Override
    protected void printByTemplate(final String templateName) {

        // Unlike the two-argument overload, this one skips the empty and rejected checks, which
        // the voucher dialog has already made, and always tries to attach the signature image.
        super.printByTemplate(templateName);
        FinanceApplication app = (FinanceApplication) getApplication();
        PrinterTemplateManager manager = app.getPrinterTemplateManager();
        PrinterTemplate printerTemplate = manager.getTemplate(templateName);
        // 执行打印逻辑
        DefaultTransactionContext transactionContext = app
                .createTransactionContext(this, this);
        transactionContext.setCurrentRecord(record);
        transactionContext.setValue("reprint", "true");
        if (SignBitmapUtil.generatePrintImage(record)) {
            transactionContext.setValue("imagePath",
                    SignBitmapUtil.getImagePath(true));
        }
        try {
            LogicContext printerLogicContext = new PrinterLogicContext(this,
                    transactionContext, app.getDatabaseManager());
            printerTemplate.print(printerLogicContext, getIdleHandler(), this);
        } catch (Exception e) {
            e.printStackTrace();
            // Ends the flow on any print failure so the page does not wait for a callback that
            // will not come.
            onPrintFinish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onNoPaper(PrinterTemplate.OnPrintStateChangeListener.ResumeRequest resume) {
        super.onNoPaper(resume);
    }
}
