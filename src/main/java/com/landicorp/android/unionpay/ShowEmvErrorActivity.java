/*
 * Shows the result of a rejected EMV transaction: a title, and a list of selected tag values
 * decoded from the hex "infoContent" context value. The user can print this data through the
 * "EMV_ERROR_INFO" printer template, confirm with OK or Enter, or let a 30-step countdown on the
 * OK button quit automatically. onStart starts the countdown and double-beeps unless an earlier
 * step set "noBeep". The print listener callbacks are left empty, so printing runs without any
 * effect on this screen.
 */
package com.landicorp.android.unionpay;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.printer.PrinterLogicContext;
import com.landicorp.android.finance.transaction.printer.PrinterTemplate;
import com.landicorp.android.finance.transaction.util.TLVData;
import com.landicorp.android.finance.transaction.util.TLVDataList;
import com.landicorp.android.unionpay.base.BaseStepActivity;
import com.landicorp.android.unionpay.util.BeepSound;

public class ShowEmvErrorActivity extends BaseStepActivity implements PrinterTemplate.OnPrintStateChangeListener{

    private String title;
    private Button okButton;
    private int count;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emv_error);
        grantParametersFromContext();
        // When no title was granted from the parameters, the transaction's "name" attribute is
        // used.
        if(title == null) {
            title = getTransactionContext().getAttribute("name");
        }
        String infoTitle = getTransactionContext().getValue("infoTitle");

        if(infoTitle == null) {
            infoTitle = "交易拒绝";
        }
        ((TextView) findViewById(R.id.text_error)).setText(infoTitle);
        String info = getTransactionContext().getValue("infoContent");
        // Only the listed tags are kept and printed one per line, and the list view gets one row
        // per line.
        info = makeInfo(BytesUtil.hexString2Bytes(info),"9F27","9F10","9F37","9F36","95","9A","9C","9F02","5F2A","82","5A","9F1A","9F34","9F03","5F34");
        ListView mListView = (ListView) findViewById(R.id.listView_emvInfo);
        ArrayAdapter<String> mArrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, info.split("\n"));
        mListView.setAdapter(mArrayAdapter);
        findViewById(R.id.button_print).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        printErrorInfo();
                    }
                });
        okButton = (Button)findViewById(R.id.button_ok);
        findViewById(R.id.button_ok).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        quit();

                    }
                });
    }
    @Override
    protected void onStart() {
        super.onStart();
        // onInterval runs at once and then every second. The label counts from 30 down to 1, and
        // quit is called on the tick that shows 1, about 29 seconds after start.
        count = 30;
        setInterval(1000);
        onInterval();
        boolean noBeep = "true".equals(getTransactionContext().getValue("noBeep"));
        if(!noBeep){
        	BeepSound.getInstance().doubleBeep();
        }
    }
    
    @Override
    public void onInterval() {
        super.onInterval();
        okButton.setText("确定(" + count + ")");
        count -- ;
        if(count == 0){
            quit();
        }
    }
    
    
    /**
     * Each kept tag gives a line of the form "tag : value". Tag 5A loses one trailing 'F', so
     * "1234F" is shown as "1234". A tag without a byte value gets only the tag and the separator.
     * The result ends with a newline.
     */
    private String makeInfo(byte[] infoData,String... tagList )
    {
        StringBuilder info = new StringBuilder();
        TLVDataList tlvList = TLVDataList.fromBinary(infoData);
        tlvList.retainAll(tagList);
        for (int i = 0; i < tlvList.size(); i++) {
            TLVData tlv = tlvList.getTLV(i);
            info.append(tlv.getTag());
            info.append(" : ");
            if(tlv.getTag().equals("5A")){
                String hex = tlv.getValue();
                if(hex.endsWith("F")){
                    hex = hex.substring(0,hex.length()-1);
                }
                info.append(hex);
            }else if(tlv.getBytesValue() != null){
                info.append(tlv.getValue());
            }
            info.append("\n");
        }
        return info.toString();

    }
    
    private void printErrorInfo(){
        FinanceApplication app = (FinanceApplication) getApplication();
        // The printer context is built from this activity and the transaction context, so the
        // template prints from the same transaction data as the screen.
        app.getPrinterTemplateManager().getTemplate("EMV_ERROR_INFO")
           .print(new PrinterLogicContext(ShowEmvErrorActivity.this, getTransactionContext(),null), this);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Enter moves on with next and Home quits; other keys go to the base handling.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            next();
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            quit();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public void onPrintFinish() {

    }

    @Override
    public void onSheetPrintFinish(int sheetNo, String sheetTitle, PrinterTemplate.OnPrintStateChangeListener.ResumeRequest m) {

    }

    @Override
    public void onPrintError(int error, PrinterTemplate.OnPrintStateChangeListener.ResumeRequest m) {

    }

    @Override
    public void onNoPaper(PrinterTemplate.OnPrintStateChangeListener.ResumeRequest resumeRequest) {

    }

    @Override
    public void onServiceCrash() {

    }
    
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
    }
  
}
