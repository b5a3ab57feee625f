/*
 * Pairs a module name with a file name and declares native queries for existence, first run, and
 * string or boolean values by key with a default.
 */
package com.landicorp.android.eptapi.file;

/**
 * 应用级别的全局数据文件
 */
public class IParameterFile {
    static {
        // Runs once at class load, so the native methods resolve before any instance exists.
        System.loadLibrary("eptand_jni");
    }

    private String moduleName;
    private String fileName;

    public IParameterFile(String moduleName, String fileName) {
        super();
        this.moduleName = moduleName;
        this.fileName = fileName;
    }

    protected String getModuleName() {
        return moduleName;
    }

    protected String getFileName() {
        return fileName;
    }

    public native boolean isExists();

    public native boolean isFirstRun();

    public native String getString(String key, String defaultParam);

    public native boolean getBoolean(String key, boolean defaultParam);


}
