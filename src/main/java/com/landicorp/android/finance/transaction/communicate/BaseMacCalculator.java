package com.landicorp.android.finance.transaction.communicate;

/**
 * 计算、校验MAC
 */
public interface BaseMacCalculator<T extends Packet>
{
	/**
	 * 计算MAC,MAC值将会被自动填充到数据包结尾
	 * @param packet 数据包xml格式对象
	 * @param data 字节数组
	 * @return byte[] MAC字节
	 */
	byte[] calculateMac(T packet, byte[] data);
	/**
	 * 校验MAC，mac必须包含在字节数组结尾，xml包含mac字段
	 * @param packet 数据包xml格式对象
	 * @param data 字节数组
	 * @return 验证结果
	 */
	boolean checkMac(T packet, byte[] data);
}
