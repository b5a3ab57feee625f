/*
 * Reads terminal settings from response field 62, stored as a run of entries. Each entry is a
 * two-digit decimal tag followed by a value whose width is fixed by that tag. saveParameters
 * strips each tag and passes the rest to getConfig. getConfig stores the value in persistent
 * settings or communication parameters and leaves the width it used in nRetLen. The loop then
 * drops that many chars and repeats until its 160-char budget runs out. mContext and nRetLen are
 * fields shared by the two methods, so getConfig depends on saveParameters having set mContext
 * first.
 */
package com.landicorp.android.unionpay.executable;

import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.communicate.Communication;
import com.landicorp.android.finance.transaction.util.FieldTypeUtil;

import java.io.UnsupportedEncodingException;

public class SaveParameters {
	/**
	 * Holds field 62 after grantParameters; it is cut down in place as each entry is read.
	 */
	String respField62 ;
	TransactionContext mContext;
	/**
	 * nRetLen is the value width getConfig last consumed. nLen is the remaining char budget, which
	 * the loop lowers by 2 plus nRetLen per entry.
	 */
	int nRetLen,nLen;
	String tag;
    public String saveParameters(TransactionContext context){
    	context.grantParameters(this);
    	mContext = context;
    	// A field of 2 chars or fewer holds no full entry and ends with a length error.
    	if(respField62.length() > 2){
        	respField62 = FieldTypeUtil.shrinkRaw(respField62);
        	// Entries that start beyond the first 160 chars are never read.
        	nLen = respField62.length()>160?160:respField62.length();//最多处理160个字符
        	nRetLen = 0;
        	do{
	        		// Example: "1160" gives tag "11", value "60" stored as appType, and nRetLen 2.
	        		// The field is then empty and nLen drops by 4.
	        		tag = respField62.substring(0, 2);
	        		respField62 = respField62.substring(2);
	        		nLen -= 2;
	        		// An unknown tag returns "error" here before any later entries are read;
	        		// settings saved for earlier entries stay saved.
	        		if(getConfig(tag, respField62).equals("error")){
	        			context.setValue("error", "参数传递失败");
	        			return "error";
	        		}
	        		// This skips the value just read, so the next loop pass starts on a tag.
	        		respField62 = respField62.substring(nRetLen);
	        		nLen -=nRetLen;
        	}while(nLen>0);		
        	
        	return "success";
    	}else{
    		context.setValue("error", "参数传递长度错误");
    		return "error";
    	}
    }
    
