/*
 * Gives Java access to a named serial port through native methods in the eptand_jni library, which
 * do the opening, configuring, reading and writing; open reports 0 on success. The overloads of
 * read and write that take an offset and length copy that slice into a temporary array, call the
 * native method on it, and for reads copy back whatever arrived.
 */
package com.landicorp.android.eptapi.device;

import com.landicorp.android.eptapi.utils.BytesUtil;

/**
 * 串口操作类<br>
 * 提供对串口的相关操作
 */
public class SerialPort {
    

    /**
     * 当前状态：错误
     */
    public final static int ERROR_OTHER=1;
    /**
     * 当前状态：动作完成
     */
    public final static int ERROR_NONE=0;
    /**
     * 当前状态：动作无效参数
     */
    public final static int ERROR_ERRPARAM=0x8b;
    /**
     * 当前状态：动作执行超时
     */
    public final static int ERROR_TIMEOUT=0x8a;
    /**
     * 当前状态：设备已经不存在
     */
    public final static int ERROR_DEVICE_DISABLE=0x8d;
    
    /**
     * 串口通信波特率
     */

    
    public final static int BPS_1200=0x01;
    /**
     * Rate codes passed to init; they are not in rate order, since 0x06 is 28800 and 0x07 is
     * 19200.
     */
    public final static int BPS_2400=0x02;
    public final static int BPS_4800=0x03;
    public final static int BPS_9600=0x04;
    public final static int BPS_14400=0x05;
    public final static int BPS_28800=0x06;
    public final static int BPS_19200=0x07;
    public final static int BPS_57600=0x08;
    public final static int BPS_115200=0x09;
    public final static int BPS_38400=0x0a;
    
    /**
     * 数据位
     */
    public final static int DBS_7 = 0x07;
    public final static int DBS_8 = 0x08;
    
    /**
     * 奇偶校验位
     */
    public final static int PAR_NOPAR=0x4e;
    public final static int PAR_EVEN=0x45;
    public final static int PAR_ODD=0x4f; 
    
    private int devHandle;
	private String devName;
	//加载本地库
	static {
        // Runs once when the class is initialized; if the library cannot be loaded, first use of
        // the class fails with UnsatisfiedLinkError.
        System.loadLibrary("eptand_jni");
    }

    /**
     * The constructor method for specifying the device name of the serial port
     * @param name Device name
     */
    public SerialPort(String name){            
    	this.devName = name;
    }


	/**
     * Open the serial comm interface.
     * @return Success is 0; otherwise it is an error code.
     */
    public native int open();  
    public native int init(int bps,int parity,int dataBits);
    public native int close();
    public native boolean isBufferEmpty(boolean isMindWait);
    public native int clearInputBuffer();
    public native int read(byte[] ResData,int TimeOut);
    public native int write(byte[] SendData,int TimeOut);
    
    public int read(byte[] ResData,int offset,int len, int TimeOut)
    {
   	 int iResult = 0;
   	
   	 // A slice whose length differs from len is rejected with ArrayIndexOutOfBoundsException
   	 // before any I/O is attempted.
   	 byte[] buffer = BytesUtil.subBytes(ResData, offset, len);
   	 if (buffer.length != len) {
   			throw new ArrayIndexOutOfBoundsException();
   	}
   	iResult=this.read(buffer, TimeOut);
   	// Only a positive count is copied back: reading into a 10-byte array at offset 4 with len 4
   	// that returns 3 fills bytes 4-6, while 0 or a negative result leaves ResData unchanged.
   	if(iResult>0)
   	{
   		System.arraycopy(buffer, 0, ResData, offset, iResult);
   	}
        	return iResult;
       }
    
public int write(byte[] SendData,int offset,int len, int TimeOut)
{
// Sends a copy of the slice through the native write and returns its result unchanged.
byte[] buffer = BytesUtil.subBytes(SendData, offset, len);
if (buffer.length != len) {
	throw new ArrayIndexOutOfBoundsException();
}
return this.write(buffer, TimeOut);
}
}
