/*
 * Captures a handwritten signature, turns it into a compressed watermarked image, stores it
 * Base64-encoded in the transaction context, then moves to the next step. Confirming, by button or
 * Enter, scales the drawing to 240x80 and overlays a watermark built from the transaction code.
 * The result is converted with SignBitmapUtil and compressed with JBigCompress into the shared
 * compressedBytes field. Only after that does dialog 0 appear, and its OK handler saves that
 * field. A per-second countdown from a persisted timeout calls next() at zero, and dialogs 0, 1
 * and 2 chain accepting, re-signing and the re-sign limit.
 */
package com.landicorp.android.unionpay;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.finance.transaction.database.DatabaseTable;
import com.landicorp.android.pub.util.JBigCompress;
import com.landicorp.android.unionpay.base.BaseStepActivity;
import com.landicorp.android.unionpay.setup.TerminalInfo;
import com.landicorp.android.unionpay.util.SignBitmapUtil;
import com.landicorp.android.unionpay.util.ToastUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SignPanelActivity extends BaseStepActivity {

    /**
     * Drawing surface; its bitmap feeds createFile and clear() wipes it for a retry.
     */
    private PaintView mView;
    /**
     * Digit-string inputs to getTransCode, which needs at least 16 hex digits in total; settleDate
     * (4) plus referenceNum (12) gives exactly 16, which is 8 bytes.
     */
    private String batchNo = "000001";
    private String traceNo = "000001";
    private String referenceNum = "000000000000";
    private String settleDate = "0000";
    /**
     * Set once in onCreate, then shown on screen, drawn as the watermark text and stored as
     * specialCode.
     */
    private String transCode;

    /**
     * Parsed from the persisted "signTimes" value; a missing or non-numeric value makes parseInt
     * throw and onCreate fail.
     */
    private int maxSignTimes;
    /**
     * Counts re-sign requests made through dialog 1 and is compared with maxSignTimes.
     */
    private int signTimes = 0;
    
    /**
     * Remaining countdown seconds, reloaded by resetTimeout and decremented by onInterval.
     */
    private int seconds;
 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Log.d("SignDev", "=====SignPaneActivity onCreate");
        setContentView(R.layout.draw);

        maxSignTimes = Integer.parseInt(getTransactionContext().getPersistenceValue("signTimes"));

        // Runs before getTransCode, which reads batchNo, traceNo, referenceNum and settleDate.
        grantParametersFromContext();

        transCode = getTransCode();

        TextView transcodeTv = (TextView)findViewById(R.id.tv_transcode);
        Typeface fontFace = TerminalInfo.getInstance().getSigndataTypeface(getApplicationContext());
        transcodeTv.setTypeface(fontFace);
        transcodeTv.setText(transCode);

        mView = (PaintView) findViewById(R.id.handwriteview);
        Button btnClear = (Button)findViewById(R.id.tablet_clear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clear();
            }
        });
        Button btnOk = (Button)findViewById(R.id.tablet_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Any exception from conversion or compression is printed and dropped, so a
                    // failed attempt leaves the screen as it was.
                    createFile(mView.getBitmap());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    protected void onFirstStart() {
        // The countdown is loaded before the first onInterval call, so the first value appears at
        // once instead of after the first tick.
        super.onStart();
        clearTimeout();
        resetTimeout();
        setInterval(1000);
        onInterval();
    }

    @Override
    protected void onFirstResume() {
        super.onResume();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    /**
     * Reloads the signing countdown from the persisted timeout setting.
     */
    private void resetTimeout() {
        seconds = Integer.parseInt(getTransactionContext().getPersistenceValue("signTimeOut"));
    }

    @Override
    public void onInterval() {
        // The value is shown and then decremented. With seconds = 3, ticks show 3, 2 and 1, and
        // the fourth tick calls onTimeout.
        if(seconds > 0) {
            ((TextView)findViewById(R.id.tv_timeout)).setText("余时：" + (seconds --));
        } else {
            // Also clamps a negative persisted timeout to zero before timing out.
            seconds = 0;
            onTimeout();
        }
    }

    /**
     * Returns without a dialog when the drawing is empty, compression fails or the result exceeds
     * 999 bytes. On success, compressedBytes holds the final watermarked compression for
     * saveImageData. The finally block recycles all three intermediate bitmaps even when an
     * exception escapes, but not the caller's bitmap.
     */
    protected void createFile(Bitmap bitmap) {
        Bitmap resizeBitmap = null;
        Bitmap waterMarkBitmap = null;
        Bitmap foreGroundBitmap = null;
        try {
            resizeBitmap = Bitmap.createScaledBitmap(bitmap, 240, 80, true);
            // isBitmapEmpty compresses as a side effect, so compressedBytes is overwritten again
            // at the next compression step.
            if(isBitmapEmpty(resizeBitmap)) return;

            waterMarkBitmap = mView.getWaterMarkBitmap(transCode, 240, 80);
            foreGroundBitmap = mView.getOverLayBitmap(resizeBitmap, waterMarkBitmap);

            // -1 means compression threw; otherwise this is the compressed size in bytes.
            int sLen = makeCompressedData(foreGroundBitmap);
            if(sLen == -1) {
                clear();
                ToastUtil.toast("签名数据保存失败，请重签");
                return;
            }
            // Size limit on the compressed data: a 1000-byte result is rejected and the user must
            // sign again.
            if (sLen > 999) {
                clear();
                ToastUtil.toast("签名文件太复杂，请重签");
                return;
            }

            showDialog(0);

        } catch (Throwable t) {
            throw t;
        } finally {
            if(resizeBitmap != null) resizeBitmap.recycle();
            if(waterMarkBitmap != null) waterMarkBitmap.recycle();
            if(foreGroundBitmap != null) foreGroundBitmap.recycle();
        }
    }
    /**
     * Treats a null bitmap, or one that compresses to fewer than 45 bytes, as empty; in that case
     * it clears the pad and shows a toast before returning true.
     */
    private boolean isBitmapEmpty(Bitmap bitmap) {
        if(bitmap != null) {
            int len;
            if ((len = makeCompressedData(bitmap)) < 45) {
                clear();
                ToastUtil.toast("电子签字失败，请重签");
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    private byte[] compressedBytes;
    /**
     * Returns the compressed length or -1, and leaves the bytes in compressedBytes for later use.
     * The image path is initialised before every conversion.
     */
    protected int makeCompressedData(Bitmap bitmap) {
        SignBitmapUtil.initImagePath(getApplicationContext());
        ByteArrayOutputStream bmpBos  = SignBitmapUtil.convert1BitBmp(bitmap);

        try {
            compressedBytes = JBigCompress.compress(bmpBos.toByteArray());
        } catch (final Exception ex) {
            ex.printStackTrace();
            compressedBytes = null;
        } finally {
            // The BMP stream is closed whether compression succeeded or threw.
            try { bmpBos.close(); } catch (IOException e) { e.printStackTrace(); }
        }
        return compressedBytes == null ? (-1) : compressedBytes.length;
    }


    /**
     * Valid only after a successful createFile; it consumes compressedBytes and nulls it.
     * Base64.DEFAULT output contains line breaks.
     */
    private void saveImageData() {
        String imageBase64 = Base64.encodeToString(compressedBytes, Base64.DEFAULT);
        compressedBytes = null;
        updateRecord(imageBase64);
    }

    private void updateRecord(String imageBase64) {
        // Copies the persisted "isInputMobileNo" flag so later steps know whether to ask for a
        // phone number.
        getTransactionContext().setValue("needInputPhone", getTransactionContext().getPersistenceValue("isInputMobileNo"));
        getTransactionContext().setValue("imageData", imageBase64);
        getTransactionContext().setValue("specialCode", transCode);
    }

    private void clear() {
        mView.clear();
    }

    /**
     * Builds a 16-hex-digit string and XOR-folds its 8 bytes into 4. For example,
     * "1234567890ABCDEF" gives 12^90, 34^AB, 56^CD, 78^EF = "829F9B97", in the letter case
     * bytes2HexString produces.
     */
    private String getTransCode() {

        if((batchNo != null && traceNo != null) || (referenceNum != null)) {
            DatabaseTable table = getTransactionContext().getDBManager().getDefaultTable();
            DBRecord record = table.getLastRecord();

            List<String> transNameList = new ArrayList<String>();
            transNameList.add("离线结算");
            transNameList.add("调整小费");
            transNameList.add("结算调整");
            List<String> icResultList = new ArrayList<String>();
            icResultList.add("TC");
            icResultList.add("ARQC_OFFLINE_TC");
            // The listed transaction names, or an IC result of TC or ARQC_OFFLINE_TC, choose the
            // batch+trace form; every other case uses settle date plus reference number.
            if(transNameList.contains(record.get("name")) || icResultList.contains(getTransactionContext().getValue("icResult"))) {
                transCode = batchNo + record.get("trace") + "0000";
            } else {
                transCode = (settleDate != null ? settleDate : "0000") + referenceNum;
            }

            // The XOR loop reads indices 0 to 7, so the string must decode to at least 8 bytes.
            byte[] bArr = BytesUtil.hexString2Bytes(transCode);
            for(int i = 0; i < 4; i ++) {
                bArr[i] = (byte) (bArr[i] ^ bArr[i + 4]);
            }
            transCode = BytesUtil.bytes2HexString(BytesUtil.subBytes(bArr, 0, 4));

            return transCode;
        } else {
            return "";
        }
    }

    /**
     * Dialog 0 accepts or rejects the signature, dialog 1 offers a re-sign or skipping to the
     * receipt, and dialog 2 reports the re-sign limit. Each handler removes its dialog before
     * moving on.
     */
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch(id) {
            case 0:
                final SignHintDialog signHintDialog = new SignHintDialog(this, 0);
                dialog = signHintDialog;
                signHintDialog.setOffset(182, 0);
                signHintDialog.setInfoText("签名成功\n【确认】-使用签名\n【取消】-放弃签名");
                signHintDialog.setOnClickListener(new CustomDialog.OnClickListener() {
                    @Override
                    public void onOkClicked() {
                        // Saving must happen before next() so the next step finds imageData in the
                        // context.
                        saveImageData();
                        removeDialog(id);
                        next();
                    }

                    @Override
                    public void onCancelClicked() {
                        removeDialog(id);
                        showDialog(1);
                    }
                });
                break;
            case 1:
                final SignHintDialog signPrintDialog = new SignHintDialog(this, 0);
                dialog = signPrintDialog;
                signPrintDialog.setOffset(182, 0);
                signPrintDialog.setInfoText("是否重签\n【确认】-重新签名\n【取消】-打印凭条");
                signPrintDialog.setOnClickListener(new CustomDialog.OnClickListener() {
                    @Override
                    public void onOkClicked() {
                        // Each re-sign restarts the countdown and clears the pad. Example with
                        // maxSignTimes = 2: the first re-sign sets signTimes to 1 and the user
                        // signs again; the second sets it to 2, and 2 >= 2 shows dialog 2.
                        signTimes ++;
                        resetTimeout();
                        clear();
                        removeDialog(id);
                        if(signTimes >= maxSignTimes) {
                            showDialog(2);
                            // Dialog 2 closes by itself and advances after 5000 ms even if no
                            // button is pressed.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    removeDialog(2);
                                    next();
                                }
                            }, 5000);
                        }
                    }

                    @Override
                    public void onCancelClicked() {
                        removeDialog(id);
                        // Advances without saving any image data.
                        next();
                    }
                });
                break;
            case 2:
                final SignHintDialog signMostTimesDialog = new SignHintDialog(this, 0);
                dialog = signMostTimesDialog;
                signMostTimesDialog.setOffset(182, 0);
                signMostTimesDialog.setInfoText("超过重签次数");
                signMostTimesDialog.setOnClickListener(new CustomDialog.OnClickListener() {
                    @Override
                    public void onOkClicked() {
                        removeDialog(id);
                        next();
                    }

                    @Override
                    public void onCancelClicked() {
                        removeDialog(id);
                        next();
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_CLEAR:
                next();
                break;
            case KeyEvent.KEYCODE_DEL:
                clear();
                break;
            case KeyEvent.KEYCODE_ENTER:
                createFile(mView.getBitmap());
                break;
            case KeyEvent.KEYCODE_HOME:
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public void onTimeout() {
        next();
    }

}
