/*
 * Holds the settings for one offline PIN verification: the card token, PIN format, optional random
 * bytes, verify-command format and a nested public-key record. The constructors only assign fields
 * and check nothing, and every field is public and mutable, so callers may change any value after
 * construction.
 */
package com.landicorp.pinpad;

/**
 * @class PinVerifyCfg
 * @brief 基础PIN验证配置.
 */
public class PinVerifyCfg {
    public int mIcCardToken;
    public byte mFmtOfPin;
    public byte[] mRandom;   //!< 可空.
    public PinEncPublicKey mPinKey; //!< 可为空.
    public byte mVerifyCmdFmt; //!< 验证指令的格式,0为默认.
    
    public static final byte FOPTBV_PLAIN_TEXT=0;           //!< 脱机明文PIN验证
    public static final byte FOPTBV_ENCRYPTED_BY_PUBLIC_KEY=1; //!< 脱机密文PIN验证
    
    public static final byte VCF_DEFAULT=0;//!< 默认.

    /**
     * 构造对象
     * @param icCardToken IC序列号
     * @param mode PINBLOCK的填充模式
     * @param random 随机数
     * @param mVerifyCmdFmt 验证指令的格式, 0为默认
     */
    public PinVerifyCfg(int icCardToken,byte mode,byte[] random, byte mVerifyCmdFmt){
        this.mIcCardToken = icCardToken;
        this.mFmtOfPin = mode;
        this.mRandom = random;
        this.mVerifyCmdFmt = mVerifyCmdFmt;
        // An empty key object is created here so that mPinKey is never null after this
        // constructor.
        this.mPinKey = new PinEncPublicKey();
    }
    /**
     * 构造对象
     * @param icCardToken IC序列号
     * @param mode PINBLOCK的填充模式
     * @param random 随机数
     * @param pinKey 公钥
     * @param mVerifyCmdFmt 验证指令的格式, 0为默认
     */
    public PinVerifyCfg(int icCardToken,byte mode,byte[] random, PinEncPublicKey pinKey, byte mVerifyCmdFmt){
        this.mIcCardToken = icCardToken;
        this.mFmtOfPin = mode;
        this.mRandom = random;
        // The key is stored by reference, so a null argument leaves mPinKey null, unlike the other
        // two constructors.
        this.mPinKey = pinKey;
        this.mVerifyCmdFmt = mVerifyCmdFmt;
    }
    /**
     * 构造对象
     */
    public PinVerifyCfg(){
        // The primitive fields stay 0, which equals FOPTBV_PLAIN_TEXT and VCF_DEFAULT; mRandom
        // stays null.
        this.mPinKey = new PinEncPublicKey();
    }
    /**
     * @class PinEncPublicKey
     * @brief 公钥结构.
     */
    public static class PinEncPublicKey {
        public static final int PEUK_RID_BYTE_LEN       = 5;
        public static final int PEUK_MOD_MIN_BIT_LEN    = 508;
        public static final int PEUK_MOD_MAX_BIT_LEN    = 2048;
        /**
         * 2048 / 8 gives a 256-byte modulus buffer.
         */
        public static final int PEUK_MOD_BYTE_LEN       = PEUK_MOD_MAX_BIT_LEN/8;
        public static final int PEUK_EXP_MAX_BIT_LEN    = 1024;
        /**
         * 1024 / 8 gives 128 bytes.
         */
        public static final int PEUK_EXP_BYTE_LEN       = PEUK_EXP_MAX_BIT_LEN/8;
        public static final int PEUK_EXPIRED_DATA_LEN   =  4;
        public static final int PEUK_HASH_BYTE_LEN      = 20;
        
        public byte[] mRid;         //!< 为长度为5的9F06字段字节数组.
        public byte mIndex;
        public byte[] mMod; //!< 模
        public byte[] mExp; //!< 指数
        public byte[] mExpiredDate; //!< 过期日期
        public byte mHasHash;       //<! Hash校验标志
        public byte[] mHash;        //<! Hash

        /**
         * Arrays are kept by reference, and their lengths are not checked against the constants
         * above.
         */
        public PinEncPublicKey(byte[] rid, byte index, byte[] mod, byte [] exp, byte[] expireddate, byte mHasHash, byte[] mHash) {
            this.mRid = rid;
            this.mIndex = index;
            this.mMod = mod;
            this.mExp = exp;
            this.mExpiredDate = expireddate;
            this.mHasHash = mHasHash;
            this.mHash = mHash;
        }
        /**
         * Leaves every array null and both byte fields 0.
         */
        public PinEncPublicKey(){}
    }
}
