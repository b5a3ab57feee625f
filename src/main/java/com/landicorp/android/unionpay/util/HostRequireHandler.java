/*
 * Singleton that records host requests as application parameters. Each request method sets its own
 * flag to "true", sets "downloadRetryTimes" to one more than "nLoginNums", and then syncs the
 * parameters. init must run with the application first, because every method uses app.
 */
package com.landicorp.android.unionpay.util;

import com.landicorp.android.finance.app.FinanceApplication;

public class HostRequireHandler {
    private static HostRequireHandler instance = new HostRequireHandler();
    private FinanceApplication app;

    public static HostRequireHandler getInstance() {
        return instance;
    }

    public void init(FinanceApplication app) {
        this.app = app;
    }

    public void relogin() {
        // The flag is written before the retry count; both are persisted only by the sync call
        // that follows.
        app.setApplicationParameter("needRelogin", "true");
        app.setApplicationParameter("downloadRetryTimes", getMaxExecuteNum());
        app.syncApplicationParameters();
    }

    private String getMaxExecuteNum() {
        String retryNum = app.getApplicationParameter("nLoginNums");
        // A missing "nLoginNums" gives "1", and a stored "3" gives "4". A non-numeric value makes
        // parseInt throw NumberFormatException after the caller has already set its flag, so the
        // sync is skipped.
        return (retryNum == null ? "1" : (Integer.parseInt(retryNum) + 1) + "");
    }

    public void uploadStatus() {
        app.setApplicationParameter("needUploadStatus", "true");
        app.setApplicationParameter("downloadRetryTimes", getMaxExecuteNum());
        app.syncApplicationParameters();
    }

    public void downloadMagParameters() {
        app.setApplicationParameter("isMagParamHasNewUpdate", "true");
        app.setApplicationParameter("downloadRetryTimes", getMaxExecuteNum());
        app.syncApplicationParameters();
    }

    public void downloadICParameters() {
        app.setApplicationParameter("needUpdateICParam", "true");
        app.setApplicationParameter("downloadRetryTimes", getMaxExecuteNum());
        app.syncApplicationParameters();
    }

    public void downloadPublicKeys() {
        app.setApplicationParameter("needUpdatePublicKey", "true");
        app.setApplicationParameter("downloadRetryTimes", getMaxExecuteNum());
        app.syncApplicationParameters();
    }

    public void downloadTMSParameters() {
    }

    public void downloadCardBins() {
        app.setApplicationParameter("needUpdateCardBin", "true");
        app.setApplicationParameter("downloadRetryTimes", getMaxExecuteNum());
        app.syncApplicationParameters();
    }
}
