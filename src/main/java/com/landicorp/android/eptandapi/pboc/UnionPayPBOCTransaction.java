/*
 * Runs a contact or contactless PBOC chip-card transaction through the EMVL2 kernel and reports
 * every outcome to a PBOCTransactionHandler. start creates a looper-backed worker thread that runs
 * transTemplate, a chain of NextOperation continuations: kernel setup, application selection,
 * amount entry, application start, card data read, offline data authentication, restriction and
 * risk checks, cardholder verification and action analysis. When a step needs the user it posts a
 * call to the UI handler, and the handler's answer is posted back to the worker before the chain
 * goes on. A separate background qPBOC path hands a fully built QPBOCData to the kernel and maps
 * its listener callbacks onto the same notify methods. Card data gathered along the way lives in
 * icTransactionData and feeds getTransData and the TLV builders.
 */
package com.landicorp.android.eptandapi.pboc;

import android.os.Handler;
import android.os.Looper;

import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.emv.EMVL2;
import com.landicorp.android.eptapi.emv.data.AppInitData;
import com.landicorp.android.eptapi.emv.data.CandidateAppInfo;
import com.landicorp.android.eptapi.emv.data.CardTypeInfo;
import com.landicorp.android.eptapi.emv.data.PublicKeyInfo;
import com.landicorp.android.eptapi.emv.data.StartAppData;
import com.landicorp.android.eptapi.emv.data.TransData;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.eptapi.utils.StringUtil;
import com.landicorp.android.finance.transaction.util.FieldTypeUtil;
import com.landicorp.android.finance.transaction.util.TLVData;
import com.landicorp.android.finance.transaction.util.TLVDataList;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * UnionPay PBOC transaction
 */
public class UnionPayPBOCTransaction implements PBOCTransaction
{
    private static final String TAG = "UnionPayPBOCTransaction";
    /**
     * Transaction type codes taken by setTransType, which maps each one to a transaction category
     * (1 to 5) and to the EC and qPBOC flags; the category, not the type, drives most later
     * branches.
     */
    protected static final int EC_BALANCE = 1;
    protected static final int TRANSFER = 2;
    protected static final int EC_LOAD = 3;
    protected static final int EC_LOAD_U = 4;
    protected static final int EC_LOAD_CASH = 5;
    protected static final int EC_LOAD_CASH_VOID = 6;
    protected static final int PURCHASE = 7;
    protected static final int Q_PURCHASE = 8;
    protected static final int CHECK_BALANCE = 9;
    protected static final int PRE_AUTH = 10;
    protected static final int SALE_VOID = 11;
    protected static final int SIMPLE_PROCESS = 12;
    protected static final int Q_QUERY = 13;
    /**
     * Compared whole against the selected AID in isPurelyEC, so only an exact match counts; a
     * longer AID that merely starts with these bytes is not treated as pure EC.
     */
    private static final byte[] PURELY_EC_AID = {(byte) 0xa0, 0, 0, 0x03, 0x33, 0x01, 0x01, 0x06};
    /**
     * Applications with this AID are removed by filterEPAppInfo from every candidate list before
     * it is shown to the user or auto-selected.
     */
    private static final byte[] EP_AID = {(byte) 0xd1, (byte) 0x56, 0, 0, 0x01, (byte) 0x45, 0x44, 0x2f, 0x45,
            0x50, 0, 0, 0, 0, 0, 0};
    /**
     * Prefix tested by isUnionPayAid; selectUnionPayAppDefault counts candidates starting with it
     * to decide whether the selection screen can be skipped.
     */
    public static final byte[] UNIONPAY_AID_HEAD = {(byte) 0xa0, 0, 0, 0x03, 0x33};
    /**
     * Parameter record of the chosen application, looked up by AID after selection (or by index on
     * the background path); null until then, which initApplication and getCardOrg check for.
     */
    private AidParameter aidParam;
    /**
     * Set only by the background qPBOC failure callbacks, which receive the driver from the
     * kernel; getCardDriver hands it out.
     */
    private RFCpuCardDriver cardDriver;
    private EMVL2 emvLevel2 = EMVL2.getInstance();
    /**
     * String map of card data keyed by names such as BALANCE, TRACK2, CARD_SN and DATE;
     * getTransData reads it and getResultTLV takes the date and card sequence number from it.
     */
    private ICTransactionData icTransactionData = new ICTransactionData();
    /**
     * All handler callbacks are posted through this; runOnUi and the delayed variant are the only
     * writers.
     */
    private PausableHandler uiHandler;
    private boolean isUseQPBOC;
    private int cardType;
    private int transType;
    /**
     * Defaults to 1 and is overwritten by setTransType for every listed type; category 1
     * purchases, 2 EC loads, 3 queries, 4 void, 5 pre-authorisation.
     */
    private int transCategory = 1;
    /**
     * One-based index into the kernel's unfiltered candidate list, passed to finalSelect and
     * getProcOption; a value of 0 means no application was found.
     */
    private int appNo;
    private int transAmount;
    private int otherAmount;
    /**
     * Last balance read, parsed by reading the hex digits of the card's bytes as a decimal number:
     * bytes 00 00 01 23 45 give "0000012345", so 12345; actionAnalysis compares it with the
     * amount.
     */
    private int ecBalance;
    private boolean isECTransaction;
    private AppInitData appInitData;
    private CandidateAppInfo candidateAppInfo;
    /**
     * Tag lists used by getARQCTLV: tags in tagOList are fetched with mode 0x02, tags in tagMList
     * with mode 0x01, and their outputs are concatenated in that order.
     */
    private List<String> tagOList = new ArrayList<String>();
    private List<String> tagMList = new ArrayList<String>();
    /**
     * Rebuilt from defaultTmCap on each application start (and on background qPBOC finish) and
     * written into the result TLV by getResultTLV.
     */
    private byte[] currentTmCap;
    private byte[] defaultTmCap = {};
    private byte[] defaultDDOL = {};
    /**
     * Worker thread, its looper and handler are created together in start; abort quits the looper
     * and sets it to null, and the thread object doubles as the lock for both.
     */
    private Thread workThread;
    private Looper looper;
    private Handler threadHandler;
    private String pan;
    private String track2;
    private String expiredDate;
    private String procCode;
    private String transTime;
    private boolean isSupportEC;
    private boolean isECCard;
    /**
     * Filled by onlineDataProcess when the kernel reports that issuer scripts were processed;
     * getAppTLVList appends scriptResult when its tag list lacks the script tag.
     */
    private boolean hasScriptResult;
    private String scriptResult;
    private boolean isQPBOCCard;
    /**
     * True while the background qPBOC run could not be aborted; notifyError clears it, and
     * startQPBOCSaleInBackground(int) schedules nothing while it is set.
     */
    private boolean isQPBOCStarted = false;
    /**
     * Marks the background qPBOC path, which has no worker thread; abort and readQPBOCPin branch
     * on it and isStartBefore reports it.
     */
    private boolean useInnerQPBOC;
    private boolean isSupportPBOCFirst;
    private PBOCTransactionHandler handler;
    private String merchantId;
    private String merchantName;
    private String terminalId;
    /**
     * Set by abort when the worker exists but has not yet created its looper; the worker checks it
     * under the same lock and exits before preparing a looper.
     */
    private boolean isAbort;
    private boolean isScriptError;
    private boolean needDDA;
    private boolean checkBalanceLimitEnabled;
    /**
     * The constructor loads tagOList with 19 entries and leaves tagMList empty, so getARQCTLV
     * fetches only mode 0x02 data until assignTagM is called.
     */
    public UnionPayPBOCTransaction()
    {
        uiHandler = new PausableHandler();
        assignTagO("", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "");

    }

    @Override
    public boolean hasScriptResult()
    {
        return hasScriptResult;
    }

    @Override
    public boolean isECTransaction()
    {
        return isECTransaction;
    }

    @Override
    public CandidateAppInfo getCandidateAppInfo()
    {
        return candidateAppInfo;
    }

    @Override
    public void setTransactionHandler(PBOCTransactionHandler handler)
    {
        this.handler = handler;
    }

    /**
     * Prefix match on the first five bytes; an AID shorter than the prefix returns false instead
     * of reading past its end. For example A0 00 00 03 33 01 01 01 matches, A0 00 00 00 03 10 10
     * does not.
     */
    public boolean isUnionPayAid(byte[] aid)
    {
        if (UNIONPAY_AID_HEAD.length > aid.length)
        {
            return false;
        }
        return (Arrays.equals(BytesUtil.subBytes(aid, 0, UNIONPAY_AID_HEAD.length),
                UNIONPAY_AID_HEAD));
    }

    /**
     * Replaces the whole list; the list is cleared first, so a null entry throws
     * IllegalArgumentException with only the tags before it kept.
     */
    public void assignTagO(String... tagList)
    {
        tagOList.clear();
        for (String tag : tagList)
        {
            if (tag == null)
            {
                throw new IllegalArgumentException();
            }
            tagOList.add(tag);
        }
    }

    /**
     * Same rules as assignTagO, for the list fetched with mode 0x01.
     */
    public void assignTagM(String... tagList)
    {
        tagMList.clear();
        for (String tag : tagList)
        {
            if (tag == null)
            {
                throw new IllegalArgumentException();
            }
            tagMList.add(tag);
        }
    }

    @Override
    public void setTransAmount(int transAmount)
    {
        this.transAmount = transAmount;
    }

    public int getTransAmount()
    {
        return transAmount;
    }

    public void setSelectAPPNo(int i)
    {
        appNo = i;
    }

    public int getSelectAPPNo()
    {
        return appNo;
    }

    /**
     * Stores the date-and-time string built in startApplication; the return value is always 0.
     */
    protected int setTransactionTime(String tradeTime)
    {
        transTime = tradeTime;
        return 0;

    }

    /**
     * 返回当前交易时间
     *
     * @return 当前的交易时间
     */
    public String getTransactionTime()
    {
        return transTime;
    }

    /**
     * 获取交易类型
     *
     * @return int 返回内容见设置交易类型
     */

    protected int getTransType()
    {
        return transType;
    }

    /**
     * 设置卡片的交易类型，并据此确定交易类别
     */

    protected void setTransType(int transType)
    {
        this.transType = transType;
        isECTransaction = false;

        // isECTransaction is reset above, so only the load types and Q_PURCHASE leave it true.
        // Q_QUERY turns on qPBOC and then falls through into the balance cases to get category 3;
        // no case turns qPBOC off, and an unlisted type keeps the previous category.
        switch (transType)
        {
            case Q_QUERY:
                setUseQPBOC(true);
            case EC_BALANCE:
            case CHECK_BALANCE:
                transCategory = 3;
                break;

            case TRANSFER:
            case PURCHASE:
                transCategory = 1;
                break;

            case EC_LOAD:
            case EC_LOAD_U:
            case EC_LOAD_CASH:
            case EC_LOAD_CASH_VOID:
                transCategory = 2;
                isECTransaction = true;
                break;

            case Q_PURCHASE:
                setUseQPBOC(true);
                isECTransaction = true;
                transCategory = 1;
                break;

            case PRE_AUTH:
                transCategory = 5;
                break;

            case SALE_VOID:
                transCategory = 4;
                break;

            case SIMPLE_PROCESS:
                transCategory = 3;
                // A simple process also clears the processing code, which the background qPBOC
                // path and startApplication later parse.
                setProcCode("");
                break;
        }
    }

    @Override
    public boolean isSimpleProcess()
    {
        // Category 4 only comes from SALE_VOID, so void and simple-process runs both end early in
        // readAppData and cardHolderValidate.
        return getTransCategory() == 4
                || getTransType() == SIMPLE_PROCESS;
    }

    @Override
    public void setOnlySupportEC()
    {
        // setTransType resets isECTransaction, so calling it after this method cancels the EC flag
        // while isSupportEC stays set.
        isECTransaction = true;
        setSupportEC(true);
    }

    protected void cardHolderValidateCert(BytesBuffer validData,
                                          CertInfoConfirmHandler confirmHandler)
    {
        // The first byte of the verification data selects the certificate type name; 40 bytes from
        // offset 2 are decoded as GBK for the number shown to the user. It runs on the UI thread
        // from handleCardHolderValidateResult case 5.
        byte certType = validData.getData()[0];
        String certTypeName = "";
        switch (certType)
        {
            case 0:
                certTypeName = "";
                break;
            case 1:
                certTypeName = "";
                break;
            case 2:
                certTypeName = "";
                break;
            case 3:
                certTypeName = "";
                break;
            case 4:
                certTypeName = "";
                break;
            case 5:
                certTypeName = "";
                break;
        }
        String num = StringUtil.fromGBK(validData.subBytes(2, 40).getData());
        handler.confirmCertInfo(certTypeName, num, confirmHandler);
    }

