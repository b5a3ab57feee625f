package com.landicorp.android.eptapi.device;

import com.landicorp.android.eptapi.utils.BytesBuffer;

class IModem {

    /**
     * 初始化同步数据通讯。
     * 
     * @param port 句柄。
     * @param baudRate 波特率。
     * @param bytesMode 字节格式。
     * @param mode 转换模式。
     * 
     * @return 返回0，表示成功。其他表示错误。
     */
    public native int initSdlc(int port, int baudRate, int bytesMode, int mode);

    /**
     * 清除输入缓冲区的数据。
     * 
     * @param port 句柄。
     * 
     * @return 返回0，表示成功。其他表示错误。
     */
    public native int clearInputBuffer(int port);

    /**
     * 判断输入缓冲区是否为空。
     * 
     * @param port 句柄。
     * 
     * @return true：缓冲区为空，false：缓冲区非空，或读取状态时发生错误。
     */
    public native boolean isInputBufferEmpty(int port);

    /**
     * 设置拨号模式。
     * 
     * @param port 句柄。
     * @param baudRate 波特率。
     * @param blindDial 盲拨或非。
     * @param checkLine 是否检测线路。
     * 
     * @return 返回0，表示成功。其他表示错误。
     */
    public native int initDial(int port, int baudRate, int blindDial, int checkLine);

    /**
     * 拨号。
     * 
     * @param port 句柄。
     * @param telNumber 拨号的电话号码。
     * 
     * @return 返回0，表示成功。其他表示错误。
     */
    public native int dial(int port, String telNumber);

    /**
     * 应答控制。
     * 
     * @param port 句柄。
     * @param isAnswer 是否应答。
     * @param output 输出数据。
     * 
     * @return 返回0，表示成功。其他表示错误。
     */
    public native int answer(int port, int isAnswer, BytesBuffer output);

    /**
     * 挂机。
     * 
     * @param port 句柄。
     * 
     * @return 返回0，表示成功。其他表示错误。
     */
    public native int dialOff(int port);

    /**
     * 读取。
     * 
     * @param port 句柄。
     * @param timeout 超时时间。
     * @param dataBuf 缓冲区。
     * @param offset 偏移量。
     * @param dataLen 长度。
     * 
     * @return 返回0，表示成功。其他表示错误。
     */
    public native int read(int port, int timeout, byte[] dataBuf, int offset, int dataLen);

    /**
     * 写入通信数据。
     * 
     * @param port 句柄。
     * @param dataLen 数据长度。
     * @param data 需写入的数据。
     * 
     * @return 返回0，表示成功。其他表示错误。
     */
    public native int write(int port, int dataLen, byte[] data);

    /**
     * 检测振铃。
     * 
     * @param port 句柄。
     * 
     * @return 返回0，表示成功。其他表示错误。
     */
    public native int ringDetect(int port);

    /**
     * ioctl命令操作控制
     * 
     * @param port 句柄。
     * @param req 请求码。
     * @param args 参数。
     * 
     * @return 返回0，表示成功。其他表示错误。
     */
    public native int ioctl(int port, int req, String args);

    /**
     * 获取通信状态。
     * 
     * @param port 句柄。
     * @param stat BytesBuffer缓冲区。
     * 
     * @return 返回0，表示成功。其他表示错误。
     */
    public native int getLineStatus(int port, BytesBuffer stat);  

    static class DeviceHandle {
        /**
         * -1 means no device is held. reset restores this without calling closeInner.
         */
        private int value = -1;
        private int error;
        
        public int getValue(){
        	return value;
        }
        
        /** 给DeviceHandle赋值，以便操作设备。
         * @param value 要赋的值。
         * */
        public void setValue(int value){
        	this.value = value;
        }
        
        public void reset(){
        	value = -1;
        }
        
        /**
         * The boolean from openInner is discarded, so success has to be judged from the returned
         * handle. mode is always 0.
         */
        public static DeviceHandle open(String path){
        	DeviceHandle h = new DeviceHandle();
        	h.openInner(path, 0);
        	return h;
        }
        
        /**
         * value is left unchanged and the closeInner result is ignored. Call reset to mark the
         * handle as unused.
         */
        public void close(){
        	this.closeInner();
        }
        
        public int getError(){
        	return error;
        }
        
        private native boolean openInner(String path, int mode);
        private native boolean closeInner();
    }
}
