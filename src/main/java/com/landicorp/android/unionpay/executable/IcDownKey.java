/*
 * Loads a terminal master key from a key IC card into the pinpad. The constructor opens a dialog
 * for the key index, then starts an inserted-card search. When the card powers up, MasterKeyReader
 * sends a chain of APDUs: it selects files, reads and checks the card header, then scans key
 * records for one holding this terminal's merchant and terminal numbers. inputPwd checks the card
 * password against the header and decrypts the record's two key halves. SaveMasterKey sends them
 * back through the card and writes the returned 16-byte key into the pinpad. Every step shares the
 * outer fields, and each failure path stops the card search and dismisses the current dialog.
 */
package com.landicorp.android.unionpay.executable;

import android.content.Context;
import android.text.format.Time;

import com.landicorp.android.eptandapi.pinpad.Pinpad;
import com.landicorp.android.eptapi.card.InsertCpuCardDriver;
import com.landicorp.android.eptapi.device.InsertCardReader;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.util.SecurityUtil;
import com.landicorp.android.unionpay.CustomDialog;
import com.landicorp.android.unionpay.util.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * IC卡导入密钥
 */
public class IcDownKey {
    private static final String TAG = "IcDownKey";

    /**
     * Set in onCardInsert once a card is present; both exchange listeners send their APDUs through
     * it, so neither may start before power-up succeeds.
     */
    private InsertCpuCardDriver driver;
    /**
     * Last status code passed to MasterKeyReader.checkResult, kept only so it can be logged when a
     * response's status words are rejected.
     */
    private byte cardStatus = 0;
    private CustomDialog dialog;
    /**
     * Status words taken from the last two bytes of the latest response; both listeners overwrite
     * these shared fields, and they keep their old values if a response is shorter than two bytes.
     */
    private byte cardSw1 = 0;
    private byte cardSw2 = 0;
    /**
     * Lookup table from status-word pairs to messages, filled once by addErrList in the
     * constructor; its last entry is an all-zero sentinel that the failure loop treats as "show
     * the generic error".
     */
    private List<IccRetuMessage> errList;
    private String error;
    private Pinpad pinpad;

    /**
     * Set to 1 once a key record matching this terminal is found.
     */
    private byte cFlagGetKey;
    /**
     * Packed merchant number compared with bytes 0..7 of each key record; replaced in STEP4 by
     * asc2hex's result.
     */
    private byte[] szGetBuffer2 = new byte[8];
    /**
     * Packed terminal number compared with bytes 8..11 of each key record.
     */
    private byte[] szGetBuffer3 = new byte[4];
    /**
     * Card header as read in STEP3: only bytes 0..26 are filled, with the key-record count at
     * 0..1, the password check value at 2..5, the expiry at 6..9 and the LRC at 26.
     */
    private byte[] stCardHead = new byte[28];
    /**
     * Matching 31-byte key record: merchant at 0..7, terminal at 8..11, encrypted key halves at
     * 12..19 and 20..27, LRC at 29.
     */
    private byte[] stKeyRec = new byte[32];
    /**
     * Eight-byte key built from the typed card password, padded with 0xFF.
     */
    private byte[] ucTEK2 = new byte[8];
    /**
     * Final 16-byte master key taken from the card's reply in SaveMasterKey and loaded into the
     * pinpad.
     */
    private byte[] ucTMK = new byte[16];
    /**
     * Decrypted key halves sent back to the card in SaveMasterKey's second command.
     */
    private byte[] ucTMK10 = new byte[8];
    private byte[] ucTMK11 = new byte[8];
    private byte[] chCheckvalue = new byte[9];
    private byte[] szBuffer = new byte[8];
    /**
     * Shared index: the record counter during the record scan, and also the loop counter for both
     * LRC checks, so those loops overwrite it.
     */
    private int i;
    /**
     * Number of key records on the card, read big-endian from header bytes 0..1; the scan stops
     * once i reaches it.
     */
    private int nKeyNum;
    private byte kyLRCValue;
    private byte chLRCValue;
    private String mCpData;
    private byte cle;
    private String cp1;
    private String cp2;
    private int len;
    /**
     * Pinpad slot for the master key; replaced with the entered index plus one before any card
     * work starts.
     */
    private int nIndex = 5;

    private Context mContext;
    private FinanceApplication mApplication;

    /**
     * Opens the index dialog right away, so the whole flow begins at construction; setApplication
     * must still be called before the fourth card response, which reads mApplication.
     */
    public IcDownKey(Context context) {
        this.mContext = context;
        cFlagGetKey = 0;
        errList = new ArrayList<>();
        addErrList();
        inputIndex();
    }

