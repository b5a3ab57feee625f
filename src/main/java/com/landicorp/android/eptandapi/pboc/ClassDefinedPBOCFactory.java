package com.landicorp.android.eptandapi.pboc;

import com.landicorp.android.finance.transaction.TransactionContext;

import java.util.Map;

/**
 * 标准构造工厂 TransactionName要求为PBOC流程类的完全限定名<br>
 * (如com.landicorp.android.eptandapi.pboc.PBOCSale)，此工厂将之实例化，按配置项配置后返回。<br>
 * 
 * @see PBOCFactory 
 * @see DefaultPBOCFactory
 */
public class ClassDefinedPBOCFactory implements PBOCFactory {

	/**
	 * The class named must have an accessible no-argument constructor. Any reflection failure
	 * returns null. A class that is not a PBOCTransaction also
	 * returns null.
	 */
	@Override
	public PBOCTransaction createTransaction(String pbocTxnName,
			TransactionContext context, Map<String, String> attrs) {
		try {
			Class<?> pbocClass = Class.forName(pbocTxnName);
			Object object = pbocClass.newInstance();
			if (object instanceof PBOCTransaction) {
				if (!setConfigs((PBOCTransaction) object, context, attrs)) {
					return null;
				}
				return (PBOCTransaction) object;
			}
		} catch (java.lang.ClassNotFoundException e) {
			e.printStackTrace();
		} catch (java.lang.InstantiationException e) {
			e.printStackTrace();
		} catch (java.lang.IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 根据配置项对PBOCTransaction进行配置
	 * 
	 * @param pboc
	 * @param context 交易上下文
	 * @param attrs  配置项
	 * @return true成功 false失败
	 */
	public boolean setConfigs(PBOCTransaction pboc, TransactionContext context, Map<String, String> attrs) {
		// Extension point: returning false makes createTransaction return null.
		return true;
	}

}
