/*
 * Talks to an identity-card reader named "SAMV" through one shared instance. It sends numbered
 * requests via MasterController and reads an int status, plus optional byte arrays, from each
 * reply. Except for setParameter, each request's data starts with the GBK bytes of the device name
 * from obtainRequestData. Card search is asynchronous: searchCard saves and installs an
 * OnSearchListener, and the listener's first matching event, stopSearch or a failed request
 * removes it again through stopSearchLocal. readCardInfo decodes the returned packet into an
 * IDCardInfo, which splits out the text, photo and optional fingerprint and maps the sex and
 * nation codes to names.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.ServiceVariable;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.eptapi.utils.StringUtil;

/**
 * 身份证读取器相关的接口类。
 */
public class IDCardReader {
	
	/**
	 * 表示操作成功。
	 */
    public static final int ERROR_NONE = 0;
    /**
     * 表示参数错误。
     */
    public static final int ERROR_INVALID = 139;
    /**
     * 表示操作超时。
     */
    public static final int ERROR_TIMEOUT = 161;
    /**
     * 表示传输错误。
     */
    public static final int ERROR_TRANERR = 162;
    
    /**
     * RxControl2 参数。
     */
    public static final int PARAM_RXCONTROL2 = 2;
    /**
     * 类型A的接收阈值。
     */
    public static final int PARAM_RXTHRESHOLD_A = 3;
    /**
     * 类型B的接收阈值。
     */
    public static final int PARAM_RXTHRESHOLD_B = 4;
    /**
     * 天线调制电导。
     */
    public static final int PARAM_MODCONDUCTANCE = 5;
    /**
     * 类型A的接收等待时间。
     */
    public static final int PARAM_RXWAIT_A = 6;
    /**
     * 类型B的接收等待时间。
     */
    public static final int PARAM_RXWAIT_B = 7;
    /**
     * 高波特率使能。
     */
    public static final int PARAM_HIGHBAUDRATE_ENABLE = 11;

    /**
     * Created when the class loads, using the no-argument constructor, so getInstance returns a
     * reader bound to the "SAMV" device name.
     */
    private static IDCardReader mInstance = new IDCardReader();
    /**
     * This is the key under which searchCard stored the active search listener in ServiceVariable.
     * The busy check in searchCard and stopSearchLocal both look it up, and it is not reset after
     * removal.
     */
    private int mOnSearchListenerID = 0;

    /**
     * Sent as GBK bytes at the head of request data. It is also compared with the name carried by
     * each search event, so only this reader's events are handled.
     */
    private String deviceName;

    private IDCardReader(String deviceName) {
        this.deviceName = deviceName;
    }
    
    /**
     * 获得IDCardReader实例。
     * @return IDCardReader 实例。
     */
    public static IDCardReader getInstance(){
    	return mInstance;
    }
    
    private IDCardReader(){
    	this("SAMV");
    }

