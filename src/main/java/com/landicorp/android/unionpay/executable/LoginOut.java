/*
 * Supports sign-off and settlement over the transaction_data table. getSettleInfo totals approved
 * rows (status '+') per transaction name into a fixed-width settlement string. saveSettleData
 * writes one summary record of local and host totals into settle_data, and isNeedPrint decides
 * whether it is printed. The other methods advance the persisted batch number, clear the default
 * table, finish the home activity and reset the persisted logon state.
 */
package com.landicorp.android.unionpay.executable;

import android.database.Cursor;

import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.finance.transaction.util.FieldTypeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 	名称：LoginOut
 * 	描述：签退类
 *
 */
public class LoginOut {
	/**
	 * Read by saveSettleData at the offsets of the 126-character layout that getSettleInfo builds.
	 */
	private String settleInfo;
	private String hasSettleInfo;
	private String settleResult;

	/**
	 * Context keys that getSettleInfo writes its results to.
	 */
	private String outputSettleInfo="settleInfo";
	private String outputIsNeedSettle = "isNeedSettle";
	private String table = "transaction_data";
	private String settleTable = "settle_data";

	public String getSettleInfo(TransactionContext context)
	{
		context.grantParameters(this);
		
		StringBuilder sb = new StringBuilder();
		String[] tradeArray =
			{ "消费","退货","取款","存款","转账","冲正","代收费","预授权完成"};
		String defaultStr = "000000000000000";

		HashMap<String, String> curValue = new HashMap<String, String>();

		String result = "false";
		
		Cursor cur = context.getDBManager().query("select name,count(0),sum(amount) from "+table+" where status='+' group by name");

		while(cur.moveToNext())
		{
			// Left-pads with spaces and turns them into zeros: count 7 becomes "007", sum 1500
			// becomes "000000001500"; longer values are not cut.
			String totleNum = String.format("%1$3s", cur.getString(1)).replace(' ', '0');
			String totleAmount = String.format("%1$12s", cur.getString(2)).replace(' ', '0');
			curValue.put(cur.getString(0), totleNum + totleAmount);
		}
		cur.close();

		// Fixed order of eight names at 15 characters each (3 count + 12 amount), with zeros for a
		// name that has no rows; the six trailing zeros bring the total to 126 characters.
		for(int i=0;i<tradeArray.length;i++)
		{
			String info = curValue.get(tradeArray[i]);
			if(info != null)
			{
				// isNeedSettle becomes true once any listed name has approved rows; names outside
				// the list are dropped.
				result = "true";

				sb.append(info);
			}
			else
				sb.append(defaultStr);
		}

		sb.append("000").append("000");

		context.setValue(outputSettleInfo,sb.toString());
		context.setValue(outputIsNeedSettle, result);
		return "success";
	}

	public void incBatch(TransactionContext context)
	{
		// Stores whatever FieldTypeUtil.increaseValue returns for the current batchNo and syncs at
		// once.
		context.setPersistenceValue("batchNo", FieldTypeUtil.increaseValue(context.getPersistenceValue("batchNo")));
		context.syncPersistenceValues();
	}

	public void clearDataBase(TransactionContext context)
	{
		context.getDBManager().getDefaultTable().clear();
	}
	
	public String isNeedPrint(TransactionContext context)
	{
		context.grantParameters(this);
		
		// Printing is skipped only when hasSettleInfo is "false" and settleResult is "00"; both
		// must be non-null.
		if(!hasSettleInfo.equals("false") || !settleResult.equals("00"))
			return "needPrint";
		else
			return "notNeedPrint";
	}
	
