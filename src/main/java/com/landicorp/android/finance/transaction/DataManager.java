/*
 * Declares the data store a transaction works against. It covers a trace number counter, temporary
 * key-value data, persisted values with sync and clear, values grouped by area name, reversal
 * data, global values, and records saved through a DatabaseManager. It also reads request and
 * response packet fields and code descriptions by name. Keys and values are strings throughout;
 * only records use DBRecord.
 */
package com.landicorp.android.finance.transaction;

import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.finance.transaction.database.DatabaseManager;

public interface DataManager {
	
	// 自增交易流水号
	public abstract String increaseTraceNo();
	// 返回当前交易流水号
	public abstract String getTraceNo();
	
	/** 清空临时数据 */
	public abstract void clearValues();
	/** 获取数据 */
	public abstract String getValue(String key);
	/** 设置数据 */
	public abstract void setValue(String key, String value);
	/** 删除数据 */
	public abstract String removeValue(String key);
	
	/** 清理持久化保存的数据 */
	public abstract void clearPersistenceValues();
	/** 同步持久化保存的数据 */
	public abstract void syncPersistenceValues();
	/** 获取持久化保存的数据 */
	public abstract String getPersistenceValue(String key);
	/** 设置持久化数据 */
	public abstract void setPersistenceValue(String key, String value);
	/** 删除持久化数据 */
	public abstract String removePersistenceValue(String key);
	
	/** 获取报文域 */
	public abstract String getField(String packetName);
	/** 获取响应报文域 */
	public abstract String getResponseField(String packetName);
	/** 通过代码获取描述 */
	public abstract String getCodeDescription(String code);
	/** 读取一个区域变量 */
	public abstract String getAreaValue(String areaName, String key);
	/** 设置一个区域变量 */
	public abstract void setAreaValue(String areaName, String key, String value);
	/** 同步一个区域变量 */
	public abstract void syncAreaValues(String areaName);
	
	/** 清理冲正数据 */
	public abstract void clearReversalData();
	/** 同步冲正数据 */
	public abstract void syncReversalData();
	/** 获取冲正数据 */
	public abstract String getReversalData(String key);
	/** 设置冲正数据 */
	public abstract void setReversalData(String key, String value);
	
	/** 全局变量 */
	public abstract void setGlobalValue(String key, String value);
	/**
	 * Reads a global value; unlike the temporary, persisted and reversal groups, globals have no
	 * clear method, only removal of one key at a time.
	 */
	public abstract String getGlobalValue(String key);
	/**
	 * Removes one global key; its String result mirrors removeValue and removePersistenceValue.
	 */
	public abstract String removeGlobalValue(String key);
	
	/** 设置一个精简的交易记录 */
	public abstract void setCurrentRecord(DBRecord dbRecord);
	/** 获取精简交易记录 */
	public abstract DBRecord getCurrentRecord();
	/** 存一个新的数据库记录 */
	public abstract boolean saveRecord(String appId, DBRecord dbRecord);
	/** 获取数据库管理器 */
	public abstract DatabaseManager getDBManager();
}