    /**
     * 设置参数。
     * @param key 键。 
     * @param value 值。
     * @return 表示设置是否成功。
     */
    public boolean setParameter(int key, int value) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
        	// Unlike the other requests, the data carries only the key and then the value, without
        	// the device name.
        	data.writeInt(key);
        	data.writeInt(value);
            MasterController.getInstance().request(527, data, reply);
            // Returns true only if the reply holds data and its first int is ERROR_NONE. An empty
            // reply gives false without anything being read.
            return reply.dataAvail() > 0 && reply.readInt() == ERROR_NONE;
        }
        catch (RequestException ex) {
            // A failed request is printed and reported as false instead of being thrown.
            ex.printStackTrace();
        }
        finally {
            data.recycle();
            reply.recycle();
        }
        return false;
    }

    /**
     * 向底层请求搜卡。
     * 
     * @param listener 搜卡监听事件。
     * @throws RequestException 表示抛出异常请求。
     */
    public synchronized void searchCard(OnSearchListener listener)
            throws RequestException {

        // A null listener, or a search already registered under mOnSearchListenerID, makes the
        // call return silently with no request and no exception.
        if(listener == null 
                || ServiceVariable.getListener(mOnSearchListenerID) != null) {
            return;
        }

        // Locked on the listener because onListened and onDetached change its started flag under
        // the same lock. One listener can serve only one search at a time.
        synchronized(listener) {
            if(listener.isStarted()) {
                throw new IllegalArgumentException("one listener cannot be used to listen two devices!");
            }
            listener.setReader(this);
            listener.setStarted(true);
        }

        // Saved before installing and requesting, so stopSearchLocal can find and remove it if the
        // request fails or an event arrives.
        mOnSearchListenerID = ServiceVariable.saveListener(listener);
       
        MasterController.getInstance().installListener(listener);

        Parcel data = obtainRequestData();
        try {
            // No reply parcel is passed, because the outcome comes later through the listener's
            // onListened.
            MasterController.getInstance().request(1793, data, null, listener);
        }
        catch (RequestException ex) {
            // Rolls back the registration and the started flag so the same listener can be passed
            // to searchCard again, then rethrows.
            stopSearchLocal();
            synchronized(listener) {
                listener.setStarted(false);
            }
            throw ex;
        }
        finally {
            data.recycle();
        }
    }
    
    /**
     * 停止搜卡。
     * 
     * @throws RequestException 表示抛出异常请求。
     */
    public synchronized void stopSearch() throws RequestException {
        // The stop request is sent only when a search listener was still registered. Otherwise the
        // call does nothing and contacts no device.
        if(stopSearchLocal()) {
            Parcel data = obtainRequestData();
            try {
                MasterController.getInstance().request(1803, data);
            }
            finally {
                data.recycle();
            }
        }
    }

    /**
     * Removes and uninstalls the saved listener without contacting the device. It returns false
     * when nothing is registered, so a repeated call has no effect.
     */
    private synchronized boolean stopSearchLocal() {
        RemoteListener listener =
                ServiceVariable.removeListener(mOnSearchListenerID);
        if(listener == null) {
            return false;
        }
        MasterController.getInstance().uninstallListener(listener);
        return true;
    }

    /**
     * The caller owns the returned parcel and must recycle it, as each caller here does in its
     * finally block.
     */
    private Parcel obtainRequestData() {
        Parcel data = Parcel.obtain();
        data.writeByteArray(StringUtil.getGBK(deviceName));
        return data;
    }
    
    /**
     * 复位读卡器与身份证之间的通信。
     * 
     * @return 复位结果：0操作正确，其他错误
     * @throws RequestException 表示抛出异常请求。
     */
    public int reset() throws RequestException {
        Parcel data = obtainRequestData();
        Parcel reply = Parcel.obtain();
        try {
            // Returns the first int of the reply unchanged. A RequestException propagates, and
            // both parcels are still recycled.
            MasterController.getInstance().request(1797, data, reply);
            int result = reply.readInt();
            return result;
        }
        finally {
            data.recycle();
            reply.recycle();
        }
    }
    
    /**
     * 冷复位读卡器与身份证之间的通信。
     * 
     * @return 复位结果：0操作正确，其他错误
     * @throws RequestException 表示抛出异常请求。
     */
    public int coldReset() throws RequestException {
        Parcel data = obtainRequestData();
        Parcel reply = Parcel.obtain();
        try {
            // Follows the same pattern as reset, but with its own request code.
            MasterController.getInstance().request(1798, data, reply);
            int result = reply.readInt();
            return result;
        }
        finally {
            data.recycle();
            reply.recycle();
        }
    }
    
    /**
     * 读取身份证的卡片信息。
     * 
     * @return 身份证卡信息：IDCardInfo
     * @throws RequestException 表示抛出异常请求。
     */
    public IDCardInfo readCardInfo() throws RequestException {
    	// The public form always asks for the photo to be decoded too.
    	return readCardInfo(true);
    }

    private IDCardInfo readCardInfo(boolean readImage) throws RequestException {
        Parcel data = obtainRequestData();
        Parcel reply = Parcel.obtain();
        try {
            // The reply starts with a status int. On ERROR_NONE it is followed by the raw card
            // packet, which IDCardInfo.setData parses.
            MasterController.getInstance().request(1794, data, reply);
            int result = reply.readInt();
            // An IDCardInfo is returned even on failure. In that case only the error code is set,
            // and isValid reports false.
            IDCardInfo info = new IDCardInfo();
            if (result == ERROR_NONE) {
                info.setData(reply.createByteArray());
                if(readImage){
                	// 将头像原始数据解码
                	data.recycle();
                	data = obtainRequestData();
                	data.writeByteArray(info.getPicture());
                	// Rewinding lets the same reply parcel take the answer to the second request.
                	reply.setDataPosition(0);
                	// Sends the device name followed by the raw photo bytes taken from the first
                	// reply.
                	MasterController.getInstance().request(1805, data, reply);
                    // If decoding fails, the undecoded photo bytes from the packet stay in the
                    // info.
                    if (reply.readInt() == ERROR_NONE) {
                    	info.setPicture(reply.createByteArray());
                    }
                }
            }       
            // The stored error is the status of the card read, not the status of the photo
            // decoding.
            info.setErrorCode(result);
            return info;
        }
        finally {
            data.recycle();
            reply.recycle();
        }
    }
  
    /**
     * 检测身份证读卡器与身份证之间的状态。
     * 
     * @return 状态码
     * @throws RequestException 表示抛出异常请求。
     */
    public int checkStatus() throws RequestException {
        Parcel data = obtainRequestData();
        Parcel reply = Parcel.obtain();
        try {
            // Returns the status int reported for the reader and card, as it is.
            MasterController.getInstance().request(1799, data, reply);
            int result = reply.readInt();
            return result;
        }
        finally {
            data.recycle();
            reply.recycle();
        }
    }
    
    /**
     * 获取读卡器控制板软件版本。
     * 
     * @param bytesbuffer 返回信息。
     * @return 0:操作正确，其他错误
     * @throws RequestException 表示抛出异常请求。
     */
    public int getControlVersion(BytesBuffer bytesbuffer) throws RequestException {
        Parcel data = obtainRequestData();
        Parcel reply = Parcel.obtain();
        try {
            MasterController.getInstance().request(1800, data, reply);
            int result = reply.readInt();
            // bytesbuffer is written only on ERROR_NONE, and it must be non-null then because it
            // is used without a check.
            if (result == ERROR_NONE) {
                bytesbuffer.setData(reply.createByteArray());
            }
            return result;
        }
        finally {
            data.recycle();
            reply.recycle();
        }
    }
    
    /**
     * 读取读卡器控制板数据。
     * 
     * @param bytesbuffer 返回数据。
     * @return 返回操作码
     * @throws RequestException 表示抛出异常请求。
     */
    public int readControlData(BytesBuffer bytesbuffer) throws RequestException {
        Parcel data = obtainRequestData();
        Parcel reply = Parcel.obtain();
        try {
            MasterController.getInstance().request(1801, data, reply);
            int result = reply.readInt();
            // Same contract as getControlVersion: the buffer keeps its old contents unless the
            // status is ERROR_NONE.
            if (result == ERROR_NONE) {
                bytesbuffer.setData(reply.createByteArray());
            }
            return result;
        }
        finally {
            data.recycle();
            reply.recycle();
        }
    }
    
    /**
     * 寻卡。
     * 
     * @param bytesbuffer 返回卡片信息。
     * @return 操作码
     * @throws RequestException 表示抛出异常请求。
     */
    public int selectCard(BytesBuffer bytesbuffer) throws RequestException {
        Parcel data = obtainRequestData();
        Parcel reply = Parcel.obtain();
        try {
            MasterController.getInstance().request(1802, data, reply);
            int result = reply.readInt();
            if (result == ERROR_NONE) {
                // Here a null buffer is allowed, which is how selectCard() drops the returned card
                // data.
                if(bytesbuffer != null) bytesbuffer.setData(reply.createByteArray());
            }
            return result;
        }
        finally {
            data.recycle();
            reply.recycle();
        }
    }
    
    /**
     * 寻卡。
     * 
     * @return 操作码
     * @throws RequestException 表示抛出异常请求。
     */
    public int selectCard() throws RequestException{
    	return selectCard(null);
    }
        
    /**
     * 结束卡片操作。
     * @throws RequestException 表示抛出异常请求。
     */
    public void doFinal() throws RequestException {
        Parcel data = obtainRequestData();
        try {
            // Sends only the device name and reads no reply, so a failure shows up only as a
            // RequestException.
            MasterController.getInstance().request(1804, data);
        }
        finally {
            data.recycle();
        }
    }

    /**
     * IDCardInfo 表示身份证信息类。
     */
    public class IDCardInfo {
    	
    	/**
    	 * The text fields are filled only by setTextInfo, so they stay null when the card read
    	 * failed.
    	 */
    	private String name;
        private String sex;
        private String nation;
        private String birthday;
        private String address;
        private String idcode;
        private String sdate;
        private String tdate;
        private String department;
        /**
         * Holds the decoded photo when the second request succeeded, and otherwise the raw photo
         * bytes from the packet.
         */
        private byte[] picData;
        private byte[] fingerPrint;
        private int error;
        
        /**
         * Private, so only the enclosing reader creates instances, each tied to that reader
         * because this is an inner class.
         */
        private IDCardInfo() {
        }
        
        void setErrorCode(int error){
        	this.error = error;
        }
        
        /**
         * 获取身份证错误码。
         * 
         * @return 身份证错误码。
         */
        public int getErrorCode(){
        	return this.error;
        }
        /**
         * 身份证是否有效。
         * 
         * @return true表示有效。
         */
        public boolean isValid(){
        	// idcode is non-null exactly when setTextInfo ran, since trim never returns null.
        	return idcode != null;
        }
        
        /**
         * 返回姓名。
         * 
         * @return 姓名。
         */
        public String getName(){
        	return this.name;
        }
        
        /**
         * 返回性别。
         * 
         * @return 性别。
         */
        public String getSex(){
        	return this.sex;
        }
        
        /**
         * 返回民族。
         * 
         * @return 民族。
         */
        public String getNation(){
        	return this.nation;
        }
        
        /**
         * 返回出生日期。
         * 
         * @return 出生日期。
         */
        public String getBirthday(){
        	return this.birthday;
        }
        
        /**
         * 返回地址。
         * 
         * @return 地址。
         */
        public String getAddress(){
        	return this.address;
        }
        
        /**
         * 返回身份证号。 
         * 
         * @return 身份证号。
         */
        public String getIdCode(){
        	return this.idcode;
        }
        
        /**
         * 签发机关。 
         * 
         * @return 签发机关。
         */
        public String getDepartment(){
        	return this.department;
        }
        
        /**
         * 签发日期。 
         * 
         * @return 签发日期。
         */
        public String getSignDate(){
        	return this.sdate;
        }
        
        /**
         * 过期日期。 
         * 
         * @return 过期日期。
         */
        public String getExpiredDate(){
        	return this.tdate;
        }
        
        /**
         * 头像数据。 
         * 
         * @return 头像数据。
         */
        public byte[] getPicture(){
        	return this.picData;
        }   
        
        /**
         * 指纹数据。 
         * 
         * @return 指纹数据。
         */
        public byte[] getFingerPrint(){
        	return this.fingerPrint;
        }
        
        /**
         * 有无指纹数据。 
         * 
         * @return 有无指纹数据。
         */
        public boolean hasFingerPrint(){
        	// fingerPrint stays null unless setData finds a positive fingerprint length.
        	return this.fingerPrint != null;
        }
        
        void setFingerPrint(byte[] fingerPrint) {
            this.fingerPrint = fingerPrint;
        }

		/**
		 * Packet layout: two length bytes for the text, two for the photo, then the text, then the
		 * photo. After those comes an optional two-byte fingerprint length followed by the
		 * fingerprint. The lengths use the byte order of BytesUtil.bytesToInt.
		 */
		void setData(byte[] contentBytes){
			//文字信息长度
        	int iTextLen = BytesUtil.bytesToInt(new byte[]{(byte)contentBytes[0], (byte)contentBytes[1]});
        	//图片数据长度
        	int wlt_len = BytesUtil.bytesToInt(new byte[]{(byte)contentBytes[2], (byte)contentBytes[3]});
        	//从包数据中获取身份证的文字信息
        	setTextInfo(BytesUtil.subBytes(contentBytes, 4, iTextLen));
        	
			// The photo starts right after the 4-byte header and the text.
			setPicture(BytesUtil.subBytes(contentBytes, 4+iTextLen, wlt_len));
			
			// For example, a text length of 256 and a photo length of 1024 put the fingerprint
			// length at index 1284. It is read only when the packet is at least 1286 bytes long.
			int fingerPrintLenIndex = 4 + iTextLen + wlt_len;
			if (fingerPrintLenIndex + 2 <= contentBytes.length) {
				int fpLen = BytesUtil.bytesToInt(new byte[] {
						(byte) contentBytes[fingerPrintLenIndex],
						(byte) contentBytes[fingerPrintLenIndex + 1] });
				// A zero fingerprint length leaves fingerPrint null, so hasFingerPrint reports
				// false.
				if (fpLen > 0) {
					setFingerPrint(BytesUtil.subBytes(contentBytes,
							fingerPrintLenIndex + 2, fpLen));
				}
			}
		}
		
		/**
		 * Fixed character offsets: name 0 to 14, sex 15, nation 16 to 17, birthday 18 to 25,
		 * address 26 to 60, ID number 61 to 78, authority 79 to 93, issue date 94 to 101, and the
		 * expiry date from 102.
		 */
		void setTextInfo(byte[] idText){
			char[] data = utf16ArrayToCharArray(idText);
			// trim drops leading and trailing whitespace and control characters. The sex field and
			// both dates are kept untrimmed.
			this.name = new String(data, 0, 15).trim();								//姓名
        	this.sex =  new String(data, 15, 1);									//性别
        	this.nation =  new String(data, 16, 2).trim();							//民族
        	this.birthday = new String(data, 18, 8).trim();							//出生日期
        	this.address = new String(data, 26, 35).trim();							//地址
        	this.idcode = new String(data, 61, 18).trim();							//身份证
        	this.department = new String(data, 79, 15).trim();						//签发机关
        	this.sdate = new String(data, 94, 8);									//签发日期
        	// A text block of 220 bytes is 110 chars, so an 8-char expiry date ends exactly at
        	// char 110. Shorter blocks take only 4 chars.
        	this.tdate = new String(data, 102, idText.length < 220? 4 :8);			//截止日期
        	// Numeric codes are mapped to names, for example nation "01" parses to 1 and becomes
        	// 汉. A code with no mapping keeps its digits. A non-numeric field makes
        	// Integer.parseInt throw NumberFormatException out of setData.
        	String sexString = convertSex(Integer.parseInt(sex));
        	if(sexString != null) sex = sexString;
        	String nationString = convertNation(Integer.parseInt(nation));
        	if(nationString != null) nation = nationString;
		}
		
		void setPicture(byte[] data){
			this.picData = data;
		}
		
		/**
		 * Each byte pair is little-endian, with the second byte as the high half. For example,
		 * bytes 0x31 0x00 give char 0x0031. An odd trailing byte is ignored.
		 */
		private char[] utf16ArrayToCharArray(byte[] idText){
			//将UTF-16LE字节数据转换为char类型
        	char[] chars = new char[idText.length / 2];
        	for(int ix = 0; ix < chars.length; ix++) {
        		chars[ix] = (char)((idText[ix * 2 + 1] & 0xff) << 8 | idText[ix * 2] & 0xff);
    		}
        	return chars;
		}
		
		/**
		 * Returns null for any code other than 1, 2 or 9, which leaves the raw digit in sex.
		 */
		private String convertSex(int code){
			if(code == 1)
				return "男";
			if(code == 2)
				return "女";
			if(code == 9)
				return "其他";
			else
				return null;
		}
		
		/**
		 * Codes 1 to 56 have names. Any other code returns null, and the digits stay in nation.
		 */
		private String convertNation(int code){
			
			switch(code){
				case 1: return "汉";
				case 2: return "蒙古";
				case 3: return "回";
				case 4: return "藏";
				case 5: return "维吾尔";
				case 6: return "苗";
				case 7: return "彝";
				case 8: return "壮";
				case 9: return "布依";
				case 10: return "朝鲜";
				case 11: return "满";
				case 12: return "侗";
				case 13: return "瑶";
				case 14: return "白";
				case 15: return "土家";
				case 16: return "哈尼";
				case 17: return "哈萨克";
				case 18: return "傣";
				case 19: return "黎";
				case 20: return "傈僳";
				case 21: return "佤";
				case 22: return "畲";
				case 23: return "高山";
				case 24: return "拉祜";
				case 25: return "水";
				case 26: return "东乡";
				case 27: return "纳西";
				case 28: return "景颇";
				case 29: return "柯尔克孜";
				case 30: return "土";
				case 31: return "达斡尔";
				case 32: return "仫佬";
				case 33: return "羌";
				case 34: return "布朗";
				case 35: return "撒拉";
				case 36: return "毛南";
				case 37: return "仡佬";
				case 38: return "锡伯";
				case 39: return "阿昌";
				case 40: return "普米";
				case 41: return "塔吉克";
				case 42: return "怒";
				case 43: return "乌孜别克";
				case 44: return "俄罗斯";
				case 45: return "鄂温克";
				case 46: return "德昂";
				case 47: return "保安";
				case 48: return "裕固";
				case 49: return "京";
				case 50: return "塔塔尔";
				case 51: return "独龙";
				case 52: return "鄂伦春";
				case 53: return "赫哲";
				case 54: return "门巴";
				case 55: return "珞巴";
				case 56: return "基诺";
				default :
					return null;
			}
		}
		
		public String toString(){
			// Shows only the ID number, which is null when the read failed.
			return "IDCardInfo : " + idcode;
		}
    }
     
    /**
     * OnSearchListener 表示搜卡监听事件。
     */
    public static abstract class OnSearchListener extends RemoteListener {

        /**
         * Set by searchCard under the listener lock. It is cleared by onListened, by onDetached or
         * by a failed request. A listener still marked started is rejected by searchCard.
         */
        private boolean started;
        /**
         * Bound by searchCard before installation, and onListened uses it without a null check.
         */
        private IDCardReader reader;

        /**
         * Same value as the request code that searchCard sends.
         */
        private static final int ID = 1793;
        public static final int ERROR_TIMEOUT = 138;
        public static final int ERROR_TRANERR = 162;
        public static final int ERROR_FAILED = 143;

        /**
         * 构造函数。
         */
        public OnSearchListener() {
            super();
        }

        /**
         * 构造函数。
         * 
         * @param handler 事件处理。
         */
        public OnSearchListener(PausableHandler handler) {
            super(handler);
        }

        protected final void onListened(Parcel resultData) {
            // Each event carries a device name first. Events for another name are ignored and
            // leave the search registered.
            String deviceName = resultData.readString();
            if(deviceName.equals(reader.deviceName)) {	
                IDCardReader reader = this.reader;
                synchronized(this) {
                    // started is cleared and the listener removed before the callbacks run, so
                    // onCardPass or onFail may start a new search with this listener.
                    this.setStarted(false);
                }
                reader.stopSearchLocal();  
                // The status follows the name. On ERROR_NONE, a byte array with the card data
                // follows the status.
                int result = resultData.readInt();
                if(result == ERROR_NONE) {
                	this.onCardPass(resultData.createByteArray());
                }
                else {
                    this.onFail(result);
                }
            }
        }
        
        void setReader(IDCardReader device) {
            this.reader = device;
        }

        /**
         * 获得IDCardReader实例对象。
         * 
         * @return IDCardReader实例对象。
         */
        public IDCardReader getReader() {
            return this.reader;
        }

        void setStarted(boolean started) {
            this.started = started;
        }

        boolean isStarted() {
            return this.started;
        }

        /**
         * 获取监听事件ID。
         * 
         * @return 监听事件ID
         */
        public int getEventId() {
            return ID;
        }
        
        /**
         * 当监听事件被去除时调用。
         */
        public void onDetached() {
            // Clearing started lets this listener be passed to searchCard again once it is
            // detached.
            synchronized(this) {
                this.setStarted(false);
            }
        }

        /**
         * 当搜寻身份证成功调用。
         *  @param data 身份证信息数据。
         */
        public abstract void onCardPass(byte[] data);

        /**
         * 当搜寻身份证失败调用。
         * @param error 错误码。
         */
        public abstract void onFail(int error);
    }
}
