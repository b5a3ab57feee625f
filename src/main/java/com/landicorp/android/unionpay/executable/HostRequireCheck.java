/*
 * Returns "success" only when downloadRetryTimes is configured and non-zero and the persisted
 * setting named by the flag parameter is "true"; otherwise it returns "skip".
 */
package com.landicorp.android.unionpay.executable;

import com.landicorp.android.finance.transaction.TransactionContext;

public class HostRequireCheck {
	public String intercept(TransactionContext ctx){
		String flag = ctx.getParameter("flag");
		String times = ctx.getPersistenceValue("downloadRetryTimes");
		
		// 未配置下载重试次数时跳过
		if(times == null){
			return "skip";
		}else{
			// A non-numeric setting makes parseInt throw.
			int i = Integer.parseInt(times);
			// 重试次数为0时跳过
			if (i == 0) {
				return "skip";
			}else{
				if("true".equals(ctx.getPersistenceValue(flag))){
					return "success";
				}else{
					return "skip";
				}
			}
		}
	}
}