    private String getConfig(String tag, String sourceBuf) {
                     
        // The tag is parsed as decimal, so "27" reaches case 0x1B (27); a non-digit tag throws
        // NumberFormatException.
        int nFlag=Integer.parseInt(tag);
        
        String tmp;
        switch(nFlag)
        {
            case 11:
                tmp=sourceBuf.substring(0,2);
                nRetLen=2;
                mContext.setPersistenceValue("appType",tmp);
                break;
            case 12:
                tmp=sourceBuf.substring(0,2);
                // parseInt drops leading zeros, so "06" becomes timeout "6"; the Communication
                // parameters are synced straight away.
                Communication.getInstance().setParameter("timeout", String.valueOf(Integer.parseInt(tmp)));
                Communication.getInstance().syncParameters();
                nRetLen=2;
                break;
            case 13:
                tmp=sourceBuf.substring(0,1);
                Communication.getInstance().setParameter("modem.recallTimes", tmp);
                Communication.getInstance().syncParameters();
                nRetLen=1;
                break;
            case 14:
                tmp=sourceBuf.substring(0,14);
                int nIdx=tmp.indexOf(' ');
                if(nIdx<=0) nIdx=14;
                tmp=tmp.substring(0,nIdx);
                nRetLen=14;
                break;
            case 15:
                tmp=sourceBuf.substring(0,14);
                nIdx=tmp.indexOf(' ');
                if(nIdx<=0) nIdx=14;
                tmp=tmp.substring(0,nIdx);
                nRetLen=14;
                break;
            case 16:
                tmp=sourceBuf.substring(0,14);
                nIdx=tmp.indexOf(' ');
                if(nIdx<=0) nIdx=14;
                tmp=tmp.substring(0,nIdx);
                nRetLen=14;
                break;
            case 17:
                tmp=sourceBuf.substring(0,14);
                nIdx=tmp.indexOf(' ');
                // The value is cut at the first space. A space at index 0, or no space at all,
                // keeps all 14 chars, so "12345" padded with spaces is stored as "12345".
                if(nIdx<=0) nIdx=tmp.length();
                tmp=tmp.substring(0,nIdx);
                mContext.setPersistenceValue("inqTelNo", tmp);
                nRetLen=14;
                break;
                
            case 18:
                tmp=sourceBuf.substring(0,1);
                // Only "1" gives "true"; any other char is stored as "false".
                mContext.setPersistenceValue("fee", String.valueOf(tmp.equals("1")));
                nRetLen=1;
                break;
                
            case 19:
                tmp=sourceBuf.substring(0,2);
                mContext.setPersistenceValue("feeRate", tmp);
                nRetLen=2;
                break;
                
            case 20:
            	tmp=sourceBuf.substring(0,1);
            	mContext.setPersistenceValue("handInput", String.valueOf(tmp.equals("1")));
            	nRetLen=1;
                break;
            case 21:
            	tmp=sourceBuf.substring(0,1);
            	mContext.setPersistenceValue("autoLogout",String.valueOf(tmp.equals("1")));
            	nRetLen=1;
            	break;
            case 22:
            	tmp=sourceBuf.substring(0,40);
            	// The 40-char merchant name is decoded from GBK bytes, with padding trimmed.
            	tmp=gbk(tmp);
            	mContext.setPersistenceValue("merchantName", tmp);
            	nRetLen=40;
            	break;
            	
            case 23:
                tmp=sourceBuf.substring(0,1);
                mContext.setPersistenceValue("upOfflineCount", tmp);
                // The same one-digit value is stored under both keys.
                mContext.setPersistenceValue("reversalMaxTimes",tmp);    
                nRetLen=1;
                break;
            case 24:
            	tmp=sourceBuf.substring(0,1);
            	nRetLen=1;
                break;
            case 25:
            	tmp=sourceBuf.substring(0,1);
            	// Stored one higher than sent, so "0" becomes index "1".
            	mContext.setPersistenceValue("pinpad.mainkeyIndex",String.valueOf(Integer.parseInt(tmp)+1));
            	nRetLen=1;
                break;
            case 26:
            	tmp=sourceBuf.substring(0,4);
            	// Four chars of bit flags. Each bit of chars 0 to 2 is tested, but of char 3 only
            	// bit 0x80. Some bits feed several keys: bit 0x08 of char 1 sets both qpbocSale
            	// and ecSupport.
            	mContext.setPersistenceValue("query", String.valueOf((tmp.charAt(0)&0x80)==0x80));
            	mContext.setPersistenceValue("preAuth", String.valueOf((tmp.charAt(0)&0x40)==0x40));
            	mContext.setPersistenceValue("authVoid", String.valueOf((tmp.charAt(0)&0x20)==0x20));
            	mContext.setPersistenceValue("confirm", String.valueOf((tmp.charAt(0)&0x10)==0x10));
            	mContext.setPersistenceValue("confirmVoid", String.valueOf((tmp.charAt(0)&0x08)==0x08));
            	mContext.setPersistenceValue("sale", String.valueOf((tmp.charAt(0)&0x04)==0x04));
            	mContext.setPersistenceValue("cancel", String.valueOf((tmp.charAt(0)&0x02)==0x02));
            	mContext.setPersistenceValue("refund", String.valueOf((tmp.charAt(0)&0x01)==0x01));
            	
            	mContext.setPersistenceValue("offlinePur", String.valueOf((tmp.charAt(1)&0x80)==0x80));
            	mContext.setPersistenceValue("adjust", String.valueOf((tmp.charAt(1)&0x40)==0x40));
            	mContext.setPersistenceValue("offConfirm", String.valueOf((tmp.charAt(1)&0x20)==0x20));
            	mContext.setPersistenceValue("sendScript", String.valueOf((tmp.charAt(1)&0x10)==0x10));
            	mContext.setPersistenceValue("qpbocSale", String.valueOf((tmp.charAt(1)&0x08)==0x08));
            	mContext.setPersistenceValue("ecSupport", String.valueOf((tmp.charAt(1)&0x08)==0x08));
            	mContext.setPersistenceValue("addPreAuth", String.valueOf((tmp.charAt(1)&0x04)==0x04));
            	mContext.setPersistenceValue("epSale", String.valueOf((tmp.charAt(1)&0x02)==0x02));
            	
            	mContext.setPersistenceValue("epLoad", String.valueOf((tmp.charAt(1)&0x02)==0x02));
            	mContext.setPersistenceValue("epLoadU", String.valueOf((tmp.charAt(1)&0x02)==0x02));
            	mContext.setPersistenceValue("epLoadCash", String.valueOf((tmp.charAt(1)&0x02)==0x02));
            	
            	mContext.setPersistenceValue("fqSale", String.valueOf((tmp.charAt(1)&0x01)==0x01));
            	mContext.setPersistenceValue("fqVoid", String.valueOf((tmp.charAt(2)&0x80)==0x80));
            	mContext.setPersistenceValue("yljfSale", String.valueOf((tmp.charAt(2)&0x40)==0x40));
            	mContext.setPersistenceValue("jfSale", String.valueOf((tmp.charAt(2)&0x40)==0x40));
            	mContext.setPersistenceValue("jfVoid", String.valueOf((tmp.charAt(2)&0x20)==0x20));
            	
            	mContext.setPersistenceValue("ecLoad", String.valueOf((tmp.charAt(2)&0x10)==0x10));
            	mContext.setPersistenceValue("ecLoadU", String.valueOf((tmp.charAt(2)&0x10)==0x10));
            	mContext.setPersistenceValue("ecLoadCash", String.valueOf((tmp.charAt(2)&0x10)==0x10));
            	mContext.setPersistenceValue("ecLoadCashVoid", String.valueOf((tmp.charAt(2)&0x10)==0x10));
            	
            	mContext.setPersistenceValue("edjh", String.valueOf((tmp.charAt(2)&0x08)==0x08));
            	mContext.setPersistenceValue("edjhVoid", String.valueOf((tmp.charAt(2)&0x04)==0x04));
            	mContext.setPersistenceValue("motoSale", String.valueOf((tmp.charAt(2)&0x02)==0x02));
            	
            	mContext.setPersistenceValue("motoPreAuth", String.valueOf((tmp.charAt(2)&0x01)==0x01));
            	mContext.setPersistenceValue("motoAuthVoid", String.valueOf((tmp.charAt(2)&0x01)==0x01));
            	mContext.setPersistenceValue("motoConfirm", String.valueOf((tmp.charAt(2)&0x01)==0x01));
            	mContext.setPersistenceValue("motoConfirmOff", String.valueOf((tmp.charAt(2)&0x01)==0x01));
            	mContext.setPersistenceValue("motoConfirmVoid", String.valueOf((tmp.charAt(2)&0x01)==0x01));
            	mContext.setPersistenceValue("motoCardholderVerify", String.valueOf((tmp.charAt(2)&0x01)==0x01));
        		mContext.setPersistenceValue("magLoadCash", String.valueOf((tmp.charAt(3)&0x80)==0x80));
            	mContext.setPersistenceValue("magLoadTrans", String.valueOf((tmp.charAt(3)&0x80)==0x80));
            	nRetLen=4;
            	 break;
            	 /** 离线类交易自动上送的次数 */
    	        case 0x1B:
    	        	 // Tag 27 gives a two-digit count, stored without leading zeros ("05" becomes
    	        	 // "5").
    	        	 tmp = sourceBuf.substring(0, 2);
    	        	 mContext.setPersistenceValue("offAutoUploadNums",String.valueOf(Integer.parseInt(tmp)));
    	        	 nRetLen=2;
                 	 break;
                default:
                         // A tag with no case stops parsing; saveParameters then sets error
                         // "参数传递失败".
                         return "error";
        }
        
        return "success";
    }
    private String gbk(String tmp) {
        // Each char's low 8 bits become one byte, so chars above 0xFF lose their high bits before
        // GBK decoding.
        byte[] data = new byte[tmp.length()];
        int n = 0;
        for (char c : tmp.toCharArray()) {
                data[n++] = (byte) c;
        }
        try {
                tmp = (new String(data, "GBK")).trim();
        } catch (UnsupportedEncodingException e) {
                // Returns null if the platform lacks the GBK charset, and the caller stores that
                // null as merchantName.
                tmp = null;
        }
        return tmp;
}
}
