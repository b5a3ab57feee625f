/*
 * Keeps one shared object of string fields, each read and written through a plain getter/setter
 * pair. A single eager instance is reached through getInstance, so a value set anywhere is the
 * value every caller reads afterwards. Apart from id, every field starts as null and holds
 * whatever string it was last given. The setters do no checking or conversion and do no locking.
 * id starts from the inherited DEFAULT_ID. The class itself holds no logic beyond these accessors.
 */
package com.landicorp.android.unionpay.data;

/**
 * The one pending "script result notification" (脚本处理结果通知), kept in table emv_script so that
 * it survives a restart. Each getter/setter pair is one column of the table; sync writes them,
 * init reads them back and clear drops the record once the notification is delivered.
 */
public class EmvScriptManager extends SimpleRecordManager
{
    /**
     * Built once when the class is loaded; getInstance never returns any other object and never
     * returns null.
     */
    private static EmvScriptManager instance = new EmvScriptManager();

    /**
     * Starts at the inherited default, so the record has an id even before setId is ever called.
     */
    private String id = DEFAULT_ID;
    /**
     * The remaining fields start as null until they are set. A getter called first therefore
     * returns null, and callers must allow for that.
     */
    private String icData;
    private String pan;
    private String procCode;
    private String amount;
    private String im;
    private String cardSn;
    private String acceptance;
    private String referenceNo;
    private String authNo;
    private String terminalId;
    private String merchantId;
    private String currency;
    private String terminalCap;
    private String icCondition;
    private String batch;
    private String trace;
    private String date;

    /**
     * Every caller shares this one object. Fields set during one transaction stay in place until
     * they are overwritten.
     */
    public static EmvScriptManager getInstance() {
        return instance;
    }

    public String getId() {
        return id;
    }

    /**
     * Replaces the id without any checking; a null is kept as null.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getIcData() {
        return icData;
    }

    public void setIcData(String icData) {
        this.icData = icData;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getProcCode() {
        return procCode;
    }

    public void setProcCode(String procCode) {
        this.procCode = procCode;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getIm() {
        return im;
    }

    public void setIm(String im) {
        this.im = im;
    }

    public String getCardSn() {
        return cardSn;
    }

    public void setCardSn(String cardSn) {
        this.cardSn = cardSn;
    }

    public String getAcceptance() {
        return acceptance;
    }

    public void setAcceptance(String acceptance) {
        this.acceptance = acceptance;
    }

    public String getReferenceNo() {
        return referenceNo;
    }

    public void setReferenceNo(String referenceNo) {
        this.referenceNo = referenceNo;
    }

    public String getAuthNo() {
        return authNo;
    }

    public void setAuthNo(String authNo) {
        this.authNo = authNo;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getTerminalCap() {
        return terminalCap;
    }

    public void setTerminalCap(String terminalCap) {
        this.terminalCap = terminalCap;
    }

    public String getIcCondition() {
        return icCondition;
    }

    public void setIcCondition(String icCondition) {
        this.icCondition = icCondition;
    }

    public String getBatch() {
        return batch;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public String getTrace() {
        return trace;
    }

    public void setTrace(String trace) {
        this.trace = trace;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
