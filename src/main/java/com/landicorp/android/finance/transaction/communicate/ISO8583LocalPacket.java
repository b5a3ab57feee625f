/*
 * Packs and unpacks ISO8583 messages through a field layout the subclass supplies, falling back to
 * the parent's XML-based path when getConfig returns null. Before creating a fresh PacketData,
 * both directions apply the config, and also its response variant when isForResponse says so.
 * Fields stay as strings in the parent's map: binary fields as hex text, the others as text
 * encoded to and from GBK.
 */
package com.landicorp.android.finance.transaction.communicate;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.StringUtil;
import com.landicorp.android.finance.packet.ISO8583Config;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * <p>功能描述:本地ISO8583协议包的基类,以支持使用配置化的方式定义和处理ISO8583协议包</p>
 * <p>使用方法:通过继承ISO8583LocalPacket,实现getConfig()方法,以返回ISO8583协议包定义使用的{@link ISO8583Config}类及其子类的一个实例,
 * 即可实现自定义的ISO8583协议包</p>
 * <p>取值与设值请参考{@link com.landicorp.android.finance.transaction.communicate.ISO8583PacketImp#setField(int, String)},同时请注意设值范围不要超过<code>ISO8583Config</code>
 * 定义的范围,否则打包会失败</p>
 */
abstract class ISO8583LocalPacket extends ISO8583PacketImp {
    public ISO8583LocalPacket() {
    }

    /**
     * 是否打包应答报文
     *
     * @return
     */
    protected boolean isForResponse() {
        // Overriding this to return true makes both directions also apply the config's response
        // layout.
        return false;
    }


    /**
     * 获取ISO8583协议包配置,需要在子类中重写并返回协议包定义的配置
     *
     * @return
     */
    abstract public ISO8583Config getConfig();

    @Override
    public byte[] toBinary() {
        ISO8583Config config = getConfig();
        //没有ISO8583协议包配置则使用原始的方式打包
        if (config != null) {
            // Applied on every call, before createData, so the data object follows the layout as
            // it stands now.
            config.apply();
            if (isForResponse()) {
                config.applyForResponse();
            }
            //根据配置生成协议包设值类
            ISO8583Config.PacketData data = config.createData();
            // Fields are fed in the map's iteration order, which a HashMap does not tie to field
            // number. The first field that fails stops packing, so that order decides which field
            // the error names.
            Set<Map.Entry<Integer, String>> entrys = this.getFields().entrySet();
            for (Map.Entry<Integer, String> entry : entrys) {
                int fieldIndex = entry.getKey();
                String fieldValue = entry.getValue();
                boolean result = false;
                if (config.isBinaryField(fieldIndex)) {//二进制域
                    // A binary field's string must be hex text; for example, "1A2B" becomes the
                    // two bytes 0x1A and 0x2B.
                    result = data.setField(fieldIndex, BytesUtil.hexString2Bytes(fieldValue));
                } else {
                    result = data.setField(fieldIndex, StringUtil.getGBK(fieldValue));
                }
                if (!result) {//设值失败,错误码高位记录出错的域号
                    int error = 0xFF;
                    // The low byte 0xFF marks a pack failure and bits 8 to 15 hold the field
                    // number: field 35 gives 0x23FF, and the parent's message then names field 35.
                    error = error | fieldIndex << 8;
                    setLastError(error);
                    setPackError(getLastError());
                    return null;
                }
            }
            return data.toBinary();
        } else
            return super.toBinary();
    }

    @Override
    public boolean fromBinary(byte[] bytes) {
        ISO8583Config config = getConfig();
        //没有ISO8583协议包配置则使用原始的方式解包
        if (config == null) {
            return super.fromBinary(bytes);
        } else {
            // The raw bytes are kept even when unpacking fails.
            setRawData(bytes);
            config.apply();
            if (isForResponse()) {
                config.applyForResponse();
            }
            // Cleared so values from an earlier packet or earlier setField calls do not survive
            // into the result.
            clear();
            ISO8583Config.PacketData data = config.createData();
            int result = data.fromBinary(bytes);
            if (result == 0) {
                // Reads every index from 0 through 128; indices the layout did not fill come back
                // null and are skipped.
                for (int i = 0; i <= 128; i++) {
                    byte[] fieldBytes = data.getField(i);
                    if (fieldBytes != null) {
                        if (config.isBinaryField(i)) {
                            setField(i, BytesUtil.bytes2HexString(fieldBytes));
                        } else {
                            setField(i, StringUtil.fromGBK(fieldBytes));
                        }
                    }
                }
                return true;
            }
            // A non-zero result from PacketData is stored as it is, and its bits 8 to 15 name the
            // field in the message.
            setLastError(result);
            setUnPackError(getLastError());
            return false;
        }
    }
}