    protected void loadAllAIDInfo()
    {
        // The kernel AID list is cleared first so applications removed from AidParameterManager do
        // not survive from an earlier transaction; each stored AID is then registered with its
        // partial-selection flag.
        this.emvLevel2.delAllTerminalAIDList();
        AidParameterManager.getInstance().foreach(new BaseParameterManager.EachHandler<AidParameter>()
        {

            @Override
            public boolean handle(AidParameter aid)
            {
                emvLevel2.setAidListItem(aid.getAID(), aid.getPartSelect());
                return true;
            }
        });
    }

    public int initTransaction()
    {
        // 配置终端信息
        EmvConfig.init();
        // A failure of initTerminalFixData is only logged; initTransaction returns 0 in every
        // case, so the chain continues to application selection.
        int ret = emvLevel2.initTerminalFixData(EmvConfig.getTerminalFixData());
        if (ret != 0)
        {
            Log.e("Transaciton", "initTerminalFixData Ret=" + ret);
        }
        // Card type 0 selects kernel kind 0x00; any other value selects 0x44, the kind the
        // background qPBOC path also uses.
        if (getCardType() == 0)
            emvLevel2.setKernKind((byte) 0x00); // 接触式
        else
            emvLevel2.setKernKind((byte) 0x44);// 非接触式

        emvLevel2.setDebugShow((byte) 0x20); // 设置日志功能
        // Card-kind flags are cleared on every run because startApplication sets them again from
        // the PDOL of the card now present.
        isECCard = false;
        isQPBOCCard = false;

        loadAllAIDInfo();

        return 0;
    }

    @Override
    public boolean isStartBefore()
    {
        // True once a worker thread has ever been created or the background qPBOC path was used;
        // abort does not reset either.
        return workThread != null || useInnerQPBOC;
    }

    @Override
    public void startQPBOCSale()
    {
        // setTransType(Q_PURCHASE) turns on qPBOC and the EC flag, so it must run before start
        // reaches application selection.
        setSupportEC(true);
        setTransType(Q_PURCHASE);
        start(1);
    }

    @Override
    public void startQPBOCSaleInBackground(int delayMillis)
    {
        // Only schedules the run, on the UI handler after the delay, so abort can cancel it with
        // removeCallbacks before the kernel is started.
        if (!isQPBOCStarted)
        {
            useInnerQPBOC = true;
            runOnUi(innerQPBOCRunable, delayMillis);
        }
    }

    private byte[] getDDOL(AidParameter aidParam)
    {
        // Falls back to defaultDDOL when the parameter record has none.
        return aidParam.getDDOL() == null ? defaultDDOL : aidParam.getDDOL();
    }

    /**
     * Posted with a delay by startQPBOCSaleInBackground(int) and removed by abort; its run starts
     * the background qPBOC call.
     */
    private Runnable innerQPBOCRunable = new Runnable()
    {
        @Override
        public void run()
        {
            startQPBOCSaleInBackground();
        }
    };

    @Override
    public void startQPBOCSaleInBackground()
    {
        // Builds one QPBOCData from terminal config, every stored AID, merchant data and every
        // public key, then lets the kernel run the whole contactless flow; card type 1 and kernel
        // kind 0x44 match the contactless choice in initTransaction.
        emvLevel2.setKernelOption((byte) 7, (byte) 1);
        useInnerQPBOC = true;
        cardType = 1;
        EmvConfig.init();
        final EMVL2.QPBOCData qPBOCData = new EMVL2.QPBOCData();
        qPBOCData.setAmount(getTransAmount());
        qPBOCData.setKernKind((byte) 0x44);
        qPBOCData.setLogMode((byte) 0x20);
        qPBOCData.setTerminalFixData(EmvConfig.getTerminalFixData());

        AidParameterManager.getInstance().foreach(new BaseParameterManager.EachHandler<AidParameter>()
        {
            @Override
            public boolean handle(AidParameter aidParam)
            {
                EMVL2.QPBOCData.AppParam param = new EMVL2.QPBOCData.AppParam();
                param.setAid(aidParam.getAID());
                param.setPartSelect(aidParam.getPartSelect());
                param.setDdol(getDDOL(aidParam));
                param.setAppVerNo(aidParam.getAppVerNo());
                param.setPercent(aidParam.getPercent());
                // Two amount encodings meet here: Lmt and FloorLmt are binary integers read with
                // bytesToInt, while the RF and EC limits are decimal text read by convertAmount,
                // so "000000010000" becomes 10000.
                param.setLmt(BytesUtil.bytesToInt(aidParam.getLmt()));
                param.setMaxPercent(aidParam.getMaxPercent());
                param.setTac_Default(aidParam.getTACDefault());
                param.setTac_Denial(aidParam.getTACDenial());
                param.setTac_Online(aidParam.getTACOnline());
                param.setTdol(BytesUtil.hexString2Bytes(""));
                param.setTmType(EmvConfig.getTerminalConfig().getTmType());
                param.setRfLimt((int) convertAmount(aidParam.getRfLimt()));
                param.setRfCVMLimt((int) convertAmount(aidParam.getRfCVMLimt()));
                param.setRfFloorLmt((int) convertAmount(aidParam.getRfFloorLmt()));
                param.setFloorLmt(BytesUtil.bytesToInt(aidParam.getFloorLmt()));
                param.setEcflag(aidParam.getEcflag());
                param.setEcLimt((int) convertAmount(aidParam.getEcLimt()));
                // Only the first byte of the stored terminal capability is passed on.
                if (aidParam.getTmCap() != null)
                    param.setTmCap(aidParam.getTmCap()[0]);

                if (aidParam.getTmCapAd() != null)
                    param.setTmCapAd(aidParam.getTmCapAd());

                qPBOCData.addAppParam(param);

                return true;
            }
        });

        //设置商户号，商户名，终端号
        if (getMerchantId() != null)
            qPBOCData.setMerchantId(getMerchantId());
        else
            qPBOCData.setMerchantId("");
        if (getMerchantName() != null)
            qPBOCData.setMerchantName(getMerchantName());
        else
            qPBOCData.setMerchantName("");
        if (getTerminalId() != null)
            qPBOCData.setTerminalId(getTerminalId());
        else

            qPBOCData.setTerminalId("");

        // procCode must hold a decimal number here; a null or non-numeric value (for example after
        // startQPBOCSimple set it empty) makes Integer.parseInt throw NumberFormatException before
        // the kernel is called.
        qPBOCData.setProcCode(Integer.parseInt(procCode));

        // Same fixed category code and risk-check flag as initApplication uses for the foreground
        // path.
        qPBOCData.setTerminalTransactionCategoryCode(0x52);
        qPBOCData.setRiskManageCheckFlag(2);
        qPBOCData.setSupportEC(isSupportEC);

        // All public keys go to the kernel up front, whereas the foreground path loads only the
        // one the card names, in loadCAPKey.
        PublicKeyParameterManager.getInstance().foreach(new BaseParameterManager.EachHandler<PublicKeyInfo>()
        {
            @Override
            public boolean handle(PublicKeyInfo param)
            {
                qPBOCData.addKeyInfo(param);
                return true;
            }
        });

        qPBOCData.setTerminalCap(defaultTmCap);
        // The listener callbacks each call setTransType(Q_PURCHASE) first, because this path never
        // set a type and the later result handling reads the category, qPBOC and EC flags.
        EMVL2.getInstance().startQPBOC(qPBOCData, new EMVL2.QPBOCProcessListener()
        {
            @Override
            public void onCrash()
            {
                setTransType(Q_PURCHASE);
                notifyError(65282, "DEVICE SERVICE CRASH");
            }

            @Override
            public void onTransactionInitFail(int error, RFCpuCardDriver driver)
            {
                setTransType(Q_PURCHASE);
                // The driver is kept so the caller can still talk to the card through
                // getCardDriver after the failure.
                cardDriver = driver;
                notifyError(convertResult(error));
            }

            @Override
            public void onOfflineAuthFail(int error, RFCpuCardDriver driver)
            {
                setTransType(Q_PURCHASE);
                cardDriver = driver;
                notifyError(convertResult(error));
            }

            @Override
            public void onCardPassFail(int error, RFCpuCardDriver driver)
            {
                setTransType(Q_PURCHASE);
                cardDriver = driver;
                notifyError(convertResult(error));
            }

            @Override
            public void onAppStartFail(int error, RFCpuCardDriver driver)
            {
                setTransType(Q_PURCHASE);
                cardDriver = driver;
                notifyError(convertResult(error));
            }

            @Override
            public void onAppSelectFail(int error, RFCpuCardDriver driver)
            {
                setTransType(Q_PURCHASE);
                cardDriver = driver;
                notifyError(convertResult(error));
            }

            @Override
            public void onAppDataReadFail(int error, RFCpuCardDriver driver)
            {
                setTransType(Q_PURCHASE);
                cardDriver = driver;
                notifyError(convertResult(error));
            }

            @Override
            public void onActivateFail(int error, RFCpuCardDriver driver)
            {
                setTransType(Q_PURCHASE);
                cardDriver = driver;
                notifyError(convertResult(error));
            }

            // Maps kernel results to this class's result codes; values not listed pass through
            // unchanged. For example 0x43 becomes 65295 and 65281 becomes 64263, while 65291 also
            // reads the EC balance before becoming 64259.
            private int convertResult(int result)
            {
                switch (result)
                {
                    case 0x43:
                        result = 65295;
                        break;
                    case 0x44:
                        result = 65284;
                        break;
                    case 0x8f:
                    case 65282:
                        result = 65282;
                        break;
                    case 0xa4:
                        result = 65296;
                        break;
                    case 65281:
                        result = 64263;
                        break;
                    case 65283:
                        result = 64262;
                        break;
                    case 65284:
                        result = 65293;
                        break;
                    case 65285:
                        result = 65285;
                        break;
                    case 65286:
                        result = 65286;
                        break;
                    case 65287:
                        result = 65287;
                        break;
                    case 65288:
                        result = 65288;
                        break;
                    case 65289:
                        result = 65292;
                        break;
                    case 65290:
                        result = 65283;
                        break;
                    case 65291:
                    {
                        readECBalance();
                        result = 64259;
                        break;
                    }
                }
                return result;
            }

            @Override
            public void onFinish(int result, final EMVL2.QPBOCResultData resultData)
            {
                setTransType(Q_PURCHASE);
                if (resultData != null)
                {
                    icTransactionData.put("BALANCE", resultData.getBalance());
                    // The kernel index is zero-based; adding 1 makes appNo one-based, and an index
                    // of -1 gives 0 and leaves aidParam as it was.
                    appNo = resultData.getAppIndex() + 1;
                    if (appNo > 0)
                        aidParam = AidParameterManager.getInstance().get(resultData.getAppIndex());

                    candidateAppInfo = resultData.getCandidateAppInfo();
                    pan = resultData.getPan();
                    track2 = resultData.getTrack2();
                    expiredDate = resultData.getExpiredDate();
                    currentTmCap = defaultTmCap.clone();
                    // When the kernel returned no track 2, it is read from kernel data, which also
                    // refreshes the PAN, card sequence number and expiry.
                    if (track2.isEmpty())
                    {
                        readCardInfoForQPBOC();
                    }
                    // A null PAN from track 2 means no separator was found. An empty card PAN
                    // adopts the track 2 PAN; a different one stops with 65289, so both sources
                    // must agree before any data is stored.
                    String trackPan = getPanFromTrack2();
                    if (trackPan == null) // track2 error
                    {
                        notifyError(65282);
                        return;
                    } else
                    {
                        if (pan.isEmpty())
                        {
                            pan = trackPan;
                        } else if (!trackPan.equals(pan))
                        {
                            notifyError(65289);
                            return;
                        }
                    }
                    // The blacklist check comes before the card data is written, so a rejected
                    // card leaves no PAN or track 2 in icTransactionData.
                    if (CardBinManager.getInstance().hasCard(pan))
                    { // 黑名单
                        notifyError(65294);
                        return;
                    }
                    icTransactionData.put("DATE", new SimpleDateFormat("").format(
                            resultData.getDateTime()));
                    icTransactionData.put("CARD_SN", resultData.getCardSn());
                    icTransactionData.put("", pan);
                    icTransactionData.put("EXPIRED_DATE", expiredDate);
                    icTransactionData.put("TRACK2", track2);
                    checkCandidateAppInfo();
                    icTransactionData.put("APP_LABEL", BytesUtil.bytes2HexString(candidateAppInfo
                            .getAppLabel()));
                    icTransactionData.put("", BytesUtil.bytes2HexString(candidateAppInfo
                            .getAPN()));
                }

                // Results 0x60 to 0x63 go to handleQPBOCResult, which reports them itself; all
                // other results are mapped by convertResult and reported as errors.
                switch (result)
                {
                    case 0x60:
                    case 0x61:
                    case 0x62:
                    case 0x63:
                        handleQPBOCResult(result);
                        break;
                    default:
                        notifyError(convertResult(result));
                        break;
                }
            }
        });
    }

    @Override
    public void startQPBOCQuery()
    {
        // Q_QUERY also turns on qPBOC inside setTransType, so start(1) runs the contactless query
        // through the foreground chain.
        setTransType(Q_QUERY);
        start(1);
    }