	public void saveSettleData(TransactionContext context)
	{
		context.grantParameters(this);
		
		List<String> tradList = new ArrayList<String>();
		tradList.add("消费");
		tradList.add("退货");
		tradList.add("预授权完成");

		String defaultAmount = "000000000000";
		// Slots 0-2 hold sale, refund and pre-auth completion for cardType below '50', slots 3-5
		// the same names for '50' and above, and slots 6-8 the host totals; local defaults are
		// "0", host ones "000".
		String[] countArr = new String[]{"0","0","0","0","0","0","000","000","000"};
		String[] amountArr = new String[]{defaultAmount,defaultAmount,defaultAmount,
									defaultAmount,defaultAmount,defaultAmount,
									defaultAmount,defaultAmount,defaultAmount};

		// Clearing first leaves settle_data holding only the record added at the end of this
		// method.
		context.getDBManager().getTable(settleTable).clear();

		// cardType is compared as text against '50'.
		Cursor cur = context.getDBManager().query("select name, count(0),sum(amount) from "+table+" where status='+' and cardType < '50' group by name");

		while(cur.moveToNext())
		{
			int index = tradList.indexOf(cur.getString(0));
			if(index>-1)
			{
				countArr[index] = cur.getString(1);
				amountArr[index] = cur.getString(2);
			}
		}

		cur.close();
		cur = context.getDBManager().query("select name, count(0),sum(amount) from "+table+" where status='+' and cardType >= '50' group by name");

		while(cur.moveToNext())
		{
			if(tradList.indexOf(cur.getString(0))>-1)
			{
				countArr[tradList.indexOf(cur.getString(0))+3] = cur.getString(1);
				amountArr[tradList.indexOf(cur.getString(0))+3] = cur.getString(2);
			}
		}
		cur.close();

		// Host entries are 15 characters each: sale at 0, refund at 15, pre-auth completion at 105
		// as the eighth entry (7 x 15); the length test keeps offset 120 in range.
		if(settleInfo !=null && settleInfo.length()>125)
		{
			countArr[6] = settleInfo.substring(0, 3);
			amountArr[6] = settleInfo.substring(3,15);
			countArr[7] = settleInfo.substring(15,18);
			amountArr[7] = settleInfo.substring(18,30);
			countArr[8] = settleInfo.substring(105,108);
			amountArr[8] = settleInfo.substring(108,120);
		}

		DBRecord re = new DBRecord();
		re.set("sale_countN", countArr[0]);
		re.set("sale_totalN", amountArr[0]);
		re.set("refound_countN", countArr[1]);
		re.set("refound_totalN", amountArr[1]);
		re.set("auth_confirm_countN", countArr[2]);
		re.set("auth_confirm_totalN", amountArr[2]);
		re.set("sale_countW", countArr[3]);
		re.set("sale_totalW", amountArr[3]);
		re.set("refound_countW", countArr[4]);
		re.set("refound_totalW", amountArr[4]);
		re.set("auth_confirm_countW", countArr[5]);
		re.set("auth_confirm_totalW", amountArr[5]);
		re.set("settleResult", settleResult);

		re.set("host_sale_count", countArr[6]);
		re.set("host_sale_total", amountArr[6]);
		re.set("host_refound_count", countArr[7]);
		re.set("host_refound_total", amountArr[7]);
		re.set("host_auth_confirm_count", countArr[8]);
		re.set("host_auth_confirm_total", amountArr[8]);
		
		re.set("settle_batchNo", context.getPersistenceValue("batchNo"));
		// Date and time come from two separate Date objects, as MMdd and HHmmss.
		re.set("settle_date", new SimpleDateFormat("MMdd").format(new Date()));
		re.set("settle_time", new SimpleDateFormat("HHmmss").format(new Date()));

		context.getDBManager().getTable(settleTable).addRecord(re);

	}

	public void exit(TransactionContext context){
		context.getHomeActivity().finish();
	}
	public void setLogoutStatus(TransactionContext context) {
		context.setPersistenceValue("loginDate", "");
		context.setPersistenceValue("loginState", "NO_LOGON");
		context.setPersistenceValue("posState", "NO_LOGON");
		context.setPersistenceValue("loginOper", "");
		context.syncPersistenceValues();
	}
}
