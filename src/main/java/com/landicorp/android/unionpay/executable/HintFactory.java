/*
 * Maps a certificate-type code to a prompt asking for that certificate's number and stores the
 * prompt under the output variable. Codes 01 to 08 each have a prompt; any other or missing code
 * sets an error message and returns "error".
 */
package com.landicorp.android.unionpay.executable;

import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.transaction.TransactionContext;

public class HintFactory
{
	private String index;
	private String output;
	
	public String getCertificateHint(TransactionContext context)
	{
		// index and output are assigned only through grantParameters, so this call must come
		// before they are read.
		context.grantParameters(this);
		String vaue = null;
		Log.d("test", String.valueOf(index));
		if("01".equals(index) )
		{
			vaue = "请输入身份证号";
		}else if("02".equals(index))
		{
			vaue = "请输入军官证号";
		}else if("03".equals(index))
		{
			vaue = "请输入护照号";
		}else if("04".equals(index))
		{
			vaue = "请输入回乡证号";
		}else if("05".equals(index))
		{
			vaue = "请输入台胞证号";
		}else if("06".equals(index))
		{
			vaue = "请输入警官证号";
		}else if("07".equals(index))
		{
			vaue = "请输入士兵证号";
		}else if("08".equals(index))
		{
			vaue = "请输入证件号";
		}
		if (vaue != null)
		{
			context.setValue(output, vaue);
			return "success";
		}
		else
		{
			context.setValue("error", "参数传递出错");
			return "error";
		}		
	}
}