    @Override
    public void startQPBOCSimple()
    {
        // No setTransType call here, so the type and category left by the previous setup are used
        // together with qPBOC.
        setUseQPBOC(true);
        setProcCode("");
        start(1);
    }

    @Override
    public void start(int cardType)
    {
        // A second start on a live worker reuses its looper; if abort has already cleared the
        // looper, the call does nothing and no new thread is made.
        useInnerQPBOC = false;
        if (workThread != null)
        {
            synchronized (workThread)
            {
                if (looper != null)
                {
                    setCardType(cardType);
                    runOnWorkThread(transTemplate);
                }
            }
        } else
        {
            setCardType(cardType);
            // The run body locks the thread object itself, the same monitor abort and later start
            // calls use, so abort either sees the looper or sets isAbort before one exists.
            workThread = new Thread()
            {
                @Override
                public void run()
                {
                    synchronized (this)
                    {
                        if (isAbort)
                            return;
                        Looper.prepare();
                        looper = Looper.myLooper();
                        threadHandler = new Handler(looper);
                        runOnWorkThread(transTemplate);
                    }
                    // Looper.loop runs outside the lock so abort can take the monitor and quit it
                    // while steps are queued.
                    Looper.loop();
                }
            };
            workThread.start();
        }
    }

    /**
     * Lets a subclass replace the whole step chain run by start.
     */
    protected void setTransTemplate(Runnable template)
    {
        this.transTemplate = template;
    }

