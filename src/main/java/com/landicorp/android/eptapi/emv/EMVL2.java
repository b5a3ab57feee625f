/*
 * Exposes an EMV level-2 kernel, reached through MasterController, as blocking Java calls. Each
 * public method builds a one-off EmvRequestExecuter: makeRequestData writes a request type and the
 * arguments into a Parcel, the request goes out under one shared request code, and
 * handleResponseData copies the reply into holders the caller supplied, while the reply's first
 * int comes back as the method's status. Parameter calls such as terminal data, AIDs and CA keys
 * leave their state on the remote side, and the step-by-step transaction calls each run one stage
 * per request. The contactless QPBOC path works differently: startQPBOC installs a
 * QPBOCProcessListener and returns at once, and that listener later turns one error or result
 * event into a callback, removing itself first. RiskResult and ProcessRestrict read a single
 * result byte bit by bit.
 */
package com.landicorp.android.eptapi.emv;

import android.os.Parcel;

import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.device.factory.CardDriverFactory;
import com.landicorp.android.eptapi.emv.data.AIDInfo;
import com.landicorp.android.eptapi.emv.data.AppInitData;
import com.landicorp.android.eptapi.emv.data.CandidateAppInfo;
import com.landicorp.android.eptapi.emv.data.CardLogInfo;
import com.landicorp.android.eptapi.emv.data.CardTypeInfo;
import com.landicorp.android.eptapi.emv.data.CertificateInfo;
import com.landicorp.android.eptapi.emv.data.PublicKeyInfo;
import com.landicorp.android.eptapi.emv.data.StartAppData;
import com.landicorp.android.eptapi.emv.data.TerminalConfiguration;
import com.landicorp.android.eptapi.emv.data.TerminalFixData;
import com.landicorp.android.eptapi.emv.data.TransData;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BinaryData;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.CStruct;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 为EMV的二级功能提供访问接口。
 * <p>
 * 二级接口包括：
 * <ol>
 * <li>参数管理（{@link #initTerminalFixData(TerminalFixData)} ，
 * {@link #setMCKConfig(TerminalConfiguration)}，
 * {@link #setCAPKey(PublicKeyInfo)}，
 * {@link #setTermAIDList(List)}等），</li>
 * <li>中断式交易流程（{@link #initApplicationInfo(AppInitData)}，
 * {@link #startAppSelection(CardTypeInfo, int, List)}，
 * {@link #startApplication(int, StartAppData, List)}，
 * {@link #readAppData(BytesBuffer)}，
 * {@link #offlineDataAuth()}，{@link #terminalRiskManage(boolean, int, RiskResult)}，
 * {@link #processRestrict(ProcessRestrict)}，
 * {@link #actionAnalysis(int, TransData)}，{@link #onlineDataProcess(byte[], TransData)}等），</li>
 * <li>EMV数据获取（{@link #getData(String, BytesBuffer)} ，
 * {@link #getAppData(String, BytesBuffer)}，{@link #getVISAEMVTag(List, int, BytesBuffer)}，
 * {@link #getRandNum(IntegerBuffer)}，{@link #getECBalance(BytesBuffer)}，
 * {@link #getRecordData(int, int, BytesBuffer)} 等），</li>
 * <li>电子现金（{@link #getECBalance(BytesBuffer)}）， </li>
 * <li>卡片日志读取（{@link #startCardLogAppSelection(CardTypeInfo, int, List)} ，
 * {@link #getCardLogFormat(BytesBuffer)}，{@link #getRecordData(int, int, BytesBuffer)}等），
 * </li>
 * <li>QPBOC快速业务（{@link #startQPBOC(QPBOCData, QPBOCProcessListener)}等）。</li>
 * </ol>
 */
public class EMVL2 {
    /**
     * Every MasterController.request call made by execute uses this request code, so all
     * operations here share one channel and are told apart only by the request type int written
     * first into the parcel.
     */
    private static final int REQUEST_CODE = 0x00FF0002;

    public static final int MAX_PKFILE_NUM = 18;

    /** 公钥模数最大长度。 */
    public static final int MAX_MODULUS_LEN = 248;

    public static final int MAX_CERT_FILE = 100;

    /** 发卡行脚本结果最大数量。 */
    public static final int ISS_SCRPT_RSLT_MAX = 60;

    /** AID列表最大数量。 */
    public static final int AID_LIST_MAX_NUM = 128;

    /** 候选列表最大数量。 */
    public static final int CAND_LIST_MAX_NUM = 16;

    public static final int CVM_ONLINE_PIN = 0X01;
    public static final int CVM_OFFLINE_PIN = 0X02;
    public static final int CVM_PBOC_CERT = 0X05;

    /** 中断式交易，产生TC */
    public static final int AARESULT_TC = 0x00;
    /** 中断式交易，产生AAC */
    public static final int AARESULT_AAC = 0x01;
    /**
     * These are offsets from AARESULT_AAC (1), so AARESULT_ARQC is 2, AARESULT_AAR is 3 and
     * AARESULT_ARQC_TO_AAC is 4; changing AARESULT_AAC shifts all of them together.
     */
    public static final int AARESULT_AAR = AARESULT_AAC + 2;
    public static final int AARESULT_ARQC = AARESULT_AAC + 1;
    public static final int AARESULT_ARQC_TO_AAC = AARESULT_AAC + 3;
    /**
     * 1 + 0x20 gives 0x21 (33), and the next line gives 0x22 (34).
     */
    public static final int AARESULT_AAC_FILL = AARESULT_AAC + 0x20;
    public static final int AARESULT_ARQC_FILL = AARESULT_AAC + 0x21;
    /**
     * 1 + 0x52 gives 0x53 (83); the two lines below give 0x54 (84) and 0x55 (85).
     */
    public static final int AARESULT_PIN_TRYAGAIN = AARESULT_AAC + 0x52;
    public static final int AARESULT_PIN_CHALLENGEERR = AARESULT_AAC + 0x53;
    public static final int AARESULT_PIN_VERIFYERR = AARESULT_AAC + 0x54;

    /** 成功。 */
    public static final int ERROR_NONE = 0;
    /** 参数错误。 */
    public static final int ERROR_PARAM = 139;
    /** 失败。 */
    public static final int ERROR_FAILED = 143;

    public static final int ERROR_NOVALUE = 52;

    /** 没有AID列表. */
    public static final int ERROR_NOLIST = 64; 

    /** 数据缺失。*/
    public static final int ERROR_DATA_MISSING = 74;

    public static final int ERROR_PADDING = 71;

    /** TLV格式错误。*/
    public static final int ERROR_TLV_FMT = 72;

    /**
     * This block mixes hex and decimal notation, so compare returned codes by value: 0x33 is 51,
     * one below ERROR_NOVALUE (52).
     */
    public static final int ERROR_NUM_EXCEED = 0x33;
    
    /**
     * 0x30 is 48, which differs from ERROR_TAG (0x32, 50) and ERROR_NUM_EXCEED (0x33, 51).
     */
    public static final int ERROR_FCI_FMT = 0x30;

    public static final int ERROR_TAG = 0x32;
   
    public static final int ERROR_NOSUCHDATA = 53;
    
    /**
     * 0x36 is 54, right after ERROR_NOSUCHDATA (53).
     */
    public static final int ERROR_TAGLEN = 0x36;

    public static final int ERROR_SW6985 = 70;

    /**
     * 0x42 is 66, one below ERROR_CARD_BLOCKED (67).
     */
    public static final int ERROR_PART_SLT_FLG = 0x42;

    /**
     * 0x45 is 69, and ERROR_APP_BLOCKED just below is 0x44 (68); both sit under ERROR_SW6985 (70).
     */
    public static final int ERROR_READ_AD = 0x45;

    public static final int ERROR_APP_BLOCKED = 0x44;  
    
    /**
     * 0x71 is 113, and ERROR_MUST_USE_AIDLST below is 0x74 (116).
     */
    public static final int ERROR_READ_LAST = 0x71;

    public static final int ERROR_MUST_USE_AIDLST = 0x74;

    
    //脱机认证
    public static final int ERROR_GPO_SW = 0x49;
    /**
     * The hex codes from 0x4B to 0x4F are 75 to 79, so ERROR_SDD_REC (80) continues the same run;
     * ERROR_GPO_SW above is 0x49 (73).
     */
    public static final int ERROR_GET_CAPK = 0x4B;
    public static final int ERROR_ISSPK_REC = 0x4C;
    public static final int ERROR_ICCPK_SSD_REC = 0x4D;
    public static final int ERROR_INTERAUTH = 0x4E;
    public static final int ERROR_GET_SDD = 0x4F;
    public static final int ERROR_SDD_REC = 80;

    /**
     * Has the same value as ERROR_SWDIFF, so a switch over returned codes can name only one of the
     * two, because duplicate case labels do not compile.
     */
    public static final int ERROR_DATA_DUP = 231;
    /** SWDIFF */
    public static final int ERROR_SWDIFF = 231;


    /** 联机后CID不一致 */
    public static final int ERROR_CID_INCONSISTENT = 81;
    public static final int ERROR_SPECIAL_PROC = 82;
    
    public static final int ERROR_CARDTIMEOUT = 212;

    public static final int ERROR_INTERNATION_CARD = 209;
    public static final int ERROR_DDAVER = 210;
    public static final int ERROR_DELAY = 211;
    public static final int ERROR_USCARD = 213;
    public static final int ERROR_DATE_OUT = 238;
    public static final int ERROR_CARD_BLOCKED = 67;

    /**
     * These values go in the option argument of setKernelOption, whose Javadoc cites
     * KERNOPT_TRAN_RESTORE.
     */
    public static final int KERNOPT_TRAN_RESTORE = 1;
    public static final int KERNOPT_PIN_BYPASS = 2;
    public static final int KERNOPT_CHK_KEYIDX = 4;
    public static final int KERNOPT_AUTO_QPASS = 7;

    public static final int QPBOC_TXN_SALE = 0x01;
    public static final int QPBOC_TXN_QUERY = 0x02;

    /**
     * In decimal these are 96 to 99.
     */
    public static final int QPBOC_AAC = 0x60;
    public static final int QPBOC_TC = 0x61;
    public static final int QPBOC_ARQC = 0x62;
    public static final int QPBOC_CONT = 0x63;

    public static final int WAVE2_OFFLINE = 0x67;
    public static final int WAVE2_ONLINE = 0x68;

    /**
     * The offset puts the two QPBOC request types at 0xFF01 (65281) and 0xFF02 (65282), far above
     * the request types 1 to 57 that the numbered methods write.
     */
    private static final int EMVL2_TXN_OFFSET = 0xFF00;
    private static final int EMVL2_TXN_QPBOC = EMVL2_TXN_OFFSET + 1;

    private static final int EMVL2_TXN_QPBOC_ABORT = EMVL2_TXN_OFFSET + 2;

    /**
     * 0x65 (101) and 0x66 (102) lie between QPBOC_CONT (0x63) and WAVE2_OFFLINE (0x67), so none of
     * these result values overlap.
     */
    public static final int MSD_READ = 0x65;
    public static final int MSD_NOREAD = 0x66;

    /** 初始化终端固定数据。
     * @param tmData 终端固定数据
     * @return 错误码
     */
    public int initTerminalFixData(TerminalFixData tmData) {
        // Request type 1. The whole TerminalFixData travels as one byte array made by its
        // toBinary, and the reply carries only the status, so the handler reads nothing.
        final int EMVL2_INIT_TERM_FIX_DATA = 1;
        return new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel request) {
                // tmData must not be null, because parcelBinaryData calls toBinary on it.
                parcelBinaryData(request, tmData);
            }

            @Override
            public void handleResponseData(Parcel response) {
            }
        }.execute(EMVL2_INIT_TERM_FIX_DATA);
    }

    /** 初始化卡应用信息。
     * @param initData 应用初始化数据
     * @return 错误码
     */
    public int initApplicationInfo(AppInitData initData) {
        // Request type 2, with the same layout as initTerminalFixData: one binary image out and
        // the status back.
        final int EMVL2_INIT_CARD_APP_INFO = 2;
        return new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel request) {
                parcelBinaryData(request, initData);
            }

            @Override
            public void handleResponseData(Parcel response) {
            }
        }.execute(EMVL2_INIT_CARD_APP_INFO);
    }

    /** 选择应用。
     * @param info 卡种类型信息。
     * @param selectionType 选择类型。
     * @param candAppList 返回 {@linkplain CandidateAppInfo} 的列表
     * @return 错误码
     */
    public int startAppSelection(final CardTypeInfo info, final int selectionType,
            final List<CandidateAppInfo> candAppList) {
        // Request type 3. The reply carries the status, then a count, then that many
        // CandidateAppInfo images.
        final int EMVL2_START_APP_SELECTION = 3;
        return new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel request) {
                // info must not be null. The fields go out as protocol, card type and selection
                // type, then the device name bytes, and the remote side reads them in that order.
                request.writeInt(info.getProtocol());
                request.writeInt(info.getCardType());
                request.writeInt(selectionType);
                // When the device name is null the request ends after the three ints, so no empty
                // placeholder is sent.
                if(info.getDeviceName() != null) {
                    request.writeByteArray(StringUtil.getGBK(info.getDeviceName()));
                }
            }

            @Override
            public void handleResponseData(Parcel response) {
                // getList appends to candAppList without clearing it, so pass an empty list or
                // entries from an earlier call stay in front.
                getList(response, CandidateAppInfo.class, candAppList);
            }
        }.execute(EMVL2_START_APP_SELECTION);
    }

    /** 设置交易卡账户类型。
     * @param accountType 卡账户类型。
     * @return 错误码
     */
    public int setAccountType(final int accountType) {
        // Request type 4 carries one int, and the reply holds only the status.
        final int EMVL2_SET_ACCOUNT_TYPE = 4;
        return new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel request) {
                request.writeInt(accountType);
            }

            @Override
            public void handleResponseData(Parcel response) {
            }
        }.execute(EMVL2_SET_ACCOUNT_TYPE);
    }

    /** 启动应用。
     * @param aidItemNo AID的选择序号
     * @param startParam 启动应用数据
     * @param candAppList 候选应用列表
     * @return 错误码
     */
    public int startApplication(final int aidItemNo, final StartAppData startParam,
            final List<CandidateAppInfo> candAppList) {
        // Request type 5. The reply has the same list layout as startAppSelection.
        final int EMVL2_START_APPLICATION = 5;
        return new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel request) {
                // aidItemNo goes out before the StartAppData bytes, and the remote side reads it
                // first.
                request.writeInt(aidItemNo);
                parcelBinaryData(request, startParam);
            }

            @Override
            public void handleResponseData(Parcel response) {
                getList(response, CandidateAppInfo.class, candAppList);
            }
        }.execute(EMVL2_START_APPLICATION);
    }

    /** 读应用数据。
     * @param transData 返回的应用数据
     * @return 错误码
     */
    public int readAppData(final BytesBuffer transData) {
        // Request type 6 has no arguments; the application data comes back as one byte array after
        // the status.
        final int EMVL2_READ_APP_DATA = 6;
        return new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel request) {
            }

            @Override
            public void handleResponseData(Parcel response) {
                // Replaces the buffer's content with the array that follows the status int.
                transData.setData(response.createByteArray());
            }
        }.execute(EMVL2_READ_APP_DATA);
    }

    /** 脱机数据认证。
     * @return 错误码
     */
    public int offlineDataAuth() {
        // Request type 7 carries no arguments and no reply data; the returned status is the only
        // result.
        final int EMVL2_transaction_data_AUTH = 7;
        return new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel request) {
            }

            @Override
            public void handleResponseData(Parcel response) {
            }
        }.execute(EMVL2_transaction_data_AUTH);
    }

    /** 终端风险管理。
     * @param isBlackCard 是否黑名单卡。
     * @param lastPanAmount 上笔交易的金额。
     * @param retData 通过{@linkplain RiskResult}分析获得风险管理的结果。
     * @return 错误码
     */
    public int terminalRiskManage(final boolean isBlackCard, final int lastPanAmount,
            final RiskResult retData) {
        // Request type 8. Two ints go out, and one int comes back after the status.
        final int EMVL2_TERMINAL_RISK_MANAGE = 8;
        return new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel request) {
                // The flag is sent as an int, 1 for true and 0 for false.
                request.writeInt(isBlackCard ? 1 : 0);
                request.writeInt(lastPanAmount);
                
            }

            @Override
            public void handleResponseData(Parcel response) {
                // The reply int is narrowed to a byte, so only its low 8 bits survive; 0x105
                // becomes 0x05, which RiskResult then reads as bits 0 and 2 set.
                retData.setData((byte) response.readInt());
            }
        }.execute(EMVL2_TERMINAL_RISK_MANAGE);
    }

    /** 处理限制。
     * @param retData 处理限制的结果
     * @return 错误码
     */
    public int processRestrict(final ProcessRestrict retData) {
        // Request type 9 has no arguments. Its reply int is narrowed to a byte exactly as in
        // terminalRiskManage.
        final int EMVL2_PROCESS_RESTRICT = 9;
        return new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel request) {
            }

            @Override
            public void handleResponseData(Parcel response) {
                retData.setData((byte) response.readInt());
            }
        }.execute(EMVL2_PROCESS_RESTRICT);
    }

    /** 终端行为分析并生成应用密文。
     * @param afterPin 命令参数
     * @param transData 交易结果参数
     * @return 错误码
     */
    public int actionAnalysis(final int afterPin, final TransData transData) {
        // Request type 10. afterPin is the only argument, and the reply is one TransData image
        // after the status.
        final int EMVL2_ACTION_ANALYSIS = 10;
        return new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel request) {
                request.writeInt(afterPin);
            }

            @Override
            public void handleResponseData(Parcel response) {
                // transData is filled in place from the next byte array through fromBinary, so the
                // caller must pass a non-null instance.
                readBinaryDataFromParcel(response, transData);
            }
        }.execute(EMVL2_ACTION_ANALYSIS);
    }

    /** 处理联机交易的应答数据。
     * @param isoField55 发卡行返回的数据
     * @param transData 交易结果参数
     * @return 错误码
     */
    public int onlineDataProcess(final byte[] isoField55, final TransData transData) {
        // Request type 11. The issuer bytes go out unchanged, and the updated TransData comes back
        // as in actionAnalysis.
        final int EMVL2_ONLINE_DATA_PROCESS = 11;
        return new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel request) {
                request.writeByteArray(isoField55);
            }

            @Override
            public void handleResponseData(Parcel response) {
                readBinaryDataFromParcel(response, transData);
            }
        }.execute(EMVL2_ONLINE_DATA_PROCESS);
    }

    /** 设置终端配置。
     * @param config 终端交易参数
     * @return 错误码
     */
    public int setMCKConfig(final TerminalConfiguration config) {
        // Request type 12 sends the configuration as a single binary image.
        final int EMVL2_SET_MCK_CONFIG = 12;
        return new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel request) {
                parcelBinaryData(request, config);
            }

            @Override
            public void handleResponseData(Parcel response) {
            }
        }.execute(EMVL2_SET_MCK_CONFIG);
    }

    /** 设置TLV数据。
     * @param ms_data TLV数据
     * @return 错误码
     */
    public int setData(final byte[] ms_data) {
        // Request type 13 forwards the bytes exactly as given, and the reply holds only the
        // status.
        final int EMVL2_SET_DATA = 13;
        return new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel request) {
                request.writeByteArray(ms_data);
            }

            @Override
            public void handleResponseData(Parcel response) {
            }
        }.execute(EMVL2_SET_DATA);
    }

    /** 获取TAG对应的数据。
     * @param TLVname 查询的TLV的TAG
     * @param TLVvalue 返回的TLV值
     * @return 错误码
     */
    public int getData(final String TLVname, final BytesBuffer TLVvalue) {
        // Request type 14. The tag string goes through BytesUtil.hexString2Bytes before it is
        // sent.
        final int EMVL2_GET_DATA = 14;
        return new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel request) {
                request.writeByteArray(BytesUtil.hexString2Bytes(TLVname));
            }

            @Override
            public void handleResponseData(Parcel response) {
                // Whatever bytes follow the status replace TLVvalue's data.
                TLVvalue.setData(response.createByteArray());
            }
        }.execute(EMVL2_GET_DATA);
    }

    /** 获取应用数据。
     * @param TLVname 查询的TLV的TAG
     * @param TLVvalue 返回的TLV值
     * @return 错误码
     */
    public int getAppData(final String TLVname, final BytesBuffer TLVvalue) {
        // Request type 15 uses the same wire layout as getData and differs only in the type int.
        final int EMVL2_APP_DATA = 15;
        return new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel request) {
                request.writeByteArray(BytesUtil.hexString2Bytes(TLVname));
            }

            @Override
            public void handleResponseData(Parcel response) {
                TLVvalue.setData(response.createByteArray());
            }
        }.execute(EMVL2_APP_DATA);
    }

    /**
     * 设置随机交易选择数据。
     *
     * @param threshold
     * @param randomSelectPercent
     * @param maxPercent
     * @return 错误码
     */
    public int setRandSelectionData(final int threshold, final int randomSelectPercent,
            final int maxPercent) {
        // Request type 17 sends three ints in the order threshold, percent, maximum percent.
        final int EMVL2_SET_RAND_SELECTION_DATA = 17;
        return new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel request) {
                request.writeInt(threshold);
                request.writeInt(randomSelectPercent);
                request.writeInt(maxPercent);
            }

            @Override
            public void handleResponseData(Parcel response) {
            }

        }.execute(EMVL2_SET_RAND_SELECTION_DATA);
    }

    /** 设置CA证书序列号。
     * @param certSN 序号列表{@linkplain CertificateInfo}
     * @return 错误码
     */
    public int setCertSn(final List<CertificateInfo> certSN) {
        // Request type 18. parcelList writes the entry count and then each CertificateInfo image,
        // so certSN must not be null.
        final int EMVL2_SET_CERT_SN = 18;
        return new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel request) {
                parcelList(request, certSN);
            }

            @Override
            public void handleResponseData(Parcel response) {
            }
        }.execute(EMVL2_SET_CERT_SN);
    }

    /** 删除所有的CA证书序列号。
     */
    public void delAllCAPKeyCertSn() {
        // Request type 19 has no arguments; the status is dropped because the method returns void.
        simpleRequest(19);
    }

    /** 删除某CA证书序列号。
     * @param cM_RID RID
     * @param CA_INDEX 公钥索引
     * @param SN 序列号
     * @return 错误码
     */
    public int delCAPKeyCertSn(final byte[] SN, final byte[] cM_RID, final int CA_INDEX) {
        // Request type 20. The wire order is SN, RID, index, following the parameter order of the
        // signature.
        final int EMVL2_DEL_CA_PKEY = 20;
        return new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel request) {
                request.writeByteArray(SN);
                request.writeByteArray(cM_RID);
                request.writeInt(CA_INDEX);
            }

            @Override
            public void handleResponseData(Parcel response) {
            }
        }.execute(EMVL2_DEL_CA_PKEY);
    }

    /** 删除所有的终端AID列表。
     */
    public void delAllTerminalAIDList() {
        // Request type 21 has no arguments, and its status is dropped.
        simpleRequest(21);
    }

    /** 删除指定的AID。
     * @param AID
     * @return
     */
    public int delAID(final byte[] AID) {
        // Request type 22 sends the AID bytes as its only argument.
        final int EMVL2_DEL_AID = 22;
        return new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel request) {
                request.writeByteArray(AID);
            }

            @Override
            public void handleResponseData(Parcel response) {
            }
        }.execute(EMVL2_DEL_AID);
    }

    /** 设置（增加）终端AID列表。
     * @param termAIDList
     * @return
     */
    public int setTermAIDList(final List<AIDInfo> termAIDList) {
        // Request type 23 sends the list count followed by each AIDInfo image.
        final int EMVL2_SET_TERM_AID_LIST = 23;
        return new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel request) {
                parcelList(request, termAIDList);
            }

            @Override
            public void handleResponseData(Parcel response) {
            }
        }.execute(EMVL2_SET_TERM_AID_LIST);
    }

    /** 设置AID项的值。
     * @param AID 指定AID
     * @param flag 标志
     * @return
     */
    public int setAidListItem(final byte[] AID, final int flag) {
        // Request type 24 sends the AID bytes, then the flag int.
        final int EMVL2_SET_AID_LIST_ITEM = 24;
        return new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel request) {
                request.writeByteArray(AID);
                request.writeInt(flag);
            }

            @Override
            public void handleResponseData(Parcel response) {
            }
        }.execute(EMVL2_SET_AID_LIST_ITEM);
    }

    /** 获取终端AID列表的数量。
     * @return
     */
    public int getAidNum() {
        // Request type 25. The count arrives in the first reply int, the slot execute returns as
        // the status, so this method gives the count directly and gives -1 when the request
        // throws.
        return simpleRequest(25);
    }

    /** 获取所有的AID列表。
     * @param aidInfo 返回AID列表（终端应用属性）
     * @return
     */
    public int getAllAidInfo(final List<AIDInfo> aidInfo) {
        // Request type 26 has no arguments; the reply is a counted list of AIDInfo images.
        final int EMVL2_GET_ALL_AID_INFO = 26;
        return new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel request) {
            }

            @Override
            public void handleResponseData(Parcel response) {
                // This check runs after execute has read the status. When the reply stops there,
                // no count is read and aidInfo is left unchanged.
                if(response.dataAvail() > 0)
                    getList(response, AIDInfo.class, aidInfo);
            }
        }.execute(EMVL2_GET_ALL_AID_INFO);
    }

    /** 获取某一AIDINFO。
     * @param index 序号
     * @param aidInfo 返回的AID终端参数
     * @return
     */
    public int getAidByNo(final int index, final AIDInfo aidInfo) {
        // Request type 28 sends the index and expects at most one AIDInfo image back.
        final int EMVL2_GET_AID_BY_NO = 28;
        return new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel request) {
                request.writeInt(index);
            }

            @Override
            public void handleResponseData(Parcel response) {
                // When the reply holds nothing after the status, aidInfo keeps whatever it held
                // before.
                if(response.dataAvail() > 0)
                    readBinaryDataFromParcel(response, aidInfo);
            }
        }.execute(EMVL2_GET_AID_BY_NO);
    }

    /** 删除所有的CAPUBLICKEY。
     */
    public void delAllCAPKey() {
        // Request type 27 has no arguments, and its status is dropped.
        simpleRequest(27);
    }

    /** 删除CAPUBLICKEY。
     * @param rid RID
     * @param index 公钥索引
     * @return
     */
    public int delCAPKeyByRidIndex(final byte[] rid, final int index) {
        // Request type 29 sends the RID bytes, then the index int.
        final int EMVL2_DEL_CA_PKEY_BY_RID_INDEX = 29;
        return new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel request) {
                request.writeByteArray(rid);
                request.writeInt(index);
            }

            @Override
            public void handleResponseData(Parcel response) {
            }
        }.execute(EMVL2_DEL_CA_PKEY_BY_RID_INDEX);
    }

    /** 设置CAPUBLICKEY。
     * @param caPublicKeyInfo
     * @return
     */
    public int setCAPKey(final PublicKeyInfo caPublicKeyInfo) {
        // Request type 30 sends the whole PublicKeyInfo as one binary image.
        final int EMVL2_SET_CA_PKEY = 30;
        return new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel request) {
                parcelBinaryData(request, caPublicKeyInfo);
            }

            @Override
            public void handleResponseData(Parcel response) {
            }
        }.execute(EMVL2_SET_CA_PKEY);
    }

    /** 更改CAPUBLICKEY有效期。
     * @param rid RID
     * @param index 公钥索引
     * @param newDate 新有效期
     * @return
     */
    public int changeCAPKeyExpDate(final byte[] rid, final int index, final byte[] newDate) {
        // Request type 31. The wire order is rid, index, then the new date bytes.
        final int EMVL2_CHANGE_CA_PKEY_EXPDATE = 31;
        return new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel request) {
                request.writeByteArray(rid);
                request.writeInt(index);
                request.writeByteArray(newDate);
            }

            @Override
            public void handleResponseData(Parcel response) {
            }
        }.execute(EMVL2_CHANGE_CA_PKEY_EXPDATE);
    }

    /** 获取CAPUBKEY的数量。
     * @return
     */
    public int getCAPKeyNum() {
        // Request type 32. As in getAidNum, the first reply int is returned directly, and -1 means
        // the request threw.
        return simpleRequest(32);
    }

    /** 获取CAPUBLICKEY。
     * @param rid RID
     * @param index 公钥索引
     * @param caPublicKeyInfo
     * @return
     */
    public int getCAPKeyByRidIndex(final byte[] rid, final int index,
            final PublicKeyInfo caPublicKeyInfo) {
        // Request type 33 looks a key up by RID and index and fills caPublicKeyInfo in place.
        final int EMVL2_GET_CA_PKEY_BY_RID_INDEX = 33;
        return new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel request) {
                request.writeByteArray(rid);
                request.writeInt(index);
            }

            @Override
            public void handleResponseData(Parcel response) {
                // When the reply ends after the status, caPublicKeyInfo is left unchanged.
                if(response.dataAvail() > 0)
                    readBinaryDataFromParcel(response, caPublicKeyInfo);
            }
        }.execute(EMVL2_GET_CA_PKEY_BY_RID_INDEX);
    }

    /** 获取CAPUBLICKEY列表信息。
     * @param num 数量
     * @param caPublicKeyInfo
     * @return
     */
    public int getCAPKeyInfo(final int num, final List<PublicKeyInfo> caPublicKeyInfo) {
        // Request type 34. num is the only argument, but the count inside the reply, not num,
        // decides how many PublicKeyInfo entries getList appends.
        final int EMVL2_GET_CA_PKEY_INFO = 34;
        return new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel request) {
                request.writeInt(num);
            }

            @Override
            public void handleResponseData(Parcel response) {
                getList(response, PublicKeyInfo.class, caPublicKeyInfo);
            }
        }.execute(EMVL2_GET_CA_PKEY_INFO);
    }

    /** 按序号获取CAPUBLICKEY。
     * @param num 序号
     * @param caPublicKeyInfo
     * @return
     */
    public int getCAPKeyInfoByNo(final int num, final PublicKeyInfo caPublicKeyInfo) {
        // Request type 35 fetches one key by its sequence number into caPublicKeyInfo.
        final int EMVL2_GET_CA_PKEY_INFO_BY_NO = 35;
        return new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel request) {
                request.writeInt(num);
            }

            @Override
            public void handleResponseData(Parcel response) {
                if(response.dataAvail() > 0)
                    readBinaryDataFromParcel(response, caPublicKeyInfo);
            }
        }.execute(EMVL2_GET_CA_PKEY_INFO_BY_NO);
    }

    /** 获取EMV设备序列号。
     * @param sn 返回的SN
     * @return 错误码
     */
    public int getEMVDeviceSn(final StringBuffer sn) {
        // Request type 36 has no arguments; the serial number comes back as a byte array.
        final int EMVL2_GET_EMV_DEVICE_SN = 36;
        return new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel request) {
            }

            @Override
            public void handleResponseData(Parcel response) {
                // Clearing the buffer first means sn holds only the new value, which
                // StringUtil.fromGBK decodes from the reply bytes.
                sn.setLength(0);
                sn.append(StringUtil.fromGBK(response.createByteArray()));
            }
        }.execute(EMVL2_GET_EMV_DEVICE_SN);
    }

    /** 设置打印调试信息。
     * @param debugLevel
     * @return
     */
	public int setDebugShow(final int debugLevel) {
	    // Request type 37 sends the level as one int.
	    final int EMVL2_SET_DEBUG_SHOW = 37;
	    return new EmvRequestExecuter() {
	              
	      	@Override
	      	public void makeRequestData(Parcel request) {
	      		request.writeInt(debugLevel);
	      	}
	      	
	      	@Override
	      	public void handleResponseData(Parcel response) {
	      	}
	      }.execute(EMVL2_SET_DEBUG_SHOW);
	}
    
    /** 设置EMV内核类型。
     * @param kernType
     */
	public void setKernKind(final int kernType) {
		// Request type 38. The status from execute is dropped because this method returns void.
		final int EMVL2_SET_KERN_KIND = 38;
		new EmvRequestExecuter() {
	              
			@Override
			public void makeRequestData(Parcel request) {
				request.writeInt(kernType);
			}
	      	
			@Override
			public void handleResponseData(Parcel response) {
			}
		}.execute(EMVL2_SET_KERN_KIND);
	}

    /** 获取随机数。
     * @param randNum 内核生成的随机数
     * @return
     */
	public int getRandNum(final IntegerBuffer randNum) {
	    // Request type 39 has no arguments.
	    final int EMVL2_GET_RAND_NUM = 39;
	    return new EmvRequestExecuter() {
	        
	      	@Override
	      	public void makeRequestData(Parcel request) {
	      	}
	        
	      	@Override
	      	public void handleResponseData(Parcel response) {
	      		// The random value is the int that follows the status.
	      		randNum.setData(response.readInt());
	      	}
	      }.execute(EMVL2_GET_RAND_NUM);
	}

    /** 获取交易返回参数。
     * @param transData 返回的交易数据
     * @return
     */
    public int getTransactionData(final TransData transData) {
        // Request type 40 has no arguments and fills transData from one binary image.
        final int EMVL2_GET_TRANS_DATA = 40;
        return new EmvRequestExecuter() {
              
            @Override
            public void makeRequestData(Parcel request) {
            }
            
            @Override
            public void handleResponseData(Parcel response) {
                readBinaryDataFromParcel(response, transData);
            }
          }.execute(EMVL2_GET_TRANS_DATA);
    }

    /** 获取EC卡的余额。
     *
     * @param balance 返回的余额信息
     * @return
     */
    public int getECBalance(final BytesBuffer balance) {
        // Request type 41 has no arguments; the balance comes back as raw bytes.
        final int EMVL2_GET_EC_BALANCE = 41;
        return new EmvRequestExecuter() {
              
            @Override
            public void makeRequestData(Parcel request) {
            }
            
            @Override
            public void handleResponseData(Parcel response) {
                balance.setData(response.createByteArray());
            }
          }.execute(EMVL2_GET_EC_BALANCE);
    }

    /** 持卡人认证。
     * @param simpleOrFull
     * @param mod
     * @param randomValue 传入并返回的数据，可为空
     * @return
     */
    public int cardHolderValidate(final int simpleOrFull, final int mod, 
    		final BytesBuffer randomValue) {
        // Request type 42 sends two ints and, optionally, the caller's bytes; the reply can send
        // bytes back.
        final int EMVL2_CARD_HOLDER_VALIDATE = 42;
        return new EmvRequestExecuter() {
              
            @Override
            public void makeRequestData(Parcel request) {
	              request.writeInt(simpleOrFull);
	              request.writeInt(mod);
	              // The byte array is added only when both the holder and its data are non-null,
	              // so the request carries either two or three fields.
	              if(randomValue != null && randomValue.getData() != null){
	            	  request.writeByteArray(randomValue.getData());
	              }
            }
            
            @Override
            public void handleResponseData(Parcel response) {
            	// When randomValue is null, the reply data after the status is ignored.
            	if(randomValue != null)
            		randomValue.setData(response.createByteArray());
            }
        }.execute(EMVL2_CARD_HOLDER_VALIDATE);
    }

    /** 最终选择。
     * @param candAppNo 候选应用序号
     * @param candAppList 候选列表返回
     * @param finalData 返回的数据，可为空
     * @return 错误码
     */
    public int finalSelect(final int candAppNo, //candidate  sequence number 
    		final List<CandidateAppInfo> candAppList, final BytesBuffer finalData) {
    	  // Request type 43. The reply is a counted CandidateAppInfo list followed by an optional
    	  // byte array.
    	  final int EMVL2_FINAL_SELECT = 43;
    	  return new EmvRequestExecuter() {
    	      @Override
    	      public void makeRequestData(Parcel request) {
    	        request.writeInt(candAppNo);
    	      }
    	      
    	      @Override
    	      public void handleResponseData(Parcel response) {
    	    	  getList(response, CandidateAppInfo.class, candAppList);
    	    	  // The list must be read before the trailing array. Skipping the array when
    	    	  // finalData is null loses nothing, because the response parcel is recycled when
    	    	  // execute returns.
    	    	  if(finalData != null)
    	    		  finalData.setData(response.createByteArray());
    	      }
    	 }.execute(EMVL2_FINAL_SELECT);
    }

    /** 获取处理选项（GPO）。
     * @param candAppNo 候选序号
     * @param startParam
     * @param candAppList 候选列表信息返回
     * @return 错误码
     */
    public int getProcOption(final int candAppNo, //candidate  sequence number 
    		final StartAppData startParam,
    		final List<CandidateAppInfo> candAppList) {
    	  // Request type 44 sends the candidate number and then the StartAppData image, in the
    	  // same layout as startApplication.
    	  final int EMVL2_GET_PROC_OPTION = 44;
    	  return new EmvRequestExecuter() {

    	      @Override
    	      public void makeRequestData(Parcel request) {
    	        request.writeInt(candAppNo);
    	        parcelBinaryData(request, startParam);
    	      }
    	      
    	      @Override
    	      public void handleResponseData(Parcel response) {
    	    	  getList(response, CandidateAppInfo.class, candAppList);
    	      }
    	 }.execute(EMVL2_GET_PROC_OPTION);
    }

    /** 从卡中获取TLV数据。
     * @param TLVTags 获取的数据的TAG
     * @param TLVvalue 返回卡数据
     * @return 错误码
     */
    public int getDataFromCard(final String TLVTags, final BytesBuffer TLVvalue) {
        // Request type 45 sends the converted tag bytes; the remote side reads the value from the
        // card and returns it as one array.
        final int EMVL2_GET_DATA_FROM_CARD = 45;
        return new EmvRequestExecuter() {
              
            @Override
            public void makeRequestData(Parcel request) {
                request.writeByteArray(BytesUtil.hexString2Bytes(TLVTags));
            }
            
            @Override
            public void handleResponseData(Parcel response) {
                TLVvalue.setData(response.createByteArray());
            }
        }.execute(EMVL2_GET_DATA_FROM_CARD);
    }

    /**
     * 获取多个TAG的数据。
     *
     * @param TLVTags 获取的数据的TAG
     * @param visaLeds 格式
     * @param dolData 返回的数据
     * @return 错误码
     */
    public int getVISAEMVTag(final List<String> TLVTags, final int visaLeds,
    		final BytesBuffer dolData) {
        // Request type 46. The tag list goes out count-first, then visaLeds follows as an int.
        final int EMVL2_GET_VISA_EMV_TAG = 46;
        return new EmvRequestExecuter() {
              
            @Override
            public void makeRequestData(Parcel request) {
                // Each tag string goes through hexString2Bytes separately, so the list must not be
                // null and must not contain null elements.
                parcelStringList(request, TLVTags);
                request.writeInt(visaLeds);
            }
            
            @Override
            public void handleResponseData(Parcel response) {
                dolData.setData(response.createByteArray());
            }
          }.execute(EMVL2_GET_VISA_EMV_TAG);
    }

    /** 获取CVR数据。
     * @param dolData
     * @return
     */
    public int getCVR(final BytesBuffer dolData) {
        // Request type 47 has no arguments and returns the CVR bytes after the status.
        final int EMVL2_GET_CVR = 47;
        return new EmvRequestExecuter() {
              
            @Override
            public void makeRequestData(Parcel request) {
            }
            
            @Override
            public void handleResponseData(Parcel response) {
                dolData.setData(response.createByteArray());
            }
        }.execute(EMVL2_GET_CVR);
    }

    /** 从TLV中获取指定的TAG数据。
     * @param TLV_data
     * @param TLVTags
     * @param TLVvalue
     * @return
     */
    public int getValueFromTLV(final byte[] TLV_data, final String TLVTags,
    		final BytesBuffer TLVvalue) {
        // Request type 48. The TLV buffer and the tag go out, and the remote side searches the
        // buffer and returns only the value.
        final int EMVL2_GET_VALUE_FROM_TLV = 48;
        return new EmvRequestExecuter() {
              
            @Override
            public void makeRequestData(Parcel request) {
                request.writeByteArray(TLV_data);
                request.writeByteArray(BytesUtil.hexString2Bytes(TLVTags));
            }
            
            @Override
            public void handleResponseData(Parcel response) {
                TLVvalue.setData(response.createByteArray());
            }
          }.execute(EMVL2_GET_VALUE_FROM_TLV);
    }

    /** 设置内核参数。
     * @param option 内核选项，如{@link #KERNOPT_TRAN_RESTORE}
     * @param value 内核参数值
     * @return 错误码
     */
    public int setKernelOption(final int option, //kernel options
                               final int value) {
        // Request type 49 sends the option, then the value.
        final int EMVL2_SET_KERNEL_OPTION = 49;
        return new EmvRequestExecuter() {
              
            @Override
            public void makeRequestData(Parcel request) {
                request.writeInt(option);
                request.writeInt(value);
            }
            
            @Override
            public void handleResponseData(Parcel response) {
            }
          }.execute(EMVL2_SET_KERNEL_OPTION);
    }

    /** 获取内核版本。
     * @param type 内核类型。
     * @return 版本，没有时为null
     */
    public String getKernelVersion(final int type) {
        // A StringBuffer is used because the anonymous handler cannot reassign a local variable of
        // this method, but it can append to an object that method owns.
        final StringBuffer version = new StringBuffer();
        final int EMVL2_GET_KERNEL_VERSION = 50;
        new EmvRequestExecuter() {
              
            @Override
            public void makeRequestData(Parcel request) {
            	request.writeInt(type);
            }
            @Override
            public void handleResponseData(Parcel response) {
                version.append(StringUtil.fromGBK(response.createByteArray()));
            }
          }.execute(EMVL2_GET_KERNEL_VERSION);
        // An empty buffer gives null. It stays empty both when the reply has no text and when the
        // request threw, since the handler never runs then.
        return version.length() == 0 ? null : version.toString();
    }

    /** 获取内核日志。
     * @return 日志，没有时为null
     */
    public String getKernelLog() {
        final StringBuffer log = new StringBuffer();
        // Request type 51 works like getKernelVersion, but always sends 0 as its only argument.
        final int EMVL2_GET_KERNEL_LOG = 51;
        new EmvRequestExecuter() {
              
            @Override
            public void makeRequestData(Parcel request) {
              request.writeInt(0);
            }
            @Override
            public void handleResponseData(Parcel response) {
                log.append(StringUtil.fromGBK(response.createByteArray()));
            }
          }.execute(EMVL2_GET_KERNEL_LOG);

        return log.length() == 0 ? null : log.toString();
    }

    /** 读卡片日志前选择应用。
     * @param info 卡种类型信息。
     * @param selectionType 选择类型
     * @param candAppList 返回的卡片日志应用列表。
     * @return 错误码
     */
    public int startCardLogAppSelection(final CardTypeInfo info, final int selectionType,
            final List<CardLogInfo> candAppList) {
        // Request type 52 uses the same request layout as startAppSelection, but the reply is a
        // list of CardLogInfo.
        final int EMVL2_START_CARD_LOG_APP_SELECTION = 52;
        return new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel request) {
                // info must not be null; its device name is optional, exactly as in
                // startAppSelection.
                request.writeInt(info.getProtocol());
                request.writeInt(info.getCardType());
                request.writeInt(selectionType);
                if(info.getDeviceName() != null) {
                    request.writeByteArray(StringUtil.getGBK(info.getDeviceName()));
                }
            }

            @Override
            public void handleResponseData(Parcel response) {
                // When the reply stops after the status, no count is read and candAppList is left
                // as it was.
                if(response.dataAvail() > 0)
                    getList(response, CardLogInfo.class, candAppList);
            }
        }.execute(EMVL2_START_CARD_LOG_APP_SELECTION);
    }

    /** 获取卡片日志的格式信息。
     * @param cardLogFormatInfo 格式信息
     * @return
     */
    public int getCardLogFormat(final BytesBuffer cardLogFormatInfo) {
        // Request type 53 has no arguments and returns the format bytes.
        final int EMVL2_GET_CARD_LOG_FORMAT = 53;
        return new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel request) {
            }

            @Override
            public void handleResponseData(Parcel response) {
                cardLogFormatInfo.setData(response.createByteArray());
            }
        }.execute(EMVL2_GET_CARD_LOG_FORMAT);
    }

    /** 获取卡中的记录信息。
     * @param index 记录号
     * @param logEntry 短文件标识
     * @param transData 返回的记录
     * @return 错误码
     */
    public int getRecordData(final int index, final int logEntry, final BytesBuffer transData) {
        // Request type 54 sends the record index, then logEntry.
        final int EMVL2_GET_CARD_RECORD = 54;
        return new EmvRequestExecuter() {
              
            @Override
            public void makeRequestData(Parcel request) {
                request.writeInt(index);
                request.writeInt(logEntry);
            }
            
            @Override
            public void handleResponseData(Parcel response) {
                transData.setData(response.createByteArray());
            }
          }.execute(EMVL2_GET_CARD_RECORD);
    }

    /** 设置QPBOC存储记录的条数。
     * @param number
     * @return
     */
    public int setQuickPassSaveNum(final int number) {
        // Request type 55 sends one int.
        final int EMVL2_SET_QPASS_SAVE_NUM = 55;
        return new EmvRequestExecuter() {
              
            @Override
            public void makeRequestData(Parcel request) {
                request.writeInt(number);
            }
            
            @Override
            public void handleResponseData(Parcel response) {
            }
          }.execute(EMVL2_SET_QPASS_SAVE_NUM);
    }

    /** 设置QPBOC保存日志的时长。
     * @param saveTime
     * @return
     */
    public int setQuickPassSaveTime(final int saveTime) {
        // Request type 56 sends one int.
        final int EMVL2_SET_QPASS_SAVE_TIME = 56;
        return new EmvRequestExecuter() {
              
            @Override
            public void makeRequestData(Parcel request) {
                request.writeInt(saveTime);
            }
            
            @Override
            public void handleResponseData(Parcel response) {
            }
        }.execute(EMVL2_SET_QPASS_SAVE_TIME);
    }

    /** 获取QPBOC交易日志。
     * @param fileType 文件标志
     * @param transData
     * @return
     */
    public int getQuickPassFileRec(final int fileType, 
    		final BytesBuffer transData) {
        // Request type 57 sends the file type and gets the record bytes back.
        final int EMVL2_GET_QPASS_FILE_REC = 57;
        return new EmvRequestExecuter() {
              
            @Override
            public void makeRequestData(Parcel request) {
                request.writeInt(fileType);
            }
            
            @Override
            public void handleResponseData(Parcel response) {
                transData.setData(response.createByteArray());
            }
          }.execute(EMVL2_GET_QPASS_FILE_REC);
    }
    
    /**
     * Shared executor for requests that have no arguments and no reply data beyond the first int.
     * It returns that int, 0 when the reply is empty, or -1 when the request throws.
     */
    private int simpleRequest(final int reqType) {
        return new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel request) {
            }

            @Override
            public void handleResponseData(Parcel response) {
            }
        }.execute(reqType);
    }

    /**  开始执行QPBOC快速交易。
     * @param qPBOCdata  QPBOC交易参数
     * @param listener 该参数必须非空，只有它能够接受读卡过程中的错误和读卡结果。
     */

    public void startQPBOC(final QPBOCData qPBOCdata, final QPBOCProcessListener listener) {
        // prepare is a no-op, but the call still fails when listener is null. The listener is
        // installed before the request goes out, so it is already registered when the QPBOC event
        // is raised.
        listener.prepare();
        MasterController.getInstance().installListener(listener);
        // The status from execute is dropped. The outcome of the transaction reaches the caller
        // only through the listener's callbacks.
        new EmvRequestExecuter(){

            @Override
            public void makeRequestData(Parcel request) {
                // This marker is the same text as QPBOCProcessListener.SERVER_NAME, and it comes
                // before every QPBOCData field.
                request.writeByteArray("QPBOC_SERV_CLIENT".getBytes());
                // writeToParcel calls toBinary on the terminal fixed data, so setTerminalFixData
                // must have been called before startQPBOC.
                qPBOCdata.writeToParcel(request);
            }

            @Override
            public void handleResponseData(Parcel response) {
            }
        }.execute(EMVL2_TXN_QPBOC);
    }
    
    /** 取消QPBOC快速交易。
     * @return 是否取消成功
     */
    public boolean abortQPBOC(){
        // A reply of 1 means the abort was accepted. Any other value, including 0 for an empty
        // reply or -1 for a thrown request, returns false and leaves the listeners installed.
        int ret = simpleRequest(EMVL2_TXN_QPBOC_ABORT);
        if(ret == 1){
            // Removes every listener for event 1537, the id QPBOCProcessListener.getEventId
            // returns, so a pending listener gets no further callback.
            MasterController.getInstance().uninstallListeners(1537);
        } else  {
            return false;
        }
        return true;
    }

    /**
     * Eager singleton, created when the class loads. Every getInstance call returns this object,
     * and it keeps no per-transaction fields.
     */
    private static EMVL2 instance = new EMVL2();

    /**
     * 获取EMVL2接口的实例。
     * 
     * @return 实例
     */
    public static EMVL2 getInstance() {
        return instance;
    }

    /**
     * The constructor is private so that getInstance is the only way to get an instance.
     */
    private EMVL2() {
    }

    /**
     * Collects all the QPBOC parameters on the client. Its only reader is writeToParcel, which
     * startQPBOC calls once per transaction.
     */
    public static class QPBOCData {
        /** 交易类型。 */
        private int txnType;

        /** 内核类型。 */
        private int kernKind;

        /** 日志模式。 */
        private int logMode;

        /** 终端固定数据。 */
        private TerminalFixData tmFixData;

        /** 应用参数。 */
        private List<AppParam> allAppParams;

        /** 公钥参数。 */
        private List<PublicKeyInfo> allKeyInfo;

        /** 金额。 */
        private int amount;

        /** 交易CODE。 */
        private int procCode;

        /** 商户号。 */
        private String merId;

        /** 终端号。 */
        private String terId;

        /** 商家名称。 */
        private String merName;

        /** 终端交易属性代码。 */
        private int terminalTransactionCategoryCode;

        /** 标志风险检测。 */
        private int riskManageCheckFlag;

        /** 是否使用电子现金。 */
        private boolean supportEC;

        /** 终端能力。 */
        private byte[] terminalCap;

        /**
         * The lists start empty rather than null, so a transaction with no keys or applications
         * still writes a count of 0. supportEC starts as true until setSupportEC changes it.
         */
        public QPBOCData() {
            supportEC = true;
            allKeyInfo = new ArrayList<PublicKeyInfo>();
            allAppParams = new ArrayList<AppParam>();
        }

        /**
         * The remote side reads this layout in this exact order, so adding, removing or reordering
         * a field here breaks the wire format.
         */
        private void writeToParcel(Parcel parcel) {
            parcel.writeInt(txnType);
            parcel.writeInt(kernKind);
            parcel.writeInt(logMode);
            parcel.writeByteArray(tmFixData.toBinary());
            // Each list is written as its count followed by that many byte arrays; two application
            // params give 2 followed by two arrays.
            parcel.writeInt(allAppParams.size());
            int i;
            for (i = 0; i < allAppParams.size(); i++) {
                parcel.writeByteArray(allAppParams.get(i).toBinary());
            }

            parcel.writeInt(allKeyInfo.size());
            for (i = 0; i < allKeyInfo.size(); i++) {
                parcel.writeByteArray(allKeyInfo.get(i).toBinary());
            }

            parcel.writeInt(amount);
            parcel.writeInt(procCode);

            // Null strings become zero-length arrays, so every text field is always present and
            // the positions of the fields after it stay fixed.
            byte[] empty = new byte[0];
            parcel.writeByteArray(merId == null ? empty : StringUtil.getGBK(merId));
            parcel.writeByteArray(terId == null ? empty : StringUtil.getGBK(terId));
            parcel.writeByteArray(merName == null ? empty : StringUtil.getGBK(merName));

            parcel.writeInt(terminalTransactionCategoryCode);
            parcel.writeInt(riskManageCheckFlag);
            parcel.writeInt(supportEC ? 1 : 0);
            // terminalCap is written as given. Parcel.writeByteArray records a null array as a
            // length of -1.
            parcel.writeByteArray(terminalCap);
        }

        /**
         * 设置内核类型。
         * @param kernKind
         */
        public void setKernKind(int kernKind) {
            this.kernKind = kernKind;
        }

        /**
         * 设置日志模式。
         * @param logMode
         */
        public void setLogMode(int logMode) {
            this.logMode = logMode;
        }

        /**
         * 设置金额。
         * @param amount  金额。
         */
        public void setAmount(int amount) {
            // The amount is sent as a plain int, with no scaling done here.
            this.amount = amount;
        }

        /**
         * 设置终端交易属性代码。
         * @param terminalTransactionCategoryCode
         */
        public void setTerminalTransactionCategoryCode(int terminalTransactionCategoryCode) {
            this.terminalTransactionCategoryCode = terminalTransactionCategoryCode;
        }

        /**
         * 设置风险检测标志。
         * @param riskManageCheckFlag 风险检测标志。
         */
        public void setRiskManageCheckFlag(int riskManageCheckFlag) {
            this.riskManageCheckFlag = riskManageCheckFlag;
        }

        /**
         *  PROC CODE。
         * @param procCode
         */
        public void setProcCode(int procCode) {
            this.procCode = procCode;
        }

        /**
         * 是否支持电子现金。
         * @param trueOrFalse
         */
        public void setSupportEC(boolean trueOrFalse) {
            this.supportEC = trueOrFalse;
        }

        /**
         * 终端能力。
         * @param terminalCap
         */
        public void setTerminalCap(byte[] terminalCap) {
            this.terminalCap = terminalCap;
        }

        /**
         * 添加PUBLIC KEY。
         * @param aCAKeyInfo
         */
        public void addKeyInfo(PublicKeyInfo aCAKeyInfo) {
            // Appends without any limit or duplicate check; the count sent is the list size at the
            // time startQPBOC is called.
            this.allKeyInfo.add(aCAKeyInfo);
        }

        /**
         * 添加应用参数。
         * @param aParam
         */
        public void addAppParam(AppParam aParam) {
            // Appends without any limit or duplicate check, as addKeyInfo does.
            this.allAppParams.add(aParam);
        }

        /**
         * 设置终端固定数据。
         * @param terminalFixData
         */
        public void setTerminalFixData(TerminalFixData terminalFixData) {
            tmFixData = terminalFixData;
        }

        /**
         * 商户标识。
         * @param MerId
         */
        public void setMerchantId(String MerId) {
            this.merId = MerId;
        }

        /**
         * 商户终端标识。
         * @param TermId
         */
        public void setTerminalId(String TermId) {
            this.terId = TermId;
        }

        /**
         * 商户名称。
         * @param MerName
         */
        public void setMerchantName(String MerName) {
            this.merName = MerName;
        }

        /**
         * QPBOC交易所用的应用参数结构。
         */

        public static class AppParam extends CStruct {
            @Override
            protected String[] getDeclaredMemberNames() {
                // Names each of the 23 private fields once. This order differs from the order the
                // fields are declared in (partSelect comes right after aidLen here), so keep this
                // list in step when adding or renaming a field.
                return new String[] {"aid", "aidLen", "partSelect", "ddol", "ddolLen", "tdol",
                        "tdolLen", "tmType", "tmCap", "tmCapAd", "appVerNo", "lmt", "percent",
                        "maxPercent", "tac_Denial", "tac_Online", "tac_Default", "floorLmt",
                        "ecflag", "ecLimt", "rfFloorLmt", "rfLimt", "rfCVMLimt",};
            }

            /**
             * The byte buffers have fixed sizes, 16 for the AID and 252 for each DOL. The real
             * data length is kept separately in the matching length field.
             */
            private byte[] aid = new byte[16];
            private int aidLen;
            private byte[] ddol = new byte[252];
            private int ddolLen;
            private byte[] tdol = new byte[252];
            private int tdolLen;
            private byte partSelect;
            private byte tmType;
            private byte tmCap;
            private byte[] tmCapAd = new byte[3];
            private byte[] appVerNo = new byte[2];
            private int lmt;

            private byte[] percent = new byte[3];

            private byte[] maxPercent = new byte[3];

            /** tac denial。 */
            private byte[] tac_Denial = new byte[5];

            /** tac online。 */
            private byte[] tac_Online = new byte[5];

            /** tac default。 */
            private byte[] tac_Default = new byte[5];

            private int floorLmt;
            private byte ecflag;
            private int ecLimt;

            /** 非接最低限额。 */
            private int rfFloorLmt;

            /** 非接交易限额。 */
            private int rfLimt;

            /** 非接CVM限额。 */
            private int rfCVMLimt;

            /**
             * 设置AID。
             * @param AID
             */
            public void setAid(byte[] AID) {
                setBytes(aid, AID);
                // The length comes from the argument, not from the 16-byte buffer, so a 7-byte AID
                // sets aidLen to 7. Reading AID.length means a null AID fails.
                aidLen = AID.length;
            }

            /**
             * 部分选择选项。
             * @param Paction
             */
            public void setPartSelect(byte Paction) {
                this.partSelect = Paction;
            }

            /**
             * DDOL。
             * @param DDOL
             */
            public void setDdol(byte[] DDOL) {
                setBytes(ddol, DDOL);
                // ddolLen records the length the caller gave, independent of the 252-byte buffer.
                ddolLen = DDOL.length;
            }

            /**
             * TDOL。
             * @param TDOL
             */
            public void setTdol(byte[] TDOL) {
                setBytes(tdol, TDOL);
                // tdolLen records the length the caller gave, independent of the 252-byte buffer.
                tdolLen = TDOL.length;
            }

            /**
             * 终端类型。
             * @param TMtype
             */
            public void setTmType(byte TMtype) {
                this.tmType = TMtype;
            }

            /**
             * 终端能力。
             * @param TMcap
             */
            public void setTmCap(byte TMcap) {
                this.tmCap = TMcap;
            }

            /**
             * 终端附加能力。
             * @param TMcapAd
             */
            public void setTmCapAd(byte[] TMcapAd) {
                // No length field exists for tmCapAd, so only the fixed 3-byte buffer is stored.
                setBytes(tmCapAd, TMcapAd);
            }

            /**
             * 应用版本号。
             * @param AppVerNo
             */
            public void setAppVerNo(byte[] AppVerNo) {
                setBytes(appVerNo, AppVerNo);
            }

            /**
             * 设置限额。
             * @param lmt
             */
            public void setLmt(int lmt) {
                this.lmt = lmt;
            }

            /**
             * 随机选择百分比。
             * @param percent
             */
            public void setPercent(byte[] percent) {
                setBytes(this.percent, percent);
            }

            /**
             * 随机选择最大百分比。
             * @param maxPercent
             */
            public void setMaxPercent(byte[] maxPercent) {
                setBytes(this.maxPercent, maxPercent);
            }

            /**
             * 设置TAC DENIAL。
             * @param tac_Denial
             */
            public void setTac_Denial(byte[] tac_Denial) {
                setBytes(this.tac_Denial, tac_Denial);
            }

            /**
             * 设置TAC ONLINE。
             * @param tac_Online
             */
            public void setTac_Online(byte[] tac_Online) {
                setBytes(this.tac_Online, tac_Online);
            }

            /**
             * 设置TAC DEFAULT。
             * @param tac_Default
             */
            public void setTac_Default(byte[] tac_Default) {
                setBytes(this.tac_Default, tac_Default);
            }

            /**
             * 设置FloorLmt。
             * @param floorLmt
             */
            public void setFloorLmt(int floorLmt) {
                this.floorLmt = floorLmt;
            }

            /**
             * 设置ECFlag。
             * @param ecflag
             */
            public void setEcflag(byte ecflag) {
                this.ecflag = ecflag;
            }

            /**
             * 设置ECLimt。
             * @param ecLimt
             */
            public void setEcLimt(int ecLimt) {
                this.ecLimt = ecLimt;
            }

            /**
             * 设置rfFloorLmt。
             * @param rfFloorLmt
             */
            public void setRfFloorLmt(int rfFloorLmt) {
                this.rfFloorLmt = rfFloorLmt;
            }

            /**
             * 设置rfLimt。
             * @param rfLimt
             */
            public void setRfLimt(int rfLimt) {
                this.rfLimt = rfLimt;
            }

            /**
             * 设置rfCVMLimt。
             * @param rfCVMLimt
             */
            public void setRfCVMLimt(int rfCVMLimt) {
                this.rfCVMLimt = rfCVMLimt;
            }
        }
    }

    /**
     * Receives the single event that a QPBOC run produces. onListened removes the listener and
     * then turns the event into one of the abstract failure callbacks or onFinish.
     */
    public static abstract class QPBOCProcessListener extends RemoteListener {

        /**
         * The same text that startQPBOC writes as its marker.
         */
        private static final String SERVER_NAME = "QPBOC_SERV_CLIENT";

        /**
         * The extended errors run from 0xFF01 to 0xFF0B (65281 to 65291), well above the ERROR_*
         * values declared in EMVL2.
         */
        private static final int EXTEND_ERR_OFFSET = 0xFF00;

        /**
         * 非CPU卡。
         */
        public static final int EXTEND_ERR_NOT_CPU_CARD = EXTEND_ERR_OFFSET + 1;

        /**
         * 卡片交易未输入金额。
         */
        public static final int EXTEND_ERR_NO_AMOUNT = EXTEND_ERR_OFFSET + 2;

        /**
         * 未找到应用。
         */
        public static final int EXTEND_ERR_NO_APP = EXTEND_ERR_OFFSET + 3;

        /**
         * 超过RFLIMIT金额。
         */
        public static final int EXTEND_ERR_AMOUNT_EXCEED_ON_RFLIMIT_CHECK = EXTEND_ERR_OFFSET + 4;

        /**
         * 非电子现金卡。
         */
        public static final int EXTEND_ERR_NOT_ECCARD = EXTEND_ERR_OFFSET + 5;

        /**
         * 不支持电子现金功能卡。
         */
        public static final int EXTEND_ERR_UNSUPPORT_ECCARD = EXTEND_ERR_OFFSET + 6;

        /**
         * 超过电子现金功能限额。
         */
        public static final int EXTEND_ERR_AMOUNT_EXCEED_ON_PURELYEC = EXTEND_ERR_OFFSET + 7;

        /**
         * 设置参数失败。
         */
        public static final int EXTEND_ERR_SET_PARAM_ERROR = EXTEND_ERR_OFFSET + 8;

        /**
         * 余额不足。
         */
        public static final int EXTEND_ERR_BALANCE_INSUFFICIENT = EXTEND_ERR_OFFSET + 9;

        /**
         * 脱机数据验证失败。
         */
        public static final int EXTEND_ERR_DATA_AUTH_FAIL = EXTEND_ERR_OFFSET + 10;

        /**
         * QPBOC出错。
         */
        public static final int EXTEND_ERR_QPBOC_ERROR = EXTEND_ERR_OFFSET + 11;

        /**
         * The event's first int chooses between the error path and the result path.
         */
        private static final int RESP_ERROR = 1;
        private static final int RESP_RESULT = 2;

        /**
         * These are the errFlag values that onError maps to failure callbacks. START_APP and
         * START_APP_PART2 both lead to onAppStartFail.
         */
        private static final int PROCESS_SEARCH_CARD = 1;
        private static final int PROCESS_ACTIVITE_CARD = 2;
        private static final int PROCESS_INIT_TXN = 3;
        private static final int PROCESS_SELECT_APP = 4;
        private static final int PROCESS_START_APP = 5;
        private static final int PROCESS_START_APP_PART2 = 6;
        private static final int PROCESS_READ_APP_DATA = 7;
        private static final int PROCESS_OFFLINE_AUTH = 8;

        /**
         * 创建QPBOCProcessListener实例。
         */
        public QPBOCProcessListener() {
        }

        /**
         * 创建QPBOCProcessListener实例。
         * 
         * @param handler 后台线程Handler的引用。
         */
        public QPBOCProcessListener(PausableHandler handler) {
            // The handler is passed on unchanged to RemoteListener.
            super(handler);
        }

        /**
         * 准备侦听。
         */
        private void prepare() {
        }

        /**
         * Must stay equal to the id that abortQPBOC passes to uninstallListeners, or an abort
         * would not remove this listener.
         */
        @Override
        public int getEventId() {
            return 1537;
        }

        @Override
        protected void onListened(Parcel parcel) {
            // The first int of the event decides which path runs; the rest of the parcel is read
            // by onError or onResult.
            int dataType = parcel.readInt();

            switch (dataType) {
                case RESP_ERROR:
                    // The listener is removed before the callback runs, so it fires at most once
                    // per startQPBOC. A callback that starts a new transaction installs its
                    // listener afresh.
                    MasterController.getInstance().uninstallListener(this);
                    onError(parcel);
                    break;
                case RESP_RESULT:
                    MasterController.getInstance().uninstallListener(this);
                    onResult(parcel);
                    break;
                // Any other event type is ignored, and the listener stays installed.
                default:
                    break;
            }
        }

        /**
         * 快速交易结束。
         * 
         * @param apduRetCode 结果码。
         * @param data {@linkplain QPBOCResultData}，可为null
         */
        public abstract void onFinish(int apduRetCode, QPBOCResultData data);

        /**
         * 选择应用失败。
         * 
         * @param apduRetCode
         * @param cardDriver
         */
        public abstract void onAppSelectFail(int apduRetCode, RFCpuCardDriver cardDriver);

        /**
         * 卡激活失败。
         * 
         * @param apduRetCode
         * @param cardDriver
         */
        public abstract void onActivateFail(int apduRetCode, RFCpuCardDriver cardDriver);

        /**
         * 启动应用失败。
         * 
         * @param apduRetCode
         * @param cardDriver
         */
        public abstract void onAppStartFail(int apduRetCode, RFCpuCardDriver cardDriver);

        /**
         * 初始化交易失败。
         * 
         * @param apduRetCode
         * @param cardDriver
         */
        public abstract void onTransactionInitFail(int apduRetCode, RFCpuCardDriver cardDriver);

        /**
         * 脱机认证失败。
         * 
         * @param apduRetCode
         * @param cardDriver
         */
        public abstract void onOfflineAuthFail(int apduRetCode, RFCpuCardDriver cardDriver);

        /**
         * 寻卡过程失败。
         * 
         * @param apduRetCode
         * @param cardDriver
         */
        public abstract void onCardPassFail(int apduRetCode, RFCpuCardDriver cardDriver);

        /**
         * 应用数据读取失败。
         * 
         * @param apduRetCode
         * @param cardDriver
         */
        public abstract void onAppDataReadFail(int apduRetCode, RFCpuCardDriver cardDriver);

        /**
         * 错误处理。
         * 
         * @param parcel
         */
        private void onError(Parcel parcel) {
            // The error event carries three ints in a fixed order: the process stage, the error
            // code, then the driver type.
            int errFlag = parcel.readInt();
            int errCode = parcel.readInt();
            int driverType = parcel.readInt();
            // cardDriver stays null for any driverType other than 2 or 3, so every failure
            // callback must accept a null driver.
            RFCpuCardDriver cardDriver = null;
            // 2：CPU卡驱动，3：PRO卡驱动
            if (driverType == 2) {
                cardDriver = (RFCpuCardDriver) CardDriverFactory.getInstance().createRFCardDriver(
                        "CPU");
            } else if (driverType == 3) {
                cardDriver = (RFCpuCardDriver) CardDriverFactory.getInstance().createRFCardDriver(
                        "PRO");
            }
            // The stage flag chooses the callback. An unknown flag falls to default, which calls
            // nothing, so no failure callback runs and the listener has already been removed.
            switch (errFlag) {
                case PROCESS_ACTIVITE_CARD:
                    onActivateFail(errCode, cardDriver);
                    break;
                case PROCESS_INIT_TXN:
                    onTransactionInitFail(errCode, cardDriver);
                    break;
                case PROCESS_OFFLINE_AUTH:
                    onOfflineAuthFail(errCode, cardDriver);
                    break;
                case PROCESS_SEARCH_CARD:
                    onCardPassFail(errCode, cardDriver);
                    break;
                case PROCESS_SELECT_APP:
                    onAppSelectFail(errCode, cardDriver);
                    break;
                case PROCESS_START_APP:
                // Both start-application stages report through onAppStartFail.
                case PROCESS_START_APP_PART2:
                    onAppStartFail(errCode, cardDriver);
                    break;
                case PROCESS_READ_APP_DATA:
                    onAppDataReadFail(errCode, cardDriver);
                    break;
                default:
                    break;
            }
        }

        /**
         * 结果处理。
         * 
         * @param parcel
         */
        private void onResult(Parcel parcel) {
            // The result code comes first; any fields after it are read only if data remains.
            int result = parcel.readInt();
            // When nothing follows the result code, onFinish is called with null data.
            if (parcel.dataAvail() > 0) {
                QPBOCResultData responseData = new QPBOCResultData();
                // Multiplying by 1000L makes the arithmetic long, which avoids int overflow:
                // 3,000,000 seconds becomes 3,000,000,000 ms, above the int maximum of
                // 2,147,483,647.
                responseData.setDateTime(new Date(parcel.readInt() * 1000L));
                responseData.setAppIndex(parcel.readInt());
                // Five strings follow in a fixed order: PAN, card serial, expiry, track 2,
                // balance. Reading them in any other order would shift every value.
                responseData.setPan(parcel.readString());
                responseData.setCardSn(parcel.readString());
                responseData.setExpiredDate(parcel.readString());
                responseData.setTrack2(parcel.readString());
                responseData.setBalance(parcel.readString());
                // The candidate application is decoded from its own byte array, and the terminal
                // capability array comes after it.
                CandidateAppInfo info = new CandidateAppInfo();
                info.fromBinary(parcel.createByteArray());
                responseData.setCandidateAppInfo(info);
                responseData.setTerminalCap(parcel.createByteArray());
                onFinish(result, responseData);
            } else {
                onFinish(result, null);
            }
        }
    }

    /**
     * Holds the decoded result of a QPBOC run. Its setters are package-private, so only code in
     * this package fills it; callers read it through the getters.
     */
    public static class QPBOCResultData {
        private Date dateTime;
        private String pan;
        private String cardSn;
        private String expiredDate;
        private String track2;
        private String balance;
        private int appIndex;
        private CandidateAppInfo candidateAppInfo;
        private byte[] terminalCap;

        /**
         * 返回交易时间。
         * 
         * @return Date对象。
         */
        public Date getDateTime() {
            return dateTime;
        }

        void setDateTime(Date dateTime) {
            this.dateTime = dateTime;
        }

        /**
         * 返回主账号（PAN）。
         * 
         * @return
         */
        public String getPan() {
            return pan;
        }

        void setPan(String pan) {
            this.pan = pan;
        }

        /**
         * 返回卡序列号。
         * 
         * @return
         */
        public String getCardSn() {
            return cardSn;
        }

        void setCardSn(String cardSn) {
            this.cardSn = cardSn;
        }

        /**
         * 返回二磁道数据。
         * 
         * @return
         */
        public String getTrack2() {
            return track2;
        }

        void setTrack2(String track2) {
            this.track2 = track2;
        }

        /**
         * 返回失效日期。
         * 
         * @return
         */
        public String getExpiredDate() {
            return expiredDate;
        }

        void setExpiredDate(String expiredDate) {
            this.expiredDate = expiredDate;
        }

        /**
         * 返回余额。
         * 
         * @return
         */
        public String getBalance() {
            return balance;
        }

        void setBalance(String balance) {
            this.balance = balance;
        }

        public int getAppIndex() {
            return appIndex;
        }

        void setAppIndex(int index) {
            this.appIndex = index;
        }

        /**
         * @return the candidateAppInfo
         */
        public CandidateAppInfo getCandidateAppInfo() {
            return candidateAppInfo;
        }

        /**
         * @param candidateAppInfo the candidateAppInfo to set
         */
        void setCandidateAppInfo(CandidateAppInfo candidateAppInfo) {
            this.candidateAppInfo = candidateAppInfo;
        }

        /**
         * Get the terminalCap
         *
         * @return the terminalCap
         */
        public byte[] getTerminalCap() {
            return terminalCap;
        }

        /**
         * Set the terminalCap
         */
        void setTerminalCap(byte[] terminalCap) {
            this.terminalCap = terminalCap;
        }
    }

    /**
     * 终端风险管理处理结果。
     */
    public static class RiskResult extends ByteSymbol {
        /**
         * 超过最低限额。
         * 
         * @return
         */
        public boolean isExceedAmountLimit() {
            // Bit 0 is the least significant bit of the byte stored by setData.
            return hasBit(0);
        }

        /**
         * 随机选择不成功。
         * 
         * @return
         */
        public boolean isRandomFail() {
            return hasBit(1);
        }

        /**
         * 超过频次。
         * 
         * @return
         */
        public boolean isFrequentnessCheckFail() {
            return hasBit(2);
        }

        /**
         * 全部检测通过。
         * 
         * @return
         */
        public boolean isSuccess() {
            // With data 0x05, bits 0 and 2 are set, so isExceedAmountLimit and
            // isFrequentnessCheckFail are true, isRandomFail is false, and isSuccess is false.
            // Bits 3 to 7 do not affect the result.
            return !hasBit(0) && !hasBit(1) && !hasBit(2);
        }
    }

    /**
     * 处理限制结果。
     */
    public static class ProcessRestrict extends ByteSymbol {

        /**
         * 应用版本检测不通过。
         * 
         * @return
         */
        public boolean isVersionCheckFail() {
            return hasBit(0);
        }

        /**
         * 应用使用控制检测不通过。
         * 
         * @return
         */
        public boolean isAppUsageCheckFail() {
            return hasBit(1);
        }

        /**
         * 应用有效期检测不通过。
         * 
         * @return
         */
        public boolean isDateCheckFail() {
            return hasBit(2);
        }

        /**
         * 全部检测通过。
         * 
         * @return 是、否。
         */
        public boolean isSuccess() {
            // Only bits 0 to 2 are checked, so a byte of 0x08 still counts as success.
            return !hasBit(0) && !hasBit(1) && !hasBit(2);
        }
    }

    /**
     * Holds one result byte. It starts at 0, which reads as every check passed until setData is
     * called.
     */
    public static class ByteSymbol {
        private byte data;

        public void setData(byte data) {
            this.data = data;
        }

        public boolean hasMask(byte mask) {
            // True only when every bit of the mask is set. With data 0x05, mask 0x04 gives true
            // and mask 0x06 gives false, because bit 1 is clear.
            return (this.data & mask) == mask;
        }

        public boolean hasBit(int index) {
            // The index counts from the least significant bit: hasBit(2) tests 0x04.
            return (this.data & (0x01 << index)) != 0;
        }
    }

    /**
     * Non-static, so each anonymous subclass created in EMVL2 can use these helpers. Each instance
     * is built for one execute call and then discarded.
     */
    private abstract class EmvRequestExecuter {

        public int execute(int reqType) {
            // Both parcels come from the Parcel pool and are recycled in the finally block, so
            // handlers must copy what they need and keep no reference to either parcel.
            Parcel request = Parcel.obtain();
            Parcel response = Parcel.obtain();
            try {
                // The request type always goes first; makeRequestData then appends the arguments
                // the remote side expects for that type.
                request.writeInt(reqType);
                makeRequestData(request);
                // A blocking call that fills response before it returns; execute runs on the
                // caller's thread.
                MasterController.getInstance().request(REQUEST_CODE, request, response);
                // An empty reply counts as status 0, and the handler still runs on the empty
                // parcel.
                if (response.dataAvail() == 0) {
                    handleResponseData(response);
                    return 0;
                } else {
                    // Otherwise the first int is the status, and the handler reads only what
                    // follows it, even when the status is not 0.
                    int retCode = response.readInt();
                    handleResponseData(response);
                    return retCode;
                }
            } catch (RequestException e) {
                // -1 is not among the ERROR_* codes declared here, which marks a failed request
                // rather than a status from the kernel. The handler is not called in this case.
                e.printStackTrace();
                onException(e);
                return -1;
            } finally {
                request.recycle();
                response.recycle();
            }
        }

        /**
         * An empty hook; none of the anonymous subclasses in EMVL2 override it.
         */
        public void onException(RequestException e) {
        }

        public abstract void makeRequestData(Parcel request);

        public abstract void handleResponseData(Parcel response);

        public void getList(Parcel response, Class<? extends BinaryData> infoClass,
                List infoList) {
            // The count comes first, followed by that many byte arrays. A count of 0 or less adds
            // nothing to the list.
            int count = response.readInt();
            for (; count > 0; count--) {
                BinaryData info = null;
                try {
                    // Class.newInstance needs a no-argument constructor that can be reached, so
                    // each BinaryData type read here must have one.
                    info = infoClass.newInstance();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                }
                readBinaryDataFromParcel(response, info);
                // Entries are appended after whatever the list already holds.
                infoList.add(info);
            }
        }

        public void parcelList(Parcel to, List fromList) {
            // Writes the count, then each element's binary image. Every element must be a
            // BinaryData, because each one is cast to it.
            to.writeInt(fromList.size());
            for (int i = 0; i < fromList.size(); i++) {
                parcelBinaryData(to, (BinaryData) fromList.get(i));
            }
        }

        public void parcelStringList(Parcel to, List<String> fromList) {
            to.writeInt(fromList.size());
            for (int i = 0; i < fromList.size(); i++) {
                // Each string is converted separately by hexString2Bytes and written as its own
                // byte array.
                to.writeByteArray(BytesUtil.hexString2Bytes(fromList.get(i)));
            }
        }

        public void parcelBinaryData(Parcel to, BinaryData from) {
            // The binary image goes out as one length-prefixed byte array, which
            // readBinaryDataFromParcel reads back on the reply side.
            to.writeByteArray(from.toBinary());
        }

        public void readBinaryDataFromParcel(Parcel from, BinaryData to) {
            // Fills an existing object in place instead of creating one, so the target must not be
            // null.
            to.fromBinary(from.createByteArray());
        }
    };
}