    /**
     * 1.设置FinanceApplication
     * @param application
     */
    public void setApplication(FinanceApplication application) {
        this.mApplication = application;
        // Looked up once here; if it is null, SaveMasterKey fails at the open step instead of
        // loading the key.
        pinpad = mApplication.getCurrentPinpad();
        if (pinpad == null) {
            Log.i("SetMKeyMenu", "pinpad = null");
            ToastUtil.toast("pinpad不存在", 1, 175, 240);
        } else {
            Log.i("SetMKeyMenu", "pinpad != null");
        }
    }

    /**
     * 2.开始下载密钥
     */
    private void inputIndex() {
        List<String> texts = new ArrayList<>();
        texts.add("请输入主密钥索引号：");
        dialog = new CustomDialog(mContext, 1);
        dialog.setLabelText(texts);
        dialog.setEditProperty(0, 2, 2);
        dialog.show();
        dialog.setOnClickListener(new CustomDialog.OnClickListener() {

            @Override
            public void onOkClicked() {
                String strIndex = dialog.getInputEt(0).getText().toString();
                // Accepts one or two characters whose value is at most 31.
                if (strIndex.length() == 0 || strIndex.length() > 2 || Integer.parseInt(strIndex) > 31) {
                    ToastUtil.toast("密钥索引输入错误", 1, 175, 240);
                } else {
                    // Slot is the entered number plus one: entering 0 loads slot 1, entering 31
                    // loads slot 32.
                    nIndex = Integer.parseInt(strIndex) + 1;
                    dialog.dismiss();
                    insertCard();
                }
            }

            @Override
            public void onCancelClicked() {
                dialog.dismiss();
            }
        });
    }

