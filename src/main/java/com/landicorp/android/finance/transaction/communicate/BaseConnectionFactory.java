package com.landicorp.android.finance.transaction.communicate;

import com.landicorp.android.finance.transaction.util.SyncedSettings;

/**
 *连接创建工厂，<br></br>可提供自定义的连接，或者自定义的mac校验与计算<br></br>如不需要自定义，可直接使用系统自带的连接
 */
public interface BaseConnectionFactory <T extends Packet>
{
	/**
	 * Lets a connection factory expose a session that keeps objects between packet exchanges.
	 */
	public static interface SessionManager
	{
		public Session getSession();
	}
	/**
	 * Only writing is required here. Reading back is left to the implementation, as in
	 * AbstractConnectionFactory.Session.get.
	 */
	public static interface Session
	{
		public void saveObject(String key, Object obj);
	}
	/**
	 * 获取一个包头处理对象，用于包头的生成、解析与检验
	 * @param settings 交易参数集
	 * @return 返回一个包头处理对象，如果为null，将不处理数据包的包头
	 */
	PacketHeaderHandler createPacketHeaderHandler(SyncedSettings settings);
    /**
     * 获取Mac计算对象，向数据包自动加入mac校验，获该服务器的校验
     * @return 返回一个mac计算对象
     */
	BaseMacCalculator<T> createMacCalculator();
	
	/**
	 * 创建一个链接对象
	 *
	 * @param settings 交易参数集
	 * @return 连接对象
	 */
	Connection createConnection(SyncedSettings settings);

}