    /**
     * Every notify method calls this before posting its result, so the worker loop stops once a
     * transaction reports. Background path: a successful kernel abort clears isQPBOCStarted and
     * returns true, a failed one leaves it set and returns false; foreground always returns true.
     */
    @Override
    public boolean abort()
    {
        boolean result = false;
        if (useInnerQPBOC)
        {
            uiHandler.removeCallbacks(innerQPBOCRunable);
            isQPBOCStarted = !EMVL2.getInstance().abortQPBOC();
            if (!isQPBOCStarted)
            {
                result = true;
            }
        } else
        {
            if (workThread != null && workThread.isAlive())
            {
                synchronized (workThread)
                {
                    if (looper != null)
                    {
                        looper.quit();
                        looper = null;
                    } else
                    {
                        isAbort = true;
                    }
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Lists the card's applications and picks one, either automatically or through the handler,
     * then runs next on the worker with appNo, candidateAppInfo and aidParam set.
     */
    protected void startAppSelection(final NextOperation next) // 应用选择
    {
        final List<CandidateAppInfo> candAppList = new ArrayList<CandidateAppInfo>();
        CardTypeInfo cardType = new CardTypeInfo();
        cardType.setCardType(getCardType());
        // Protocol 1 is used only for card type 1, the contactless type; the second argument to
        // startAppSelection is 0x01 when qPBOC is on.
        cardType.setProtocol(getCardType() == 1 ? 1 : 0);
        int ret = emvLevel2
                .startAppSelection(cardType, isUseQPBOC() ? 0x01 : 0x00, candAppList);
        // The fixed codes 0x44 and 0x43 are checked first; an empty list on a qPBOC purchase fails
        // even when the kernel returned 0; other nonzero results are reported raw.
        if (ret == 0x44)
        {
            notifyError(65284);
        } else if (ret == 0x43)
        {
            notifyError(65295);
        } else if (getTransType() == Q_PURCHASE
                && candAppList.isEmpty())
        {
            notifyError(64262);
        } else if (ret != 0)
        {
            Log.e(TAG, "StartAppSelection Ret=" + ret);
            notifyError(ret);
        } else
        {
            // 过滤EP应用后的候选APP列表
            final List<CandidateAppInfo> candAppListWithoutEP = filterEPAppInfo(candAppList);
            Log.i("aidlist num>>>", "" + candAppList.size());
            // 应用选择结果处理函数
            final ApplicationSelectionHandler selectionHandler = new ApplicationSelectionHandler()
            {
                @Override
                public void select(int index)
                {
                    runOnWorkThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // index is one-based into the EP-filtered list, while appNo must index
                            // the kernel's unfiltered list: with kernel list [EP, A, B] and
                            // filtered [A, B], select(2) picks B and sets appNo to 3.
                            candidateAppInfo = candAppListWithoutEP.get(index - 1);
                            appNo = indexOfCandidateAppList(candidateAppInfo, candAppList);
                            aidParam = AidParameterManager.getInstance()
                                    .find(candidateAppInfo.getAID()).clone();
                            next.run();
                        }
                    });

                }
            };

            // One remaining application, or any qPBOC run, is taken without asking; a list that
            // only held EP applications ends with 65281.
            if (candAppListWithoutEP.size() <= 1 || isUseQPBOC())
            {
                if (candAppListWithoutEP.isEmpty())
                { // 只有EP应用
                    notifyError(65281, "无对应的AID列表!");
                } else
                {
                    selectionHandler.select(1);
                }
            } else
            {
                // With several applications the screen is skipped only when exactly one of them
                // carries the prefix checked by isUnionPayAid.
                if (!selectUnionPayAppDefault(candAppList, candAppListWithoutEP, selectionHandler))
                { // 显示应用选择界面
                    runOnUi(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            handler.onSelectApplication(candAppListWithoutEP, selectionHandler);
                        }
                    });
                }
            }
        }
    }

    /**
     * 应用选择的默认处理
     * 仅当只有一个银联应用时处理
     */
    protected boolean selectUnionPayAppDefault(List<CandidateAppInfo> appInfo,
                                               List<CandidateAppInfo> appInfoWithoutEP, ApplicationSelectionHandler handler)
    {
        // Returns true after selecting the single prefixed application by its one-based position
        // in the filtered list; with zero or several such applications it returns false and
        // selects nothing.
        int nCount = 0;
        if ((nCount = getUnionPayAidCount(appInfoWithoutEP)) == 1) // 只有一个银联AID,直接处理
        {
            for (CandidateAppInfo info : appInfoWithoutEP)
            {
                if (isUnionPayAid(info.getAID()))
                {
                    handler.select(appInfoWithoutEP.indexOf(info) + 1);
                    break;
                }
            }
        } else
        {
            return false;
        }
        return true;
    }

    /**
     * Counts candidates whose AID starts with UNIONPAY_AID_HEAD; 0 for an empty list.
     */
    protected int getUnionPayAidCount(List<CandidateAppInfo> appInfo)
    {
        int nRet = 0;
        for (CandidateAppInfo info : appInfo)
        {
            if (isUnionPayAid(info.getAID()))
            {
                nRet++;
            }
        }
        return nRet;
    }

    /**
     * Complement of getUnionPayAidCount over the same list.
     */
    protected int getNotUnionPayAidCount(List<CandidateAppInfo> appInfo)
    {
        int nRet = 0;
        for (CandidateAppInfo info : appInfo)
        {
            if (!isUnionPayAid(info.getAID()))
            {
                nRet++;
            }
        }
        return nRet;
    }

    /**
     * Asks for an amount only when none is set and the transaction is neither a query (category 3)
     * nor a simple process. The handler's finish posts next back to the worker; otherwise next
     * runs at once on the calling thread.
     */
    protected void requireAmount(final NextOperation next)
    {
        if (getTransAmount() == 0)
        {
            if (getTransCategory() == 3 || isSimpleProcess())
            {
                next.run();
            } else
            {
                runOnUi(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        handler.requireAmount(new AmountInputHandler()
                        {
                            @Override
                            public void finish()
                            {
                                runOnWorkThread(next);
                            }
                        });
                    }
                });
            }
        } else
        {
            next.run();
        }
    }

    protected void runOnUi(Runnable r)
    {
        // UI work goes through uiHandler, so handler callbacks never run on the worker.
        uiHandler.post(r);
    }

    protected void runOnUi(Runnable r, int delayMillis)
    {
        uiHandler.postDelayed(r, delayMillis);
    }

    protected void runOnWorkThread(Runnable r)
    {
        // threadHandler exists only after the worker thread has started its looper; the background
        // qPBOC path never creates it.
        threadHandler.post(r);
    }

    /**
     * Loads the chosen application's parameters into the kernel. Returns 65282 without aidParam
     * and 65293 for a contactless purchase at or above the RF limit, before initApplicationInfo
     * runs; e.g. RfLimt text "000000050000" gives 50000, and an amount of 50000 is refused.
     */
    protected int initApplication(AppInitData appInitData)
    {
        int ret;
        if (aidParam == null)
        {
            ret = 65282;
        } else
        {
            appInitData.setDDOL(getDDOL(aidParam));
            appInitData.setAppVersion(aidParam.getAppVerNo());
            appInitData.setPercent(aidParam.getPercent());
            // Lmt is binary in the parameter record but sent as decimal text: bytes giving 300
            // become the GBK bytes of "300".
            appInitData.setLmt(gbk("" + BytesUtil.bytesToInt(aidParam.getLmt())));
            appInitData.setMaxPercent(aidParam.getMaxPercent());
            appInitData.setTACDefault(aidParam.getTACDefault());
            appInitData.setTACDenial(aidParam.getTACDenial());
            appInitData.setTACOnline(aidParam.getTACOnline());
            appInitData.setTDOL(BytesUtil.hexString2Bytes(""));
            appInitData.setTransactionCategoryCode((byte) 0x52);
            appInitData.setRiskManageCheckFlag((byte) 2);

            //设置商户号，商户名，终端号
            if (getMerchantId() != null)
                appInitData.setMerchantID(gbk(getMerchantId()));
            if (getMerchantName() != null)
                appInitData.setMerchantNameAndLocation(gbk(getMerchantName()));
            if (getTerminalId() != null)
                appInitData.setTerminalID(gbk(getTerminalId()));

            if (getCardType() == 1)
            {
                if ((getTransType() == PURCHASE || getTransType() == Q_PURCHASE)
                        && convertAmount(aidParam.getRfLimt()) <= getTransAmount())
                {
                    return 65293;
                }
                // Outside the query and simple qPBOC cases the kernel data gets two flags in byte
                // 4: bit 6 when the CVM limit is at or below the amount, bit 7 when the floor
                // limit is strictly below it. With CVM limit 30000, floor 0 and amount 100, only
                // bit 7 is set.
                if (!isUseQPBOC())
                {

                    boolean needCVM = convertAmount(aidParam.getRfCVMLimt()) <= getTransAmount();
                    boolean needOnlinePin = convertAmount(aidParam.getRfFloorLmt()) < getTransAmount();
                    byte[] data_9f66 = BytesUtil.hexString2Bytes("");
                    if (needCVM)
                        data_9f66[4] |= (1 << 6);
                    if (needOnlinePin)
                        data_9f66[4] |= (1 << 7);
                    emvLevel2.setData(data_9f66);
                } else
                {
                    if (getTransType() == Q_QUERY)
                        emvLevel2.setData(BytesUtil.hexString2Bytes(""));
                    else if (getTransType() == SIMPLE_PROCESS)
                    {
                        byte[] data_9f66 = BytesUtil.hexString2Bytes("");
                        emvLevel2.setData(data_9f66);
                    } else
                    {
                        boolean needCVM = convertAmount(aidParam.getRfCVMLimt()) <= getTransAmount();
                        boolean needOnlinePin = convertAmount(aidParam.getRfFloorLmt()) < getTransAmount();
                        byte[] data_9f66 = BytesUtil.hexString2Bytes("");
                        if (needCVM)
                            data_9f66[4] |= (1 << 6);
                        if (needOnlinePin)
                            data_9f66[4] |= (1 << 7);
                        emvLevel2.setData(data_9f66);
                    }
                }
                // Contactless passes the RF floor limit bytes unchanged, while contact converts
                // the binary floor limit to decimal text: 5000 becomes the bytes of "5000".
                byte[] rfFloorLmtByte = aidParam.getRfFloorLmt();
                if (rfFloorLmtByte != null)
                {
                    appInitData.setFloorLimit(rfFloorLmtByte);
                }

            } else
            {
                byte[] floorLmtByte = aidParam.getFloorLmt();
                if (floorLmtByte != null)
                {
                    int floorLmt = BytesUtil.bytesToInt(aidParam.getFloorLmt());
                    appInitData.setFloorLimit(gbk("" + floorLmt));
                }
            }

            ret = emvLevel2.initApplicationInfo(appInitData);
            if (ret != 0)
            {
                Log.e("Transaciton", "initApplicationInfo Ret=" + ret);
            }
        }

        return ret;
    }

    /**
     * Returns null when the JVM rejects the encoding name, since the exception is swallowed.
     */
    private byte[] gbk(String str)
    {
        byte[] bytes = null;
        try
        {
            bytes = str.getBytes("");
        } catch (UnsupportedEncodingException e)
        {
        }
        return bytes;
    }

    private void resetAppInitData()
    {
        appInitData = new AppInitData();
    }

    /**
     * @param startAppData
     * @param next
     */
    protected void startApplication(final StartAppData startAppData, final NextOperation next)
    {// 应用初始化
        // Runs on every entry, including re-entries after the card asks for reselection, so each
        // attempt starts from fresh AppInitData.
        resetAppInitData();
        int ret = initApplication(getAppInitData());
        if (ret != 0)
        {
            // 65293 is passed through; any other initialisation failure is reported as 65282.
            if (65293 == ret)
                notifyError(ret);
            else
                notifyError(65282);
            return;
        }
        if (aidParam == null)
        {
            notifyError(65281);
            return;
        }

        final List<CandidateAppInfo> candAppList = new ArrayList<CandidateAppInfo>();
        final BytesBuffer pdol = new BytesBuffer();
        // If the card requires another selection, finalSelect fills candAppList; a non-empty list
        // after EP filtering starts another round that re-enters this method.
        ret = emvLevel2.finalSelect(getSelectAPPNo(), candAppList, pdol);
        final List<CandidateAppInfo> candAppListWithoutEP = filterEPAppInfo(candAppList);
        switch (ret)
        {
            case 0x44:
                notifyError(65284);
                break;
            default:
                // The reselection handler calls startApplication(null, next) again, so the kernel
                // setup that depends on a missing startAppData is redone for the newly chosen
                // application.
                if (!candAppListWithoutEP.isEmpty())
                {
                    final ApplicationSelectionHandler selectionHandler = new ApplicationSelectionHandler()
                    {
                        @Override
                        public void select(int index)
                        {
                            runOnWorkThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    candidateAppInfo = candAppListWithoutEP.get(index - 1);
                                    appNo = indexOfCandidateAppList(candidateAppInfo, candAppList);
                                    aidParam = AidParameterManager.getInstance()
                                            .find(candidateAppInfo.getAID()).clone();
                                    startApplication(null, next);
                                }
                            });

                        }
                    };
                    if (isUseQPBOC())
                    {
                        selectionHandler.select(1);
                    } else
                    {
                        runOnUi(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                handler.onSelectApplication(candAppListWithoutEP, selectionHandler);
                            }
                        });
                    }
                } else
                {
                    // No reselection list: a nonzero result is an error, and a simple qPBOC run
                    // whose card returned no PDOL gets 65282 instead of 65281.
                    if (ret != 0)
                    {
                        if (getTransType() == SIMPLE_PROCESS && isUseQPBOC()
                                && (pdol == null || pdol.getData() == null || pdol.getData().length == 0))
                        {
                            notifyError(65282);
                        } else
                            notifyError(65281);
                    } else
                    {
                        // A balance query ends right after final selection; nothing past this
                        // point runs for EC_BALANCE.
                        if (getTransType() == EC_BALANCE)
                        {
                            readECBalance(); // 读电子现金余额
                            notifyFinish();
                            return;
                        }
                        // The card's kind is read from the PDOL: bytes 9F 66 mark a qPBOC card,
                        // and only when those are absent do bytes 9F 7A mark an EC card.
                        if (pdol.getData() != null)
                        {
                            isQPBOCCard = pdol.contains(new byte[]{(byte) 0x9f, 0x66});
                            if (!isQPBOCCard)
                                isECCard = pdol.contains(new byte[]{(byte) 0x9f, 0x7a});
                            if (isUseQPBOC() && getTransType() == SIMPLE_PROCESS && !isQPBOCCard)
                            {
                                notifyError(65282);
                                return;
                            }
                            // An EC transaction needs an EC or qPBOC card; this runs before
                            // setECParam and again after it because the flag may change in
                            // between.
                            if (isECTransaction && !isECCard && !isQPBOCCard)
                            {
                                notifyError(65285);
                                return;
                            }
                            // A pure EC application may only be used outside loads when EC support
                            // was switched on.
                            if (getTransCategory() != 2 && isPurelyEC()
                                    && !isSupportEC())
                            {
                                notifyError(65286);
                                return;
                            }

                            // For purchases a pure EC card is refused when the EC limit is at or
                            // below the amount; a qPBOC card, or an EC card with EC support, turns
                            // the purchase into an EC transaction.
                            if (getTransCategory() == 1)
                            {
                                if (isECCard && isPurelyEC()
                                        && convertAmount(aidParam.getEcLimt()) <= getTransAmount())
                                { // 超上限
                                    notifyError(65287);
                                    return;
                                }
                                if (isQPBOCCard)
                                {
                                    isECTransaction = true;
                                } else if (isSupportEC() && isECCard)
                                {
                                    isECTransaction = true;
                                }
                            }
                            // Only for loads with the limit check on, excluding load voids, and
                            // only if the card answers the data request. Balance and limit are
                            // both read as decimal: balance 99000 plus amount 2000 over limit
                            // 100000 fails with 65297.
                            if (getTransCategory() == 2
                                    && checkBalanceLimitEnabled && getTransType() != EC_LOAD_CASH_VOID)//撤销充值，不检查此项
                            {
                                BytesBuffer balanceLimitBuffer = new BytesBuffer();
                                if (emvLevel2.getDataFromCard("", balanceLimitBuffer) == 0)
                                {//卡片有此特性
                                    String balanceLimit = balanceLimitBuffer.toHexString();
                                    icTransactionData.put("BALANCE_LIMIT", balanceLimit);

                                    if (!readECBalance())
                                    {
                                        notifyError(65282);
                                        return;
                                    }
                                    int transAmount = getTransAmount();//交易金额
                                    if (Integer.parseInt(icTransactionData.get("BALANCE")) + transAmount > Integer
                                            .parseInt(balanceLimit))
                                    {//充值后的电子现金余额不能超过余额上限
                                        notifyError(65297);
                                        return;
                                    }
                                }
                            }
                            // EC parameters are written for pure EC cards, when PBOC-first is off,
                            // or for qPBOC purchases; otherwise a purchase or load falls back to
                            // plain PBOC by clearing isECTransaction.
                            if (getTransCategory() == 1
                                    || getTransCategory() == 2)
                            {
                                if (isPurelyEC() || !isSupportPBOCFirst()
                                        || getTransType() == Q_PURCHASE)
                                {
                                    if (!setECParam())
                                    {
                                        notifyError(65288);
                                        return;
                                    }
                                } else
                                {
                                    isECTransaction = false;
                                }
                            } else
                            {
                                isECTransaction = false;
                            }
                        } else
                        {
                            if (isUseQPBOC() && getTransType() == SIMPLE_PROCESS)
                            {//没有pdol
                                notifyError(65282);
                                return;
                            }
                        }
                        if (isECTransaction && !isECCard && !isQPBOCCard)
                        {
                            notifyError(65285);
                            return;
                        }
                        // On the first pass appData is new and the kernel data, processing code
                        // and amounts are set; a re-entry after reselection reuses the caller's
                        // appData and skips those writes, but the date and time below are always
                        // refreshed.
                        final StartAppData appData;
                        {
                            if (startAppData == null)
                            {
                                appData = new StartAppData();
                            } else
                            {
                                appData = startAppData;
                            }
                            final boolean hasAppData = startAppData != null;
                            if (!hasAppData)
                            {
                                ret = emvLevel2.setData(BytesUtil
                                        .hexString2Bytes("" + String.format(
                                                "", EmvConfig.getTerminalConfig()
                                                        .getTmType())));
                                if (ret != 0)
                                {
                                    Log.e("Transaciton", "" + ret);
                                    notifyError(65282);
                                    return;
                                }
                                // The capability copy has bit 6 of its second byte cleared when
                                // the AID's first terminal capability byte is 0.
                                currentTmCap = defaultTmCap.clone();
                                String strBuffer = "";
                                if (aidParam.getTmCap() != null && aidParam.getTmCap()[0] == 0)
                                    currentTmCap[1] = (byte) (currentTmCap[1] & ~(1 << 6));
                                strBuffer = strBuffer
                                        + BytesUtil.bytes2HexString(currentTmCap);
                                ret = emvLevel2.setData(BytesUtil.hexString2Bytes(strBuffer));
                                if (ret != 0)
                                {
                                    Log.e("Transaciton", "" + ret);
                                    notifyError(65282);
                                    return;
                                }
                                strBuffer = "" + getProcCode();
                                ret = emvLevel2.setData(BytesUtil.hexString2Bytes(strBuffer));
                                if (ret != 0)
                                {
                                    Log.e("Transaciton", "" + ret);
                                    notifyError(65282);
                                    return;
                                }
                                // The first byte of the hex processing code becomes the
                                // transaction type; procCode "000000" gives 0x00.
                                byte procCodeByte = BytesUtil.hexString2Bytes(getProcCode())[0];
                                appData.setTransType(procCodeByte);
                                appData.setAuthAmount(getTransAmount());
                                appData.setOtherAmount(getOtherAmount());
                            }
                            // Date and time come from one Date so they cannot straddle a second
                            // boundary; DATE is stored for getResultTLV, and the transaction time
                            // is the date string followed by the time string.
                            Date currentTime = new Date();
                            SimpleDateFormat formatter = new SimpleDateFormat("");
                            String transactionDate = new String(formatter.format(currentTime));
                            String date = formatter.format(currentTime);
                            icTransactionData.put("DATE", date);
                            appData.setDate(BytesUtil.hexString2Bytes(date));
                            formatter = new SimpleDateFormat("");
                            final String transactionTime = new String(formatter.format(currentTime));
                            appData.setTime(BytesUtil.hexString2Bytes(formatter.format(currentTime)));
                            setTransactionTime(transactionDate + transactionTime);
                        }
                        candAppList.clear();
                        // Get processing options can also ask for reselection through candAppList,
                        // which was cleared so leftovers from finalSelect are not mistaken for a
                        // new list.
                        ret = emvLevel2.getProcOption(appNo, appData, candAppList);
                        final List<CandidateAppInfo> candAppListWithoutEP2 = filterEPAppInfo(candAppList);
                        if (!candAppListWithoutEP2.isEmpty())
                        {
                            final ApplicationSelectionHandler selectionHandler = new ApplicationSelectionHandler()
                            {
                                @Override
                                public void select(int index)
                                {
                                    runOnWorkThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            candidateAppInfo = candAppListWithoutEP2.get(index - 1);
                                            appNo = indexOfCandidateAppList(candidateAppInfo,
                                                    candAppList);
                                            aidParam = AidParameterManager.getInstance()
                                                    .find(candidateAppInfo.getAID())
                                                    .clone();
                                            startApplication(appData, next);
                                        }
                                    });
                                }
                            };
                            if (isUseQPBOC())
                            {
                                selectionHandler.select(1);
                            } else
                            {
                                runOnUi(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        handler.onSelectApplication(candAppListWithoutEP2,
                                                selectionHandler);
                                    }
                                });
                            }
                        } else
                        {
                            // 0 and 0x61 continue: application name and label are refreshed from
                            // the kernel, and contactless loads switch the kernel kind to 0x40
                            // before next runs.
                            if (ret == 0 || ret == 0x61)
                            {
                                BytesBuffer data = new BytesBuffer();
                                if (emvLevel2.getAppData("", data) == 0)
                                {
                                    candidateAppInfo.setAPN(data.getData());
                                }
                                if (emvLevel2.getAppData("", data) == 0)
                                {
                                    candidateAppInfo.setAppLabel(data.getData());
                                }
                                if (getTransCategory() == 2
                                        && getCardType() == 1)
                                {
                                    emvLevel2.setKernKind((byte) 0x40);
                                }
                                next.run();
                            } else if (ret == 0x60 && (getTransType() != SIMPLE_PROCESS || !isUseQPBOC()))
                            {
                                // 0x60 outside a simple qPBOC run reads the balance and reports
                                // 64259.
                                readECBalance();
                                notifyError(64259);
                            } else
                            {
                                // Other codes go to handleQPBOCResult; codes it does not handle
                                // end with 65282.
                                if (!handleQPBOCResult(ret))
                                {
                                    notifyError(65282);
                                }
                            }
                        }
                    }
                }

        }
    }

    /**
     * Returns true when the kernel accepted the write. For purchases the EC limit text is parsed
     * as a decimal integer and must be strictly above the amount: limit "1000" with amount 1000 is
     * not OK. Other categories with EC support turn EC off and return true without writing.
     */
    protected boolean setECParam()
    {
        boolean result = false;
        if (isSupportEC() && isECTransaction)
        {
            boolean ret = true;
            if (getTransCategory() == 1)
            {
                String ecLimit = StringUtil.fromGBK(aidParam.getEcLimt());
                boolean isLimitOk = Integer.parseInt(ecLimit) > getTransAmount();
                // 设置电子现金项
                if (emvLevel2.setData(BytesUtil.hexString2Bytes(""
                        + (isECTransaction && isLimitOk ? "" : ""))) == 0)
                {
                    ret = true;
                } else
                {
                    ret = false;
                }
                if (!ret)
                    return result;
            } else
            {
                isECTransaction = false;
            }
            result = ret;
        } else
        {
            // Without EC support or an EC transaction the flag is cleared and the alternate value
            // written; the result then depends only on that write.
            isECTransaction = false;
            if (emvLevel2.setData(BytesUtil.hexString2Bytes("")) == 0)
            {
                result = true;
            }
        }
        return result;
    }

    // 特殊电子现金处理
    protected boolean handleQPBOCResult(int ret)
    {
        // Returns true when it reported the code; false tells the caller to carry on, as
        // offlineDataAuth and startApplication do. Queries treat 0x61 as 0x62, and simple qPBOC
        // runs treat 0x60 and 0x61 as 0x62.
        boolean result = false;
        if (getTransType() == Q_QUERY && ret == 0x61)
        {
            ret = 0x62;
        }
        if (getTransType() == SIMPLE_PROCESS && isUseQPBOC() && (ret == 0x60 || ret == 0x61))
            ret = 0x62;
        switch (ret)
        {
            // 0x60 reads balance and card data before reporting 64258, so the handler can show
            // them.
            case 0x60:
                readECBalance();
                readCardInfoForQPBOC();
                notifyError(64258);
                result = true;
                break;
            case 0x61:
                readECBalance();
                notifyError(64260);
                result = true;
                break;
            case 0x62:
                readECBalance();
                // 0x62 collects card data and the ARQC TLV, adds one TLV whose value is 0x80,
                // stores it, and reports 64257 with that TLV; a pure EC transaction stops first
                // with 65292.
                if (isECTransaction && isPurelyEC())
                {
                    notifyError(65292);
                    result = true;
                    break;
                }
                if (!readCardInfoForQPBOC())
                {
                    notifyError(64259);
                    result = true;
                    break;
                }
                String tlv = getARQCTLV();
                if (tlv == null)
                {
                    notifyError(64259);
                    result = true;
                    break;
                }
                tlv = tlv + TLVData.fromData("", new byte[]{(byte) 0x80});
                icTransactionData.put("", tlv);
                final String tlvTmp = tlv;
                // Simple processes report at once; other runs ask for an online PIN first, and
                // both PIN answers lead to the same report.
                if (getTransType() == SIMPLE_PROCESS)
                {
                    notifyError(64257, tlvTmp);
                    result = true;
                    break;
                }
                // 输入密码
                readQPBOCPin(new NextOperation()
                {
                    @Override
                    public void run()
                    {
                        notifyError(64257, tlvTmp);
                    }
                });
                result = true;
                break;
            // 0x63 switches the type to PURCHASE, which sets category 1 and clears
            // isECTransaction, before 64261 is reported.
            case 0x63:
                setTransType(PURCHASE);
                notifyError(64261);
                result = true;
                break;
        }
        return result;
    }

    /**
     * @return 读取刷卡数据
     */

    protected boolean readCardInfoForQPBOC()
    {
        // Reads the card sequence number, track 2, PAN and expiry in order; any failure returns
        // false with the earlier values already stored in icTransactionData.
        BytesBuffer data = new BytesBuffer();
        boolean result = false;
        int ret = emvLevel2.getAppData("", data);
        if (ret == 0)
        {
            icTransactionData.put("CARD_SN", data.toHexString());

            if (readTrack2())
            {
                icTransactionData.put("TRACK2", track2);
            } else
            {
                return result;
            }
            // The PAN is taken from track 2 here, replacing any PAN the kernel reported.
            pan = getPanFromTrack2();
            if (pan == null)
            {
                return result;
            }
            icTransactionData.put("", pan);
            expiredDate = getExpiredDateFromTrack2();
            if (expiredDate == null)
            {
                return result;
            }
            icTransactionData.put("EXPIRED_DATE", expiredDate);
            checkCandidateAppInfo();
            icTransactionData.put("APP_LABEL", BytesUtil.bytes2HexString(candidateAppInfo
                    .getAppLabel()));
            icTransactionData
                    .put("", BytesUtil.bytes2HexString(candidateAppInfo.getAPN()));
            return true;
        }
        return result;
    }

    /**
     * Fills an empty application name or label from kernel data; candidateAppInfo must already be
     * set.
     */
    private void checkCandidateAppInfo()
    {
        BytesBuffer data = new BytesBuffer();
        if (candidateAppInfo.getAPN().length == 0)
        {
            if (emvLevel2.getAppData("", data) == 0)
            {
                candidateAppInfo.setAPN(data.getData());
            }
        }
        if (candidateAppInfo.getAppLabel().length == 0)
        {
            if (emvLevel2.getAppData("", data) == 0)
            {
                candidateAppInfo.setAppLabel(data.getData());
            }
        }
    }

    /**
     * @param next 联机PIN输入结束后执行
     */
    protected boolean readQPBOCPin(final NextOperation next)
    {
        final BytesBuffer data = new BytesBuffer();
        boolean ret = true;
        // If the kernel has no data for the requested tag, next runs at once without a PIN prompt;
        // the method returns true in every case.
        int result = emvLevel2.getAppData("", data);
        if (result != 0)
        {
            next.run();
        } else
        {
            // The background path has no worker, so next runs on the UI thread; the foreground
            // path posts it back to the worker. The entered PIN bytes are not used in either case.
            if (useInnerQPBOC)
            {
                runOnUi(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        handler.cardHolderValidateOnlinePin(new PinConfirmHandler()
                        {
                            @Override
                            public void confirm(byte[] pin)
                            {
                                next.run();
                            }

                            @Override
                            public void cancel()
                            {
                                next.run();
                            }
                        });
                    }
                });
            } else
            {
                runOnUi(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        handler.cardHolderValidateOnlinePin(new PinConfirmHandler()
                        {
                            @Override
                            public void confirm(byte[] pin)
                            {
                                runOnWorkThread(next);
                            }

                            @Override
                            public void cancel()
                            {
                                runOnWorkThread(next);
                            }
                        });
                    }
                });

            }
        }
        return ret;
    }

    protected long convertAmount(byte[] amt)
    {
        // A null amount counts as 0; otherwise the bytes are GBK text parsed as a long, so
        // "000000000150" gives 150 and non-digit text throws NumberFormatException.
        return amt == null ? 0 : Long.parseLong(StringUtil.fromGBK(amt));
    }

    protected boolean isPurelyECPurchase()
    {
        // Pure EC purchase needs category 1, the pure EC AID and a card whose PDOL marked it as
        // EC.
        return getTransCategory() == 1 && isPurelyEC() && isECCard;
    }

    protected boolean isPurelyEC()
    {
        // Needs candidateAppInfo, so it is only valid after application selection.
        return Arrays.equals(PURELY_EC_AID, candidateAppInfo.getAID());
    }

    protected int getPublicKeyIndex()
    {
        BytesBuffer data = new BytesBuffer();
        if (emvLevel2.getAppData("", data) != 0)
            return -1;
        if (data.getData() == null || data.getData().length == 0)
            return -1;
        // The first byte is returned as a signed value, so index bytes of 0x80 and above come back
        // negative; loadCAPKey masks with 0xFF when building the key id.
        return data.getData()[0];
    }

    public boolean readECBalance()
    {
        boolean result = false;
        boolean bFlag = true;
        // A balance query first tries both currencies; the single-currency read below runs only
        // when that finds neither.
        if (getTransType() == EC_BALANCE)
        {
            bFlag = !readDoubleBalance(); // 将双币种余额存入icTransactionData
        }

        if (bFlag)
        {
            BytesBuffer balance = new BytesBuffer();
            int ret;
            if (isUseQPBOC())
            {
                // qPBOC reads the balance from kernel data; contact reads it with getECBalance.
                // Either way the hex text is parsed as decimal, and a failed read returns false.
                ret = emvLevel2.getAppData("", balance);
            } else
            {
                ret = emvLevel2.getECBalance(balance);
            }
            if (ret != 0)
            {
                Log.d(TAG, "---- read ec balance error ----");
                return result;
            } else
            {
                ecBalance = Integer.parseInt(balance.toHexString());


                // For a contact EC purchase BALANCE comes from characters 20 to 29 of the issuer
                // application data hex, that is bytes 10 to 14, and is stored only when that data
                // has at least 30 hex characters.
                if (getTransCategory() == 1 && !isUseQPBOC() && isECTransaction())
                {
                    BytesBuffer data = new BytesBuffer();
                    if (emvLevel2.getAppData("", data) == 0)
                    {
                        String issAppData = data.toHexString();
                        if (issAppData.length() >= 30)
                            icTransactionData.put("BALANCE", "" + issAppData.substring(20, 30));
                    }
                } else
                    icTransactionData.put("BALANCE", "" + ecBalance);
            }
        }
        return true;
    }

    /**
     * Reads the primary currency and balance, then the secondary pair, each only when both reads
     * succeed. If only the secondary pair exists it is promoted into BALANCE, CURRENCY and
     * ecBalance. Returns true when either currency key is in the map.
     */
    public boolean readDoubleBalance()
    {
        int ecBalance = 0;//卡片原币种余额
        int sec_ecBalance = 0;//辅币种余额
        boolean result = false;
        BytesBuffer balanceStr = new BytesBuffer();
        BytesBuffer sec_balanceStr = new BytesBuffer();
        BytesBuffer currencyStr = new BytesBuffer();
        BytesBuffer sec_currencyStr = new BytesBuffer();
        //读取卡片余额和原币种币种代码
        if (emvLevel2.getDataFromCard("", currencyStr) == 0)
            if (emvLevel2.getDataFromCard("", balanceStr) == 0)
            {
                ecBalance = Integer.parseInt(BytesUtil.bytes2HexString(balanceStr.getData()));
                icTransactionData.put("CURRENCY", "" + BytesUtil.bytes2HexString(currencyStr.getData()));
                icTransactionData.put("BALANCE", "" + ecBalance);
                this.ecBalance = ecBalance;
            }
        //读取卡片余额和辅币种币种代码
        if (emvLevel2.getDataFromCard("", sec_currencyStr) == 0)
            if (emvLevel2.getDataFromCard("", sec_balanceStr) == 0)
            {
                sec_ecBalance = Integer.parseInt(BytesUtil.bytes2HexString(sec_balanceStr.getData()));
                icTransactionData
                        .put("SEC_CURRENCY", "" + BytesUtil.bytes2HexString(sec_currencyStr.getData()));
                icTransactionData.put("SEC_BALANCE", "" + sec_ecBalance);
            }

        if (icTransactionData.get("CURRENCY") != null || icTransactionData.get("SEC_CURRENCY") != null)
        {
            result = true;
        } else
        {
            return result;
        }

        if (icTransactionData.get("CURRENCY") == null)
        {
            icTransactionData.put("BALANCE", "" + sec_ecBalance);
            icTransactionData.put("CURRENCY", "" + BytesUtil.bytes2HexString(sec_currencyStr.getData()));
            this.ecBalance = sec_ecBalance;
        }
        return result;
    }

    protected boolean readTrack2()
    {
        boolean result = false;
        BytesBuffer track2 = new BytesBuffer();
        // On success track2 holds the hex text of the kernel bytes; the check below then drops its
        // last character when the suffix test passes.
        if (emvLevel2.getAppData("", track2) != 0)
        { // 二磁道信息
            Log.d(TAG, "---- read track2 error ----");
            return result;
        }
        this.track2 = track2.toHexString();
        if (this.track2.endsWith(""))
        {
            this.track2 = this.track2.substring(0, this.track2.length() - 1);
        }
        result = true;
        return result;
    }

    /**
     * Returns the leading digits up to the first non-digit: "6200001234567890D2512..." gives
     * "6200001234567890". A track 2 of digits only, or a null one, gives null.
     */
    protected String getPanFromTrack2()
    {
        if (track2 != null)
        {
            for (int i = 0; i < track2.length(); i++)
            {
                if (track2.charAt(i) < '0' || track2.charAt(i) > '9')
                {
                    return track2.substring(0, i);
                }
            }
        }
        return null;
    }

    /**
     * Returns the four characters after the first non-digit: "...D2512101..." gives "2512". Fewer
     * than four characters after the separator throws StringIndexOutOfBoundsException.
     */
    protected String getExpiredDateFromTrack2()
    {
        if (track2 != null)
        {
            for (int i = 0; i < track2.length(); i++)
            {
                if (track2.charAt(i) < '0' || track2.charAt(i) > '9')
                {
                    return track2.substring(i + 1, i + 5);
                }
            }
        }
        return null;
    }

    protected boolean readExpiredDate()
    {
        BytesBuffer buffer = new BytesBuffer();
        boolean result = true;
        // Overwrites expiredDate with the kernel's value; on failure it returns false and keeps
        // the old value.
        if (emvLevel2.getAppData("", buffer) != 0)
        {
            Log.d(TAG, "---- read expired date error ----");
            return result = false;
        }
        expiredDate = buffer.toHexString();
        return result;
    }

    /**
     * @return 加载认证中心公钥
     */

    protected boolean loadCAPKey()
    {
        // A missing key index clears all kernel keys and returns false. Otherwise the key id is
        // the first five AID bytes plus the index, the kernel key list is always cleared, and a
        // key not found in the store still returns true, leaving offline authentication without a
        // key.
        boolean result = false;
        int keyIndex = getPublicKeyIndex();
        if (keyIndex == -1)
        {
            emvLevel2.delAllCAPKey();
            return result;
        }
        byte[] publicKeyId = PublicKeyParameterManager.makeParameterId(BytesUtil.subBytes(candidateAppInfo.getAID(),
                        0, 5), (byte) (keyIndex & 0xFF));
        icTransactionData.put("CAP_INDEX", String.valueOf(keyIndex));
        icTransactionData.put("" /* RID */, BytesUtil.bytes2HexString(BytesUtil
                .subBytes(candidateAppInfo.getAID(), 0, 5)));

        PublicKeyInfo info = PublicKeyParameterManager.getInstance().find(publicKeyId);
        emvLevel2.delAllCAPKey(); // 删除所有公钥列表
        if (info == null)
        {
            result = true;
        } else if (emvLevel2.setCAPKey(info) == 0)
        {
            result = true;
        }

        return result;
    }

    protected void readAppData(final NextOperation next)
    {
        final BytesBuffer appData = new BytesBuffer();
        int ret = emvLevel2.readAppData(appData);
        // A qPBOC purchase answered with 0x71 is handled as result 0x60 instead of an error.
        boolean isQPBOCAAC = getTransType() == Q_PURCHASE && ret == 0x71;
        if (isQPBOCAAC)
        {
            handleQPBOCResult(0x60);
        } else if (ret != 0)
        {
            Log.e("Transaciton", "readAppData Ret=" + ret);
            notifyError(65282);
        } else
        {
            byte[] raw = appData.getData();
            // Layout of the read data: length, PAN, length, sequence number, length, expiry. For
            // raw = 08 <8 bytes> 01 <1 byte> 03 <3 bytes>, the PAN length is at 0, the sequence
            // length at 9, the expiry length at 11, and 15 bytes are needed; each check below
            // guards the next index.
            if (raw == null || raw.length < 1 || raw.length < (raw[0] & 0xFF) + 2)
            {
                notifyError(65282);
                return;
            }
            int cardLen = raw[0] & 0xFF;
            int cardSnLen = raw[cardLen + 1] & 0xFF;
            if (raw.length < cardLen + 1 + cardSnLen + 2)
            {
                notifyError(65282);
                return;
            }
            int expiredDateLen = raw[cardLen + 1 + cardSnLen + 1] & 0xFF;
            if (raw.length < cardLen + 1 + 1 + cardSnLen + 1 + expiredDateLen)
            {
                notifyError(65282);
                return;
            }
            String cardNum;
            // A zero-length PAN becomes null here and is later taken from track 2.
            if (cardLen == 0)
                cardNum = null;
            else
                cardNum = appData.subBytes(1, cardLen).toHexString();
            if (cardNum != null && cardNum.endsWith(""))
                cardNum = cardNum.substring(0, cardNum.length() - 1);
            // The blacklist is only checked for EC transactions on this path.
            if (isECTransaction && CardBinManager.getInstance().hasCard(cardNum))
            {
                notifyError(65294); // 黑名单
            } else
            {
                final String cardSn = appData.subBytes(cardLen + 1 + 1, cardSnLen).toHexString();
                final String expiredDate = appData.subBytes(cardLen + 1 + 1 + cardSnLen
                        + 1, expiredDateLen).toHexString();
                icTransactionData.put("", cardNum);
                icTransactionData.put("EXPIRED_DATE", expiredDate);
                icTransactionData.put("CARD_SN", cardSn);
                // EC cards read their balance here except in loads, which read it during online
                // processing.
                if (isECCard && getTransCategory() != 2)
                {
                    if (!readECBalance())
                    {
                        notifyError(65282);
                        return;
                    }
                }
                if (!readTrack2())
                {
                    notifyError(65282);
                    return;
                }
                if (!readExpiredDate())
                {
                    notifyError(65282);
                    return;
                }
                // The PAN from the data read and the one from track 2 must agree; a missing data
                // PAN adopts the track 2 PAN, a mismatch stops with 65289.
                String trackPan = getPanFromTrack2();
                if (trackPan == null) // track2 error
                {
                    notifyError(65282);
                    return;
                } else
                {
                    if (cardNum == null)
                    {
                        cardNum = trackPan;
                    } else if (!trackPan.equals(cardNum))
                    {
                        notifyError(65289);
                        return;
                    }
                }

                icTransactionData.put("TRACK2", track2);
                pan = cardNum;


                final String cardNumFinal = cardNum;
                // qPBOC skips the card confirmation. Otherwise the handler confirms the card
                // details on the UI thread; confirming continues on the worker except for voids
                // and simple processes, which finish there.
                if (isUseQPBOC())
                {
                    next.run();
                } else
                {
                    final NextOperation operation = new NextOperation()
                    {
                        @Override
                        public void run()
                        {
                            handler.confirmCardInfo(cardNumFinal, cardSn, expiredDate,

                                    new CardInfoConfirmHandler()
                                    {
                                        @Override
                                        public void confirm()
                                        {
                                            if (getTransCategory() != 4 && getTransType() != SIMPLE_PROCESS)
                                                runOnWorkThread(next);
                                            else notifyFinish();
                                        }
                                    });
                        }
                    };
                    // A simple process that needs DDA runs offline authentication first, and only
                    // then posts the confirmation.
                    if (getTransType() == SIMPLE_PROCESS && needDDA)
                    {
                        offlineDataAuth(new NextOperation()
                        {
                            @Override
                            public void run()
                            {
                                runOnUi(operation);
                            }
                        });
                    } else
                        runOnUi(operation);
                }
            }
        }
    }

    protected void cardHolderValidate(final NextOperation next)
    {
        // Voids finish without verification; cash loads and their voids skip it entirely, and
        // EC_LOAD and EC_LOAD_U call the kernel but continue whatever it returns.
        if (getTransCategory() != 4)
        {
            if (getTransType() == EC_LOAD_CASH || getTransType() == EC_LOAD_CASH_VOID)
            {
                next.run();
                return;
            }
            emvLevel2.setKernelOption((byte) 0x02, (byte) 1);
            final BytesBuffer validData = new BytesBuffer();
            validData.setData(new byte[256]);

            final int ret = emvLevel2.cardHolderValidate((byte) 0, 0,
                    validData);
            if (getTransType() == EC_LOAD_U)
            {
                next.run();
            } else if (getTransType() == EC_LOAD)
            {
                next.run();
            } else
            {
                handleCardHolderValidateResult(ret, validData, next);
            }
        } else {
            notifyFinish();
        }
    }

    /**
     * Loops until the kernel returns 0: each user answer is posted back to the worker and fed to
     * cardHolderValidate together with the step code, and the new result re-enters this method. 1
     * asks for an online PIN, 2 for an offline PIN, 5 for certificate confirmation; any other code
     * ends with 65290.
     */
    protected void handleCardHolderValidateResult(final int ret1, final BytesBuffer validData, final NextOperation next)
    {
        switch (ret1)
        {
            case 0:
                next.run();
                break;
            case 1:
                runOnUi(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        handler.cardHolderValidateOnlinePin(new PinConfirmHandler()
                        {
                            @Override
                            public void confirm(byte[] pinBlock)
                            {
                                runOnWorkThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Outcome 1 tells the kernel the online PIN was entered;
                                        // cancelling passes 0 with a fresh 256-byte buffer for the
                                        // next step's data.
                                        handleCardHolderValidateResult(emvLevel2.cardHolderValidate(ret1, 1, null), validData, next);
                                    }
                                });
                            }

                            @Override
                            public void cancel()
                            {
                                runOnWorkThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        validData.setData(new byte[256]);
                                        handleCardHolderValidateResult(emvLevel2.cardHolderValidate(ret1, 0, validData), validData, next);
                                    }
                                });
                            }
                        });
                    }
                });
                break;
            case 2:
                runOnUi(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The first byte of the data returned by the previous kernel call is
                        // handed to the offline PIN prompt.
                        handler.cardHolderValidateOfflinePin(validData.getData()[0],
                                new PinConfirmHandler()
                                {
                                    @Override
                                    public void confirm(byte[] pinBlock)
                                    {
                                        runOnWorkThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                // The PIN block from the handler replaces the buffer
                                                // contents so the kernel receives it with outcome 1.
                                                validData.setData(pinBlock);
                                                handleCardHolderValidateResult(emvLevel2.cardHolderValidate(ret1, 1, validData), validData, next);
                                            }
                                        });
                                    }

                                    @Override
                                    public void cancel()
                                    {
                                        runOnWorkThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                validData.setData(new byte[256]);
                                                handleCardHolderValidateResult(emvLevel2.cardHolderValidate(ret1, 0, validData), validData, next);
                                            }
                                        });
                                    }
                                });
                    }
                });
                break;
            case 5:
                runOnUi(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        cardHolderValidateCert(validData, new CertInfoConfirmHandler()
                        {
                            @Override
                            public void confirm()
                            {
                                runOnWorkThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        handleCardHolderValidateResult(emvLevel2.cardHolderValidate(ret1, 1, null), validData, next);
                                    }
                                });
                            }

                            @Override
                            public void cancel()
                            {
                                runOnWorkThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        validData.setData(new byte[256]);
                                        handleCardHolderValidateResult(emvLevel2.cardHolderValidate(ret1, 0, validData), validData, next);
                                    }
                                });
                            }

                            @Override
                            public void notmatch()
                            {
                                runOnWorkThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        validData.setData(new byte[256]);
                                        // A certificate mismatch is passed to the kernel as
                                        // outcome 0x02, distinct from confirm (1) and cancel (0).
                                        handleCardHolderValidateResult(emvLevel2.cardHolderValidate(ret1, 0x02, validData), validData, next);
                                    }
                                });
                            }
                        });
                    }
                });
                break;
            default:
                Log.e("Transaciton", "CardHolderValidate Ret=" + ret1);
                notifyError(65290);
                break;
        }

    }

    // 终端风险管理
    protected void processRestrictAndTerminalRisk(final NextOperation next)
    {
        {
            // Only the return codes matter; the status and risk objects are filled by the kernel
            // but not read here.
            EMVL2.ProcessRestrict cRetStatus = new EMVL2.ProcessRestrict();
            if (emvLevel2.processRestrict(cRetStatus) != 0)
            {
                notifyError(65282);
                return;
            }
        }
        {
            EMVL2.RiskResult result = new EMVL2.RiskResult();
            if (emvLevel2.terminalRiskManage(false, 0, result) != 0)
            {
                notifyError(65282);
                return;
            }
        }
        next.run();
    }

    protected void actionAnalysis(final NextOperation next)
    {
        // Only purchases (category 1) may be decided offline; every other category forces online,
        // and a forced-online flag 3 is treated as 2.
        final int forceOnline = getTransCategory() == 1 ? 0 : 1;
        TransData transData = new TransData();
        int actionFlag = emvLevel2.actionAnalysis(forceOnline, transData);
        if (actionFlag == 0x46)
        {
            notifyError(65282);
            return;
        }
        if (forceOnline == 1 && actionFlag == 3)
        {
            actionFlag = 2;
        }

        // A pure EC purchase cannot go online, so any flag other than 0 stops: 65292 when the
        // amount exceeds ecBalance, 65291 otherwise.
        if (isPurelyECPurchase() && actionFlag != 0)
        {
            if (getTransAmount() > ecBalance)
            {
                notifyError(65292);
            } else
            {
                notifyError(65291);
            }
            return;
        }

        // Outside loads, flag 0x21 stops with 65292 and flag 0x22 is handled like 2.
        if (getTransCategory() != 2)
        {
            if (actionFlag == 0x21)
            {
                notifyError(65292);
                return;
            }
            if (actionFlag == 0x22)
                actionFlag = 2;
        }
        emvLevel2.getTransactionData(transData);
        saveTransactionData(transData);

        {
            BytesBuffer buffer = new BytesBuffer();
            // If the kernel lacks this data on a pure EC purchase, the same balance comparison
            // picks 65292 or 65291.
            if (emvLevel2.getAppData("", buffer) == 0)
            {
                icTransactionData.put("", buffer.toHexString());
            } else if (isPurelyECPurchase())
            {
                Log.w(TAG, "---------- ec transaction 9f74 not found -----------");
                if (getTransAmount() > ecBalance)
                {
                    notifyError(65292);
                } else
                {
                    notifyError(65291);
                }
                return;
            }

            readCardProduct();
            readIssAppData();

            // Flag 0 reports result 0; flag 1 reports 1; flag 2 builds the ARQC TLV and reports 2
            // with it, or 65282 when it cannot be built; flags 3 and 4 first run onlineDataProcess
            // with code 4 and no host response, then report 1.
            switch (actionFlag)
            {
                case 0:
                    notifyAAResult(0);
                    return;

                case 1:
                    break;

                case 2:
                {
                    String tlv = getARQCTLV();
                    if (tlv == null)
                    {
                        notifyError(65282);
                    } else
                    {
                        notifyAAResult(2, getARQCTLV());
                    }
                    return;
                }

                case 3:
                case 4:
                    onlineDataProcess((byte) 4, (byte) 0, "", new StringBuilder());
                    break;

                default:
                    notifyError(65282);
                    return;
            }
            notifyAAResult(1);
        }
    }

    @Override
    public String getARQCTLV()
    {
        String arqcTLV = null;
        final BytesBuffer emvTlv = new BytesBuffer();
        StringBuilder arqcData = new StringBuilder();
        int ret;
        // Each kernel output loses its first byte (two hex characters) before being appended; a
        // failing kernel call returns null at once. When the list contains one particular tag, the
        // device serial TLV from get9F1E is appended too.
        if (!tagOList.isEmpty())
        {
            ret = emvLevel2.getVISAEMVTag(tagOList, 0x02, emvTlv);
            if (ret != 0)
            {
                Log.w(TAG, "" + ret);
                return arqcTLV;
            }
            arqcData.append(emvTlv.toHexString().substring(2));
            if (tagOList.contains(""))
                arqcData.append(get9F1E().toString());
        }
        if (!tagMList.isEmpty())
        {
            ret = emvLevel2.getVISAEMVTag(tagMList, 0x01, emvTlv);
            if (ret != 0)
            {
                Log.w(TAG, "" + ret);
                return arqcTLV;
            }
            arqcData.append(emvTlv.toHexString().substring(2));
            if (tagMList.contains(""))
                arqcData.append(get9F1E().toString());
        }
        // The hook runs before parsing, so extra data from a subclass is part of the string parsed
        // below.
        onARQCTLVGenerated(arqcData); // 生成后，添加额外数据
        arqcTLV = arqcData.toString();
        // The value of one tag from the finished string is kept in arqc for getResultTLV.
        if (arqcTLV != null && !arqcTLV.isEmpty())
            arqc = TLVDataList.fromBinary(arqcTLV).getTLV("").getBytesValue();
        return arqcTLV;
    }

    /**
     * Subclass hook for data added after the kernel tags; this version appends a fixed string.
     */
    protected void onARQCTLVGenerated(StringBuilder arqcTLVBuffer)
    {
        arqcTLVBuffer.append("");
    }

    /**
     * The kernel log is written on the UI thread just before the handler hears the result, after
     * abort has stopped the worker.
     */
    protected void notifyAAResult(final int result)
    {
        abort();
        runOnUi(new Runnable()
        {
            @Override
            public void run()
            {
                outputKernLog();
                handler.onActionAnalysisResult(result, null);
            }
        });
    }

    protected void notifyAAResult(final int result, final String data)
    {
        abort();
        runOnUi(new Runnable()
        {
            @Override
            public void run()
            {
                outputKernLog();
                handler.onActionAnalysisResult(result, data);
            }
        });
    }

    /**
     * Reports success with result 0 and no description; unlike the error and analysis reports it
     * writes no kernel log.
     */
    protected void notifyFinish()
    {
        abort();
        runOnUi(new Runnable()
        {
            @Override
            public void run()
            {
                handler.onPBOCTransactionFinish(0, null);
            }
        });
    }

    /**
     * Hook with the final transaction data from actionAnalysis; this class stores nothing.
     */
    protected void saveTransactionData(TransData transData)
    {// 默认不保存，子类可覆盖
    }

    protected boolean readCardProduct()
    {
        boolean result = false;
        BytesBuffer data = new BytesBuffer();
        if (emvLevel2.getAppData("", data) == 0)
        {
            icTransactionData.put("CARD_PRODUCT", data.toHexString());
            result = true;
        }
        return result;
    }

    protected boolean readIssAppData()
    {
        BytesBuffer data = new BytesBuffer();
        boolean result = false;
        if (emvLevel2.getAppData("", data) == 0)
        {
            String issAppData = data.toHexString();
            icTransactionData.put("ISS_APP_DATA", issAppData);
            // Characters 20 to 29 of the hex text, bytes 10 to 14, replace BALANCE when the data
            // holds at least 30 hex characters.
            if (issAppData.length() >= 30)
                icTransactionData.put("BALANCE", "" + issAppData.substring(20, 30));
            result = true;
        }
        return result;
    }

    protected List<CandidateAppInfo> filterEPAppInfo(List<CandidateAppInfo> candAppList)
    { // 过滤掉EP应用
        // Builds a new list in the original order; the input list is left unchanged.
        List<CandidateAppInfo> result = new ArrayList<CandidateAppInfo>();
        for (CandidateAppInfo info : candAppList)
        {
            // EP_AID is zero-padded to 16 bytes; the card's AID comes at its own length.
            if (!Arrays.equals(Arrays.copyOf(info.getAID(), EP_AID.length), EP_AID))
            {
                result.add(info);
            }
        }
        return result;
    }

    protected int indexOfCandidateAppList(CandidateAppInfo info, List<CandidateAppInfo> candAppList)
    {
        // One-based position; an application not in the list gives 0.
        return candAppList.indexOf(info) + 1;
    }

    protected String getDescription(int result)
    {
        // Codes without a case get a null description.
        String description = null;
        switch (result)
        {
            case 65282:
                description = "";
                break;
            case 65283:
                description = "";
                break;
            case 65284:
                description = "";
                break;
            case 65285:
                description = "非电子现金卡";
                break;
            case 65286:
                description = "该交易不支持纯电子现金卡\n请使用其他界面";
                break;
            case 65287:
                description = "该卡为纯电子现金卡\n交易金额大于等于\n电子现金交易限额";
                break;
            case 65289:
                description = "卡内账号不一致";
                break;
            case 65290:
                description = "持卡人验证失败";
                break;
            case 65291:
                description = "纯电子现金卡";
                break;
            case 65292:
                description = "";
                break;
            case 65293:
                description = "超过非接交易限额";
                break;
            case 65295:
                description = "";
                break;
        }
        return description;
    }

    protected void notifyError(final int result)
    {
        abort();
        // Clearing the flag lets startQPBOCSaleInBackground(int) schedule another run after any
        // error report.
        isQPBOCStarted = false;
        runOnUi(new Runnable()
        {
            @Override
            public void run()
            {
                outputKernLog();
                handler.onPBOCTransactionFinish(result, getDescription(result));
            }
        });

    }

    /**
     * Used when the caller has its own text or, as with 64257, a TLV string to pass through the
     * description parameter.
     */
    protected void notifyError(final int result, final String description)
    {
        abort();
        isQPBOCStarted = false;
        runOnUi(new Runnable()
        {
            @Override
            public void run()
            {
                outputKernLog();
                handler.onPBOCTransactionFinish(result, description);
            }
        });
    }

    public void outputKernLog()
    {
        String log = emvLevel2.getKernelLog();
        Log.i("L2 kern log", "" + log);
    }

    @Override
    public int onlineDataProcess(byte arc, byte reason, String respTLV,
                                 StringBuilder remainOnlineDataTLV)
    {
        int ret;
        final TransData transData = new TransData();

        StringBuilder onlineRespData = new StringBuilder();

        // For accepted loads exactly one of two script tags must be present: both give 64773 and
        // neither gives 64772, with a message written into remainOnlineDataTLV and no kernel call.
        if (arc == 0 && getTransCategory() == 2)
        { // 电子现金充值场景，检查脚本执行情况
            new BytesBuffer();
            TLVDataList tlvDataList = TLVDataList.fromBinary(respTLV);
            boolean has71 = tlvDataList.contains("");
            boolean has72 = tlvDataList.contains("");
            if (has71 && has72)
            {
                Log.w(TAG, "下送多个脚本");
                remainOnlineDataTLV.append("下送多个脚本");
                return 64773;
            }
            if (!has71 && !has72)
            {
                Log.w(TAG, "");
                remainOnlineDataTLV.append("");
                return 64772;
            }
        }

        // The kernel input is the response code and reason, each formatted into the hex string,
        // followed by the host TLV.
        onlineRespData.append(String.format("", arc));
        onlineRespData.append(String.format("", reason));
        onlineRespData.append(respTLV);
        // The value of one tag from the response is kept for getResultTLV, which uses it in place
        // of the AC when the TVR shows an ARPC error.
        if (respTLV != null && !respTLV.isEmpty())
        {
            TLVData t91 = TLVDataList.fromBinary(respTLV).getTLV("");
            if (t91 != null && t91.isValid())
                arpcErrTAG91 = t91.getValue();
        }
        ret = emvLevel2.onlineDataProcess(BytesUtil.hexString2Bytes(onlineRespData.toString()),
                transData);
        Log.i(TAG, "onlineDataProcess Ret = " + ret);
        switch (ret)
        {
            case 0:
            case 1:
                boolean hasScriptResult = false;
                // When the response code is 0, the TSI bit 0x04 shows whether scripts ran: unset
                // on a load gives 64769, set records the script result and marks hasScriptResult.
                if (arc == 0)
                {
                    if ((transData.getTSI()[0] & 0x04) != 0x04)
                    {
                        if (getTransCategory() == 2)
                        {
                            outputKernLog();
                            ret = 64769;
                            break;
                        }
                    } else
                    {
                        hasScriptResult = true;
                    }
                    if (getTransCategory() == 2)
                    {
                        readECBalance();
                    }
                    this.hasScriptResult = hasScriptResult;
                    if (hasScriptResult)
                    {
                        scriptResult = TLVData.fromData("",
                                transData.getIssSrptRslt()).toString();
                    }
                    // TVR byte 4 bits 0x10 or 0x20 mark a script error; for loads this ends with
                    // 64770, and those early breaks skip appending the result TLV.
                    if ((transData.getTVR()[4] & 0x10) == 0x10
                            || (transData.getTVR()[4] & 0x20) == 0x20)
                    {
                        isScriptError = true;
                        if (getTransCategory() == 2)
                        {

                            outputKernLog();
                            ret = 64770;
                            break;
                        }
                    }
                }
                // With kernel result 0 a non-empty ARC keeps 0, while an empty ARC on a purchase
                // gives 64771; kernel result 1 is returned unchanged.
                if (ret == 0)
                {
                    if (!Arrays.equals(transData.getARC(), new byte[]{}))
                    {
                        outputKernLog();
                        ret = 0;
                    } else if (getTransCategory() == 1)
                    {
                        outputKernLog();
                        ret = 64771;
                    }
                }
                Log.i("Transaciton", "onlineDataProcess num = " + transData.getNumIssSrptRslt());
                remainOnlineDataTLV.append(getResultTLV());
                outputKernLog();
                break;
            // 0x8F is returned as its decimal value 143; every other kernel result becomes 65282.
            case 0x8F:
                outputKernLog();
                Log.w(TAG, "onlineDataProcess Ret = " + ret);
                ret = 143;
                break;
            default:
                outputKernLog();
                Log.w(TAG, "onlineDataProcess Ret = " + ret);
                ret = 65282;
                break;
        }
        return ret;
    }
    /**
     * Holds the hex value saved from the host response; getResultTLV uses its first 16 hex
     * characters, 8 bytes.
     */
    private String arpcErrTAG91;
    @Override
    public String getResultTLV()
    {
        TransData transData = new TransData();
        if (emvLevel2.getTransactionData(transData) != 0)
        {
            return null;
        } else
        {
            return getResultTLV(transData);
        }
    }
    /**
     * Set by getARQCTLV and added to the result TLV when not null.
     */
    private byte[] arqc;

    /**
     * Builds the result TLV from kernel data plus stored DATE, procCode, amounts, pan and CARD_SN,
     * so it needs a completed selection and card read.
     */
    protected String getResultTLV(TransData transData)
    {
        TLVDataList tlvList;
        // TVR byte 4 bit 0x40 marks an ARPC error: the saved 8 bytes replace the AC, and the AC is
        // added later together with a 0x01 flag.
        boolean isArpcErr = (transData.getTVR()[4] & 0x40) == 0x40;
        tlvList = new TLVDataList();
        if (transData.getNumIssSrptRslt() >= 1)
            tlvList.addTLV(TLVData.fromData("", transData.getIssSrptRslt()));
        if (isArpcErr)
            tlvList.addTLV(TLVData.fromData("", BytesUtil.hexString2Bytes(arpcErrTAG91.substring(0, 16))));
        else
            tlvList.addTLV(TLVData.fromData("", transData.getAC()));
        if (isUseQPBOC() && transData.getIssAppDt() != null)
        {
            byte cidFromIssAppDt = transData.getIssAppDt()[4];
            byte[] cid = new byte[1];
            // qPBOC derives the CID from bits 4 and 5 of issuer application data byte 4: 0 and 3
            // give 00, 1 gives 40, 2 gives 80. For byte 0x20, (0x20 >> 4) & 3 is 2, so 0x80.
            switch (((cidFromIssAppDt >> 4) & 0x03))
            {
                case 0:
                    cid[0] = 0;
                    break;
                case 1:
                    cid[0] = 1 << 6;
                    break;
                case 2:
                    cid[0] = (byte) (1 << 7);
                    break;
                case 3:
                    cid[0] = 0;
                    break;
            }
            tlvList.addTLV(TLVData.fromData("", cid)); // CID
        } else if (transData.getCIDFlag() != 0)
            tlvList.addTLV(TLVData.fromData("", new byte[]{transData.getCID()})); // CID
        tlvList.addTLV(TLVData.fromData("", transData.getIssAppDt())); // 发卡行应用数据
        tlvList.addTLV(TLVData.fromData("", transData.getUnpreNumber())); // 不可预知数
        tlvList.addTLV(TLVData.fromData("", transData.getATC())); // 应用交易计数
        // qPBOC always reports five zero TVR bytes instead of the kernel's TVR.
        if (isUseQPBOC())
            tlvList.addTLV(TLVData.fromData("", new byte[5])); // TVR
        else
            tlvList.addTLV(TLVData.fromData("", transData.getTVR()));
        if (isArpcErr)
        {
            tlvList.addTLV(TLVData.fromData("", transData.getAC())); // AC
            tlvList.addTLV(TLVData.fromData("", new byte[]{0x01}));
        }
        tlvList.addTLV(TLVData.fromData("", BytesUtil.hexString2Bytes(icTransactionData// 交易日期
                .get("DATE"))));
        tlvList.addTLV(TLVData.fromData("", BytesUtil.hexString2Bytes(getProcCode())));
        tlvList.addTLV(TLVData.fromData("", BytesUtil// 授权金额
                .hexString2Bytes(String.format("", getTransAmount()))));
        tlvList.addTLV(TLVData.fromData("", BytesUtil
                .hexString2Bytes("")));
        tlvList.addTLV(TLVData.fromData("", transData.getAIP()));
        tlvList.addTLV(TLVData.fromData("", BytesUtil// 卡号
                .hexString2Bytes(pan.length() % 2 == 0 ? pan : pan + "")));
        tlvList.addTLV(TLVData.fromData("", BytesUtil
                .hexString2Bytes("")));
        tlvList.addTLV(TLVData.fromData("", transData.getCVMR()));// CVMR
        tlvList.addTLV(TLVData.fromData("", BytesUtil// 其他金额
                .hexString2Bytes(String.format("", getOtherAmount()))));
        tlvList.addTLV(TLVData.fromData("", BytesUtil// 卡序列号
                .hexString2Bytes(icTransactionData.get("CARD_SN"))));
        tlvList.addTLV(TLVData.fromData("", transData.getTSI()));
        tlvList.addTLV(TLVData.fromData("", candidateAppInfo.getAppLabel()));
        tlvList.addTLV(TLVData.fromData("", candidateAppInfo.getAID()));
        tlvList.addTLV(TLVData.fromData("", candidateAppInfo.getAPN()));
        tlvList.addTLV(TLVData.fromData("", currentTmCap));
        tlvList.addTLV(TLVData.fromData("", new byte[]{EmvConfig.getTerminalConfig().getTmType()}));
        // 终端机器码
        tlvList.addTLV(get9F1E());
        tlvList.addTLV(TLVData.fromData("", aidParam.getAppVerNo()));
        // On qPBOC an ARC of two zero bytes is sent with an empty value.
        if (isUseQPBOC() && Arrays.equals(transData.getARC(), new byte[2]))
        {
            tlvList.addTLV(TLVData.fromData("", new byte[]{}));
        } else
        {
            tlvList.addTLV(TLVData.fromData("", transData.getARC()));
        }
        // The same buffer is reused; each read that succeeds overwrites it, and the last one also
        // updates BALANCE.
        BytesBuffer buffer = new BytesBuffer();
        if (emvLevel2.getAppData("", buffer) == 0 && isECTransaction())
        {
            tlvList.addTLV(TLVData.fromData("", buffer.getData()));
        }
        if (emvLevel2.getAppData("", buffer) == 0)
        {
            tlvList.addTLV(TLVData.fromData("", buffer.getData()));
        }
        if (arqc != null)
            tlvList.addTLV(TLVData.fromData("", arqc));
        if (emvLevel2.getAppData("", buffer) == 0)
        {
            icTransactionData.put("BALANCE", buffer.toHexString());
        }
        return tlvList.toString();
    }

    /*** get and set **/

    /**
     * @return the transCategory
     */

    @Override
    public int getTransCategory()
    {
        return transCategory;
    }

    /**
     * @return true if support electronic cash functionality; false otherwise.
     */
    public boolean isSupportEC()
    {
        return isSupportEC;
    }

    /**
     * @param isSupportEC if support electronic cash functionality
     */
    @Override
    public void setSupportEC(boolean isSupportEC)
    {
        this.isSupportEC = isSupportEC;
    }

    @Override
    public int getCardType()
    {
        return cardType;
    }

    public void setCardType(int cardType)
    {
        this.cardType = cardType;
    }

    /**
     * @return the otherAmount
     */
    public int getOtherAmount()
    {
        return otherAmount;
    }

    /**
     * @param otherAmount the otherAmount to set
     */
    public void setOtherAmount(int otherAmount)
    {
        this.otherAmount = otherAmount;
    }

    @Override
    public String getTransData(String tag)
    {
        // Returns null for keys never stored.
        return icTransactionData.get(tag);
    }

    /**
     * @return the IsUseQPBOC
     */
    @Override
    public boolean isUseQPBOC()
    {
        return isUseQPBOC;
    }

    /**
     * @param isUseQPBOC the IsUseQPBOC to set
     */
    @Override
    public void setUseQPBOC(boolean isUseQPBOC)
    {
        this.isUseQPBOC = isUseQPBOC;
    }

    /**
     * @return the procCode
     */
    public String getProcCode()
    {
        return procCode;
    }

    /**
     * @param procCode the procCode to set
     */

    @Override
    public void setProcCode(String procCode)
    {
        this.procCode = procCode;
    }

    @Override
    public RFCpuCardDriver getCardDriver()
    {
        return cardDriver;
    }

    @Override
    public PausableHandler getUIHandler()
    {
        return uiHandler;
    }

    /*** get and set end **/

    class ICTransactionData extends HashMap<String, String>
    {
        /**
         * HashMap is Serializable, so the subclass declares its own serialVersionUID.
         */
        private static final long serialVersionUID = 6175819656193234998L;
    }

    /**
     * Marker type for the continuation passed between steps; each step runs it only on success.
     */
    protected interface NextOperation extends Runnable
    {

    }

    public AppInitData getAppInitData()
    {
        return appInitData;
    }

    @Override
    public String getReversalTLV()
    {
        // Reads the tags from getReversalTLVTags through getAppTLVList.
        return getAppTLVList(getReversalTLVTags());
    }

    @Override
    public String getUploadScriptTLV()
    {
        return getAppTLVList(getUploadScriptTLVTags());
    }

    /**
     * @param tags
     * @return EMV TLV
     * <p>
     * 获取交易数据，用于联机冲正
     */

    @Override
    public String getAppTLVList(String[] tags)
    {
        // Tags the kernel returns with data are added; empty values are skipped. When the kernel
        // fails for one particular tag the device serial TLV is used instead. An empty list gives
        // null, even when a script result exists.
        String tlvString = null;
        BytesBuffer buffer = new BytesBuffer();
        TLVDataList list = new TLVDataList();
        for (String tag : tags)
        {
            if (emvLevel2.getAppData(tag, buffer) == 0)
            {
                if (buffer.getData().length > 0)
                    list.addTLV(TLVData.fromData(tag, buffer.getData()));
            } else if (tag.equals(""))
            {
                list.addTLV(get9F1E());
            }
        }
        // The stored script result is appended only when the list lacks its tag, so it never
        // appears twice.
        if (!list.contains("") && scriptResult != null)
        {
            if (list.size() != 0)
                tlvString = list.toString() + scriptResult;
        } else
        {
            if (list.size() != 0)
                tlvString = list.toString();
        }
        return tlvString;
    }

    /**
     * The device serial number goes through FieldTypeUtil.addPadding with '0' and width 8 before
     * being wrapped in a TLV.
     */
    private TLVData get9F1E()
    {
        StringBuffer sn = new StringBuffer();
        emvLevel2.getEMVDeviceSn(sn);
        return TLVData.fromData("",
                FieldTypeUtil.addPadding(sn.toString(), true, '0', 8).getBytes());
    }

    /**
     * @return 获取组装联机冲正报文的基本域
     */
    protected String[] getReversalTLVTags()
    {
        // Five tags read for a reversal; a subclass may override the set.
        return new String[]{"", "", "", "",
                "",};
    }

    /**
     * @return 获取组装IC卡脚本上送报文的基本域
     */
    protected String[] getUploadScriptTLVTags()
    {
        // Eleven tags read for a script upload; a subclass may override the set.
        return new String[]{"", "", "", "", "", "", "", "", "", "", "",};
    }

    @Override
    public String getCardOrg()
    {
        String cardOrg;
        {
            // Null until an application is chosen; otherwise the first five AID bytes, as hex,
            // select one of fixed names.
            if (aidParam == null)
            {
                cardOrg = null;
            } else
            {
                byte[] rid = BytesUtil.subBytes(candidateAppInfo.getAID(), 0, 5);
                String ridHex = BytesUtil.bytes2HexString(rid);
                cardOrg = ridHex.equals("") ? ""
                        : ridHex.equals("") ? ""
                        : ridHex.equals("") ? ""
                        : ridHex.equals("") ? ""
                        : ridHex.equals("") ? ""
                        : ridHex.equals("") ? ""
                        : ridHex.equals("") ? "" : "";
            }
        }
        return cardOrg;
    }

    public String getMerchantName()
    {
        return merchantName;
    }

    /**
     * @param merchantName 接触,非接触需要
     */
    @Override
    public void setMerchantName(String merchantName)
    {
        this.merchantName = merchantName;
    }

    public String getMerchantId()
    {
        return merchantId;
    }

    /**
     * @param merchantId 接触,非接触需要
     */
    @Override
    public void setMerchantId(String merchantId)
    {
        this.merchantId = merchantId;
    }

    public String getTerminalId()
    {
        return terminalId;
    }

    /**
     * @param terminalId 接触,非接触需要
     */
    @Override
    public void setTerminalId(String terminalId)
    {
        this.terminalId = terminalId;
    }

    public boolean isSupportPBOCFirst()
    {
        return isSupportPBOCFirst;
    }

    @Override
    public void setSupportPBOCFirst(boolean isSupportPBOCFirst)
    {
        this.isSupportPBOCFirst = isSupportPBOCFirst;
    }

    public boolean isNeedDDA()
    {
        return needDDA;
    }

    public void setNeedDDA(boolean needDDA)
    {
        this.needDDA = needDDA;
    }

    /**
     * Ignored; isScriptError still reports what onlineDataProcess found.
     */
    @Override
    public void setSkipSriptErrorCheck(boolean isSkipSriptErrorCheck)
    {
        // 不执行任何操作
    }

    @Override
    public boolean isScriptError()
    {
        return isScriptError;
    }

    /**
     * Default step chain run on the worker. Each step reports through a notify method and stops
     * when it fails, so the empty last step only runs after actionAnalysis, which has already
     * reported its result.
     */
    private Runnable transTemplate = new Runnable()
    {
        @Override
        public void run()
        {
            initTransaction();
            startAppSelection(new NextOperation()
            {
                @Override
                public void run()
                {
                    requireAmount(new NextOperation()
                    {
                        @Override
                        public void run()
                        {
                            startApplication(null, new NextOperation()
                            {
                                @Override
                                public void run()
                                {
                                    readAppData(new NextOperation()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            offlineDataAuth(new NextOperation()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    processRestrictAndTerminalRisk(new NextOperation()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            cardHolderValidate(new NextOperation()
                                                            {
                                                                @Override
                                                                public void run()
                                                                {
                                                                    actionAnalysis(new NextOperation()
                                                                    {
                                                                        @Override
                                                                        public void run()
                                                                        {
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                        }

                                                    });

                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            });
        }
    };

    protected void offlineDataAuth(final NextOperation next)
    {
        // The key is loaded first, and its result is ignored: offline authentication runs even
        // when no key could be set.
        loadCAPKey();
        int ret = emvLevel2.offlineDataAuth();

        // 0x4e always gives 65283; a contact simple process also fails with 65283 on any nonzero
        // result.
        if (ret == 0x4e)
        {
            notifyError(65283);
        } else if (getTransType() == SIMPLE_PROCESS && !isUseQPBOC())
        {
            if (ret != 0)
                notifyError(65283);
            else next.run();
        } else if (!handleQPBOCResult(ret))
        {
            // Elsewhere qPBOC result codes are reported by handleQPBOCResult; any code it does not
            // handle, including other nonzero ones, continues to the next step.
            next.run();
        }
    }

    /**
     * Turns on the balance-limit check that startApplication runs for EC loads.
     */
    @Override
    public void setCheckBalanceLimitEnabled(boolean enabled)
    {
        checkBalanceLimitEnabled = enabled;
    }
}