    private void insertCard() {
        // The search starts before the waiting dialog exists, so search callbacks that dismiss the
        // dialog rely on it having been shown by then.
        startInsertCardSearch();
        dialog = new CustomDialog(mContext, 0);
        dialog.setInfoText("请插入密钥IC卡");
        dialog.setButtonHidden(true, false);
        dialog.show();
        dialog.setOnClickListener(new CustomDialog.OnClickListener() {

            @Override
            public void onOkClicked() {
            }

            @Override
            public void onCancelClicked() {
                try {
                    // Cancel only stops the search; a card exchange already in progress is not
                    // stopped here.
                    InsertCardReader.getInstance().stopSearch();
                } catch (RequestException e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
    }

    private void startInsertCardSearch() {
        try {
            InsertCardReader.getInstance().searchCard(new InsertCardReader.OnSearchListener() {

                @Override
                public void onFail(int errorCode) {
                    ToastUtil.toast("IC卡寻卡失败，请重新插卡!", 1, 110, 340);
                    Log.i(TAG, "searchCard onFail");
                    //寻卡失败，重新搜索
                    try {
                        // Stops the failed search before starting a fresh one, so only one search
                        // listener is active at a time.
                        InsertCardReader.getInstance().stopSearch();
                    } catch (RequestException e) {
                        e.printStackTrace();
                    }
                    startInsertCardSearch();
                }

                @Override
                public void onCrash() {
                    ToastUtil.toast("插卡异常，请稍后重试!", 1, 110, 340);
                    Log.i(TAG, "searchCard onCrash");
                    //插卡异常，终止搜索
                    try {
                        InsertCardReader.getInstance().stopSearch();
                    } catch (RequestException e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }

                @Override
                public void onCardInsert() {
                    try {
                        // Goes on only if the reader still reports a card; otherwise the callback
                        // ends silently and the dialog stays up.
                        if (InsertCardReader.getInstance().isCardExists()) {
                            //获取到合法卡
                            driver = (InsertCpuCardDriver) InsertCardReader.getInstance().getDriver("CPU");
                            //上电
                            try {
                                // Power-up is asynchronous; the key reader starts only from
                                // onPowerup, after the driver can exchange APDUs.
                                driver.powerup(new InsertCpuCardDriver.OnPowerupListener() {

                                    @Override
                                    public void onPowerup(int protocol, byte[] art) {
                                        //读主密钥
                                        MasterKeyReader masterKeyReader = new MasterKeyReader();
                                        //执行读主密钥指令
                                        masterKeyReader.start();
                                    }

                                    @Override
                                    public void onFail(int errorCode) {
                                        ToastUtil.toast("IC卡上电失败，请重新插卡!", 1, 110, 340);
                                        Log.i(TAG, "powerup onFail");
                                        //上电失败，重新搜索
                                        try {
                                            InsertCardReader.getInstance().stopSearch();
                                        } catch (RequestException e) {
                                            e.printStackTrace();
                                        }
                                        startInsertCardSearch();
                                    }

                                    @Override
                                    public void onCrash() {
                                        ToastUtil.toast("IC卡上电失败，请稍后重试!", 1, 110, 340);
                                        Log.i(TAG, "powerup onCrash");
                                        //上电异常，终止搜索
                                        try {
                                            InsertCardReader.getInstance().stopSearch();
                                        } catch (RequestException e) {
                                            e.printStackTrace();
                                        }
                                        dialog.dismiss();
                                    }
                                });
                            } catch (RequestException e) {
                                ToastUtil.toast("IC卡上电失败!", 1, 110, 340);
                                e.printStackTrace();
                            }
                        }
                    } catch (RequestException e) {
                        ToastUtil.toast("IC卡获取CPU驱动失败!", 1, 110, 340);
                        e.printStackTrace();
                    }
                }
            });
        } catch (RequestException e) {
            ToastUtil.toast("IC卡寻卡失败!", 1, 110, 340);
            e.printStackTrace();
        }
    }

    /*
     * 读主密钥指令
     */
    class MasterKeyReader extends InsertCpuCardDriver.OnExchangeListener {

        /**
         * Step values match the number of responses received so far; from the fifth response on,
         * every reply is a key record and falls to the default branch.
         */
        private static final int STEP0 = 0x00;
        private static final int STEP1 = 0x01;
        private static final int STEP2 = 0x02;
        private static final int STEP3 = 0x03;
        private static final int STEP4 = 0x04;
        private static final int STEP5 = 0x05;

        /**
         * Counts responses and drives the switch in onSuccess: start sends the first command at
         * step 0, and each reply moves cur up by one before the next command is chosen.
         */
        private int cur = STEP0;
        private int mResult;
        private String msg;

        /**
         * 执行读主密钥指令
         */
        private void start() {
            // First command of the chain; its reply arrives as step 1, which then selects file
            // 0003.
            startNext(BytesUtil.hexString2Bytes("00a40000023f0000"));
        }

        @Override
        public boolean checkResult(int statusCode) {
            // Accepts status codes 0, 230 and 231 and stores the code in cardStatus before the
            // response reaches onSuccess.
            cardStatus = (byte) statusCode;
            if (statusCode == 0) {
                return true;
            } else if (statusCode == 230) {
                return true;
            } else if (statusCode == 231) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onSuccess(byte[] data) {
            // Incremented before any check, so a rejected or null reply still uses up a step.
            cur++;
            Log.i(TAG, String.valueOf(cur));
            if (data == null) {
                error = " exchangeApdu is [" + data + "]";
                ToastUtil.toast(error, 1, 110, 340);
                //交易异常，终止搜索
                try {
                    InsertCardReader.getInstance().stopSearch();
                } catch (RequestException e) {
                    e.printStackTrace();
                }
                dialog.dismiss();

            } else {
                if (data.length >= 2) {
                    cardSw1 = data[data.length - 2];
                    cardSw2 = data[data.length - 1];
                }
                // Continues on 6B00, any 61xx, any 9Fxx or 9000; any other pair goes to the
                // failure branch. The (byte) casts are needed because 0x90 and 0x9F are negative
                // as signed bytes.
                if (cardSw1 == 0x6B && cardSw2 == 0 ||
                        cardSw1 == 0x61 || cardSw1 == (byte) 0x9F || (cardSw1 == (byte) 0x90 && cardSw2 == 0x00)) {
                    switch (cur) {
                        case STEP1:
                            Log.i(TAG, "STEP1");
                            //选择0003文件
                            startNext(BytesUtil.hexString2Bytes("00a4000002000300"));
                            break;
                        case STEP2:
                            Log.i(TAG, "STEP2");
                            //读卡头
                            startNext(BytesUtil.hexString2Bytes("00b08300001b"));
                            break;
                        case STEP3:
                            Log.i(TAG, "STEP3");
                            // Keeps the 27 header bytes for later: the record count, password
                            // check value and expiry are all read from stCardHead.
                            System.arraycopy(data, 0, stCardHead, 0, 27);
                            //校验卡头LRC
                            i = 0;
                            chLRCValue = 0;
                            // XOR of header bytes 0..25 must equal byte 26; one changed bit in any
                            // of those bytes changes the result and ends the flow.
                            while (i < 26) {
                                chLRCValue = (byte) (chLRCValue ^ data[i]);
                                i++;
                            }
                            if (chLRCValue != stCardHead[26]) {
                                //卡数据错误，终止搜索
                                ToastUtil.toast("IC卡错误", 1, 110, 340);
                                try {
                                    InsertCardReader.getInstance().stopSearch();
                                } catch (RequestException e) {
                                    e.printStackTrace();
                                }
                                dialog.dismiss();
                                break;
                            }
                            //校验卡有效期
                            Time t = new Time();
                            t.setToNow(); // 取得系统时间。
                            final int curYear = t.year;
                            final int curMonth = t.month + 1; // Time.month 从0开始
                            final int curDay = t.monthDay;
                            // Today as an eight-digit year-month-day string, with month and day
                            // zero-padded so it compares by position.
                            String yearMonthDay = String.valueOf(curYear) + String.format("%02d", curMonth) + String.format("%02d", curDay);
                            //判断卡有效期
                            byte[] byteData = new byte[4];
                            // Header bytes 6..9 become eight hex digits. A string comparison
                            // against today's date works only if the bytes are BCD digits in
                            // year-month-day order; a deadline that sorts before today means
                            // expired.
                            System.arraycopy(data, 6, byteData, 0, 4);
                            String deadline = BytesUtil.bytes2HexString(byteData);
                            if (yearMonthDay.compareTo(deadline) > 0) {
                                //卡过期，终止搜索
                                ToastUtil.toast("此卡已过期", 1, 110, 340);
                                try {
                                    InsertCardReader.getInstance().stopSearch();
                                } catch (RequestException e) {
                                    e.printStackTrace();
                                }
                                dialog.dismiss();
                                break;
                            }
                            //选择0002文件
                            startNext(BytesUtil.hexString2Bytes("00a4000002000200"));
                            break;
                        case STEP4:
                            Log.i(TAG, "STEP4");
                            // The "F" makes a 15-character merchant number 16 characters long, so
                            // asc2hex packs it into exactly 8 bytes with a low nibble of F at the
                            // end.
                            String merchantId = mApplication.getApplicationParameter("merchantId") + "F";
                            String terminalId = mApplication.getApplicationParameter("terminalId");

                            // Both values are packed here and compared byte for byte with each
                            // record's merchant and terminal fields.
                            szGetBuffer2 = asc2hex(merchantId);//商户编号
                            szGetBuffer3 = asc2hex(terminalId);//终端编号
                            //卡使用的密钥数
                            nKeyNum = (stCardHead[0] & 0xFF) * 256 + (stCardHead[1] & 0xFF);
                            i = 0;
                            Log.i(TAG, String.valueOf(cur));
                            // Record offset is i × 31, split into two two-digit hex bytes. With i
                            // = 0 the first read starts at offset 0000; its reply arrives as step
                            // 5 in the default branch.
                            len = i * 31;
                            cle = 0x31;
                            // Pads each half to two hex digits; for example i = 9 gives 279 =
                            // 0x117, so cp1 = "01" and cp2 = "17".
                            cp1 = Integer.toHexString(len / 256).length() == 1 ? "0" + Integer.toHexString(len / 256) : Integer.toHexString(len / 256);
                            cp2 = Integer.toHexString(len % 256).length() == 1 ? "0" + Integer.toHexString(len % 256) : Integer.toHexString(len % 256);
                            mCpData = "00b0" + cp1 + cp2 + "0031";
                            startNext(BytesUtil.hexString2Bytes(mCpData));
                            break;
                        default:
                            // A 6B reply here means the read went past the data, treated as "no
                            // matching key".
                            if (cardSw1 == 0x6B) {
                                ToastUtil.toast("主密钥未找到", 1, 110, 340);
                                try {
                                    InsertCardReader.getInstance().stopSearch();
                                } catch (RequestException e) {
                                    e.printStackTrace();
                                }
                                dialog.dismiss();
                                break;
                            }
                            // Copies 31 bytes into stKeyRec before the match test, so on a match
                            // inputPwd finds the record already in place.
                            System.arraycopy(data, 0, stKeyRec, 0, 31);
                            //比对记录中的商户号和终端号
                            byte[] merchant = new byte[8];
                            byte[] terminal = new byte[4];
                            System.arraycopy(data, 0, merchant, 0, 8);
                            System.arraycopy(data, 8, terminal, 0, 4);
                            // A match ends the scan: nothing more is sent to the card until the
                            // password is confirmed in inputPwd.
                            if (Arrays.equals(merchant, szGetBuffer2) && Arrays.equals(terminal, szGetBuffer3)) {
                                cFlagGetKey = 1;
                                dialog.dismiss();
                                inputPwd();
                                break;
                            }
                            //读下一条密钥记录
                            i++;
                            if (i >= nKeyNum) {
                                ToastUtil.toast("主密钥未找到", 1, 110, 340);
                                try {
                                    InsertCardReader.getInstance().stopSearch();
                                } catch (RequestException e) {
                                    e.printStackTrace();
                                }
                                dialog.dismiss();
                                break;
                            }
                            Log.i(TAG, String.valueOf(cur));
                            len = i * 31;
                            cle = 0x31;
                            cp1 = Integer.toHexString(len / 256).length() == 1 ? "0" + Integer.toHexString(len / 256) : Integer.toHexString(len / 256);
                            cp2 = Integer.toHexString(len % 256).length() == 1 ? "0" + Integer.toHexString(len % 256) : Integer.toHexString(len % 256);
                            mCpData = "00b0" + cp1 + cp2 + "0031";
                            startNext(BytesUtil.hexString2Bytes(mCpData));
                            break;
                    }
                } else {
                    //交易失败，终止搜索
                    int k;
                    // Shows every message whose pair matches the status words, then the generic
                    // error for the all-zero sentinel; the sentinel is last, so the generic toast
                    // comes after any specific one.
                    for (k = 0; k < errList.size(); k++) {
                        if (errList.get(k).getCardSw1() == 0) {
                            ToastUtil.toast("IC卡导密钥错误", 1, 110, 340);
                            Log.i(TAG, "MasterKeyReader" + Byte.toString(cardStatus));
                        }
                        // The int table values are narrowed to signed bytes, so 0x6A becomes 106
                        // and 0x93 becomes -109, matching how cardSw1 holds them.
                        if (cardSw1 == (byte) (errList.get(k).getCardSw1()) && cardSw2 == (byte) (errList.get(k).getCardSw2())) {
                            ToastUtil.toast(errList.get(k).getMessage(), 1, 110, 340);
                        }
                    }
                    try {
                        InsertCardReader.getInstance().stopSearch();
                    } catch (RequestException e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
            }
        }

        @Override
        public void onFail(int errorCode) {
            // Code 226 gets a read-error message and every other code a generic one; both paths
            // stop the search and dismiss the dialog.
            if (errorCode == 226) {
                ToastUtil.toast("读卡上数据错", 1, 110, 340);
                Log.i(TAG, "MasterKeyReader " + "读卡上数据错");
                try {
                    InsertCardReader.getInstance().stopSearch();
                } catch (RequestException e) {
                    ToastUtil.toast("on error", 1, 110, 340);
                    e.printStackTrace();
                }
                dialog.dismiss();
            } else {
                ToastUtil.toast("IC卡导密钥错", 1, 110, 340);
                try {
                    InsertCardReader.getInstance().stopSearch();
                } catch (RequestException e) {
                    ToastUtil.toast("on error", 1, 110, 340);
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        }

        @Override
        public void onCrash() {
        }

        /**
         * Exchange failures raised as RequestException go to onFail(0), so they take the generic
         * error path.
         */
        private void startNext(byte[] cmdApdu) {
            try {
                driver.exchangeApdu(cmdApdu, MasterKeyReader.this);
            } catch (RequestException e) {
                e.printStackTrace();
                onFail(0);
            }
        }

    }

    /**
     * Checks the LRC of the key record, then asks for the card password; a correct password
     * decrypts the two key halves and starts SaveMasterKey.
     */
    private void inputPwd() {
        byte[] szBuffer1 = new byte[32];
        kyLRCValue = 0;
        System.arraycopy(stKeyRec, 0, szBuffer1, 0, 31);
        // XOR of record bytes 0..28 must equal byte 29; byte 30 is copied but not part of the
        // check.
        for (i = 0; i < 29; i++) {
            kyLRCValue = (byte) (kyLRCValue ^ szBuffer1[i]);
        }
        if (kyLRCValue != stKeyRec[29]) {
            try {
                ToastUtil.toast("主密钥有误", 1, 110, 340);
                InsertCardReader.getInstance().stopSearch();
            } catch (RequestException e) {
                e.printStackTrace();
            }
            dialog.dismiss();
        } else {
            List<String> texts = new ArrayList<>();
            texts.add("请输入密钥卡密码：");
            dialog = new CustomDialog(mContext, 1);
            dialog.setLabelText(texts);
            dialog.setEditProperty(0, 3, 8);
            dialog.show();
            dialog.setOnClickListener(new CustomDialog.OnClickListener() {

                @Override
                public void onOkClicked() {
                    String str = dialog.getInputEt(0).getText().toString();
                    // Password bytes padded with 0xFF to eight bytes; for example "1234" gives 31
                    // 32 33 34 FF FF FF FF.
                    ucTEK2 = BytesUtil.hexString2Bytes("FFFFFFFFFFFFFFFF");
                    ucTEK2 = BytesUtil.merage(str.getBytes(), BytesUtil.subBytes(ucTEK2, 0, 8 - str.length()));

                    byte[] cmp1 = new byte[4];
                    byte[] cmp2 = new byte[4];
                    // The first four bytes of this DES result must equal header bytes 2..5; a
                    // mismatch is reported as a wrong password and ends the flow.
                    chCheckvalue = SecurityUtil.des(ucTEK2, szBuffer);
                    System.arraycopy(chCheckvalue, 0, cmp1, 0, 4);//校验值
                    System.arraycopy(stCardHead, 2, cmp2, 0, 4);//校验值
                    if (!Arrays.equals(cmp1, cmp2)) {
                        try {
                            ToastUtil.toast("密码错误", 1, 110, 340);
                            InsertCardReader.getInstance().stopSearch();
                        } catch (RequestException e) {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                    } else {
                        byte[] szBuffer2 = new byte[8];
                        byte[] szBuffer3 = new byte[8];
                        // Record bytes 12..19 and 20..27 are the two encrypted halves; undes with
                        // the password key gives ucTMK10 and ucTMK11.
                        System.arraycopy(stKeyRec, 12, szBuffer2, 0, 8);
                        System.arraycopy(stKeyRec, 20, szBuffer3, 0, 8);
                        ucTMK10 = SecurityUtil.undes(ucTEK2, szBuffer2);
                        ucTMK11 = SecurityUtil.undes(ucTEK2, szBuffer3);

                        // Runs on the driver still powered from MasterKeyReader; the card search
                        // has not been stopped yet.
                        SaveMasterKey saveMasterKey = new SaveMasterKey();
                        saveMasterKey.start();
                    }
                }

                @Override
                public void onCancelClicked() {
                    try {
                        InsertCardReader.getInstance().stopSearch();
                    } catch (RequestException e) {
                        ToastUtil.toast("取消", 1, 110, 340);
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * 密钥入库指令
     */
    class SaveMasterKey extends InsertCpuCardDriver.OnExchangeListener {

        /**
         * Counts responses like MasterKeyReader.cur: reply 1 triggers the key command, reply 2
         * carries the final key.
         */
        private int cur = 0;
        private int mResult;
        private String msg;

        /**
         * 执行密钥入库指令
         */
        private void start() {
            // First command of the save chain; its reply, step 1, leads to the command carrying
            // both decrypted halves.
            startNext(BytesUtil.hexString2Bytes("801a08030000"));
        }

        @Override
        public boolean checkResult(int statusCode) {
            // Same accepted status codes as MasterKeyReader, but cardStatus is not updated here.
            if (statusCode == 0) {
                return true;
            } else if (statusCode == 230) {
                return true;
            } else if (statusCode == 231) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onSuccess(byte[] data) {
            // Incremented first, so the switch sees 1 for the first reply and 2 for the second;
            // later replies match no case and do nothing.
            cur++;
            if (data == null) {
                error = " exchangeApdu is [" + data + "]";
                ToastUtil.toast(error, 1, 110, 340);
                //交易异常，终止搜索
                try {
                    InsertCardReader.getInstance().stopSearch();
                } catch (RequestException e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            } else {
                if (data.length >= 2) {
                    cardSw1 = data[data.length - 2];
                    cardSw2 = data[data.length - 1];
                }
                if (cardSw1 == 0x6B && cardSw2 == 0x00 ||
                        cardSw1 == 0x61 || cardSw1 == (byte) 0x9F || (cardSw1 == (byte) 0x90 && cardSw2 == 0x00)) {
                    switch (cur) {
                        case 1:
                            // Sends the 16 decrypted bytes as hex after a fixed prefix and a
                            // trailing length byte; the card's reply to this command becomes the
                            // master key.
                            startNext(BytesUtil.hexString2Bytes("80fa800010" + BytesUtil.bytes2HexString(ucTMK10) + BytesUtil.bytes2HexString(ucTMK11) + "10"));
                            break;
                        case 2:
                            // The first 16 bytes of the reply, before the status words, are taken
                            // as the master key.
                            System.arraycopy(data, 0, ucTMK, 0, 16);
                            // A null pinpad, meaning setApplication found none, and a failed open
                            // both end here before anything is written.
                            if (pinpad == null || !pinpad.open()) {
                                Log.i(TAG, pinpad == null ? "pinpad = null" : pinpad.getErrorDescription(pinpad.getLastError()));
                                ToastUtil.toast("打开密码键盘错", 1, 110, 340);
                                //交易异常，终止搜索
                                try {
                                    InsertCardReader.getInstance().stopSearch();
                                } catch (RequestException e) {
                                    e.printStackTrace();
                                }
                                dialog.dismiss();
                                return;
                            }
                            // Per the code's note, format deletes all keys, so any earlier keys in
                            // the pinpad are gone even if the load below fails.
                            pinpad.format();//删除所有密钥
                            // Loads the plain key into slot nIndex, the entered index plus one.
                            if (!pinpad.loadMainKey(nIndex, ucTMK)) {//加载主密钥明文
                                Log.i(TAG, pinpad.getErrorDescription(pinpad.getLastError()));
                                pinpad.close();
                                ToastUtil.toast("密钥下装失败", 1, 110, 340);
                                //交易异常，终止搜索
                                try {
                                    InsertCardReader.getInstance().stopSearch();
                                } catch (RequestException e) {
                                    e.printStackTrace();
                                }
                                dialog.dismiss();
                                return;
                            }
                            // The pinpad is closed on both success and failure after opening, and
                            // the card search is stopped before reporting success.
                            pinpad.close();
                            try {
                                InsertCardReader.getInstance().stopSearch();
                            } catch (RequestException e) {
                                e.printStackTrace();
                            }
                            ToastUtil.toast("主密钥导入成功", 1, 110, 340);
                            // Sets the desType parameter to "1" after a successful load.
                            mApplication.setApplicationParameter("desType", "1");
                            dialog.dismiss();
                            break;
                    }
                } else {
                    //交易失败，终止搜索
                    onFail(0);
                }
            }

        }

        @Override
        public void onFail(int errorCode) {
            if (errorCode == 226) {
                ToastUtil.toast("读卡上数据错", 1, 110, 340);
                try {
                    InsertCardReader.getInstance().stopSearch();
                } catch (RequestException e) {
                    ToastUtil.toast("on error", 1, 110, 340);
                    e.printStackTrace();
                }
                dialog.dismiss();
            } else {
                ToastUtil.toast("IC卡导密钥错", 1, 110, 340);
                try {
                    InsertCardReader.getInstance().stopSearch();
                } catch (RequestException e) {
                    ToastUtil.toast("on error", 1, 110, 340);
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        }

        @Override
        public void onCrash() {
        }

        /**
         * Exchange failures become onFail(0), so they show the generic error and end the flow.
         */
        private void startNext(byte[] cmdApdu) {
            try {
                driver.exchangeApdu(cmdApdu, SaveMasterKey.this);
            } catch (RequestException e) {
                e.printStackTrace();
                onFail(0);
            }
        }
    }

    /**
     * Entries pair a status word with its message; only cardSw1 and cardSw2 are matched, and the
     * trailing all-zero entry must stay last so the generic error follows any specific message.
     */
    private void addErrList() {
        errList.add(new IccRetuMessage(0xE7, 0x62, 0x00, "没有信息提供"));
        errList.add(new IccRetuMessage(0xE7, 0x62, 0x81, "返回数据有误"));
        errList.add(new IccRetuMessage(0xE7, 0x62, 0x82, "已到文件尾"));
        errList.add(new IccRetuMessage(0xE7, 0x62, 0x83, "选择文件无效"));
        errList.add(new IccRetuMessage(0xE7, 0x62, 0x84, "FCI与指定的不符"));
        errList.add(new IccRetuMessage(0xE7, 0x63, 0xC0, "密钥被锁死"));
        errList.add(new IccRetuMessage(0xE7, 0x63, 0xC1, "还可再试一次"));
        errList.add(new IccRetuMessage(0xE7, 0x63, 0xC2, "还可再试二次"));
        errList.add(new IccRetuMessage(0xE7, 0x63, 0x00, "认证失败"));
        errList.add(new IccRetuMessage(0xE7, 0x64, 0x00, "标志状态位没变"));
        errList.add(new IccRetuMessage(0xE7, 0x65, 0x81, "写EEPROM不成功"));
        errList.add(new IccRetuMessage(0xE7, 0x67, 0x00, "长度错误"));
        errList.add(new IccRetuMessage(0xE7, 0x68, 0x82, "安全报文不支持"));
        errList.add(new IccRetuMessage(0xE7, 0x69, 0x00, "无法处理"));
        errList.add(new IccRetuMessage(0xE7, 0x69, 0x01, "命令不接受"));
        errList.add(new IccRetuMessage(0xE7, 0x69, 0x81, "命令文件不兼容"));
        errList.add(new IccRetuMessage(0xE7, 0x69, 0x82, "安全状态不满足"));
        errList.add(new IccRetuMessage(0xE7, 0x69, 0x83, "密钥被锁死"));
        errList.add(new IccRetuMessage(0xE7, 0x69, 0x84, "参考数据无效"));
        errList.add(new IccRetuMessage(0xE7, 0x69, 0x85, "使用条件不满足"));
        errList.add(new IccRetuMessage(0xE7, 0x69, 0x86, "命令不允许"));
        errList.add(new IccRetuMessage(0xE7, 0x69, 0x87, "安全报文丢失"));
        errList.add(new IccRetuMessage(0xE7, 0x69, 0x88, "安全报文不正确"));
        errList.add(new IccRetuMessage(0xE7, 0x6A, 0x80, "数据域参数错误"));
        errList.add(new IccRetuMessage(0xE7, 0x6A, 0x81, "不支持此功能"));
        errList.add(new IccRetuMessage(0xE7, 0x6A, 0x82, "未找到文件"));
        errList.add(new IccRetuMessage(0xE7, 0x6A, 0x83, "记录未找到"));
        errList.add(new IccRetuMessage(0xE7, 0x6A, 0x84, "文件无足够的空间"));
        errList.add(new IccRetuMessage(0xE7, 0x6A, 0x86, "参数P1 P2不正确"));
        errList.add(new IccRetuMessage(0xE7, 0x6A, 0x88, "参考数据未找到"));
        errList.add(new IccRetuMessage(0xE7, 0x6B, 0x00, "参数错误"));
        errList.add(new IccRetuMessage(0xE7, 0x6E, 0x00, "无效 CLA"));
        errList.add(new IccRetuMessage(0xE7, 0x6F, 0x00, "数据无效"));
        errList.add(new IccRetuMessage(0xE7, 0x93, 0x01, "金额不足"));
        errList.add(new IccRetuMessage(0xE7, 0x93, 0x02, "MAC 无效"));
        errList.add(new IccRetuMessage(0xE7, 0x93, 0x03, "应用永久锁定"));
        errList.add(new IccRetuMessage(0xE7, 0x94, 0x01, "金额不足"));
        errList.add(new IccRetuMessage(0xE7, 0x94, 0x02, "交易计数器达最大值"));
        errList.add(new IccRetuMessage(0xE7, 0x94, 0x03, "密钥索引不支持"));
        errList.add(new IccRetuMessage(0xE7, 0x94, 0x06, "MAC不可用"));
        // Sentinel with SW1 0: the failure loop shows the generic error when it reaches this
        // entry.
        errList.add(new IccRetuMessage(0, 0, 0, ""));
    }

    /**
     * One status-word pair with its display text; the first field is stored but not used by the
     * matching loop.
     */
    class IccRetuMessage {
        private int canStatus;
        private int cardSw1;
        private int cardSw2;
        private String message;

        public IccRetuMessage(int canStatus, int cardSw1, int cardSw2, String message) {
            super();
            this.canStatus = canStatus;
            this.cardSw1 = cardSw1;
            this.cardSw2 = cardSw2;
            this.message = message;
        }

        public int getStatus() {
            return canStatus;
        }

        public int getCardSw1() {
            return cardSw1;
        }

        public int getCardSw2() {
            return cardSw2;
        }

        public String getMessage() {
            return message;
        }

    }

    /**
     * Packs a hex-digit string two characters per byte, adding a '0' if the length is odd:
     * "12345678" gives 12 34 56 78, and "123" becomes "1230", giving 12 30.
     */
    private byte[] asc2hex(String asc) {
        byte[] hex = new byte[(asc.length() + 1) / 2];
        if ((asc.length() & 1) == 1)
            asc = asc + "0";
        for (int i = 0; i < hex.length; i++) {
            hex[i] = (byte) ((hex2byte(asc.charAt(i * 2)) << 4) | hex2byte(asc.charAt(i * 2 + 1)));
        }
        return hex;
    }

    /**
     * Maps a hex digit to its value by range checks from the top: 'a'.. gives 10+, 'A'.. gives
     * 10+, '0'.. gives 0..9, and anything below '0' gives 0.
     */
    private byte hex2byte(char c) {
        if (c >= 'a')
            return (byte) (c - 'a' + 10);
        else if (c >= 'A')
            return (byte) (c - 'A' + 10);
        else if (c >= '0')
            return (byte) (c - '0');
        else
            return 0;
    }
}
