/*
 * Static checks run before a transaction may start, plus printer and service lookups.
 * checkTransactionBeforeExecute applies its gates in a fixed order: pending settlement, the
 * transaction switch, sign-in, then limits on records, signatures and settlement counts. It reads
 * persisted values from the transaction context and counts from the default transaction table.
 * Each failed gate shows a toast and returns false. The other helpers run aggregate queries on
 * that table or look up running services.
 */
package com.landicorp.android.unionpay.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;

import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.DefaultTransactionContext;
import com.landicorp.android.finance.transaction.database.DatabaseTable;
import com.landicorp.android.unionpay.setup.TerminalInfo;

import java.util.List;

/**
 * pos状态工具类
 */
public class PosStatusUtil {
	
	/**
	 * 构造方法
	 */
	private PosStatusUtil(){
		
	}
	
	/**
	 * 检查设备状态
	 * 
	 * @param activity 
	 * @return 是否正常
	 */
	public static boolean checkPosStatus(Activity activity) {
		 // Returns true for every activity; nothing on the device is inspected.
		 boolean result;
		result = true;
		return result;
	}
	
	/**
	 * 检查是否允许高级交易
	 * 
	 * @param context
	 * @param transactionName 交易名称
	 * @param switchFlag 交易开关标识
	 * @param settleType "1"借，其余为贷，"none"时另校验流水总笔数
	 * @return 是否允许高级交易
	 */
	public static boolean checkTransactionBeforeExecute(DefaultTransactionContext context,
			String transactionName, String switchFlag, String settleType) {
		// 结算、签退以外的交易需先完成结算
		if (!"结算".equals(transactionName) && !"签退".equals(transactionName)) {
			String settleStep = context.getPersistenceValue("settleStep");
			// A missing settleStep passes; only a value present and not equal to "FIN" blocks the
			// transaction.
			if ((settleStep != null) && (!settleStep.equals("FIN"))) {
				ToastUtil.toast("结算未完成，请先结算再交易");
				return false;
			}
		}
		
		//判断是否支持该交易
		if (switchFlag != null) {
			Log.i("switchFlag",
					String.valueOf(context.getPersistenceValue(switchFlag)));
			// Only the exact string "false" disables the transaction; an absent switch value
			// allows it.
			if ("false".equals(context.getPersistenceValue(switchFlag))) {
				ToastUtil.toast("暂不支持该交易");
				return false;
			}
		}
		
		// 校验签到状态
		if (settleType != null) {
			// Sign-in and every limit check run only when settleType is non-null; a null
			// settleType skips them all.
			if ("NO_LOGON".equals(context.getPersistenceValue("loginState"))) {
				ToastUtil.toast("签到失败,请重新签到");
				return false;
			}

			// 1.判断是否超过流水笔数限制
			DatabaseTable transTable = context.getDBManager().getDefaultTable();
			// The limit is parsed from maxTransNum on each call; with a limit of 500, a table
			// already holding 500 rows blocks the next transaction.
			if (transTable.getRecordCount() >= getMaxTransactoinLimit(context)) {
				ToastUtil.toast("交易流水已满,请先结算");
				return false;
			}

			// 2.根据签名的状况，判断签名数是否已满
			int curSignDataNum = transTable
					.getRecordCount("signDataStatus is null AND signData is not null");
			// Counts rows that have signature data but no signature status; the limit applies only
			// when isSupportSignData is exactly "true".
			if ("true".equals(context.getPersistenceValue("isSupportSignData"))
					&& curSignDataNum >= getMaxSignDataNumLimit(context)) {
				ToastUtil.toast("签名满" + getMaxSignDataNumLimit(context)
						+ "笔,请先结算");
				return false;
			}

			// 3.结算笔数判断
			if (settleType.equals("none") && isSettleNumFull(transTable)) {
				ToastUtil.toast("交易流水已满,请先结算");
				return false;
			}

			if (isSettleNumFull(transTable, "1".equals(settleType))) {// 结算笔数已满
				ToastUtil.toast("交易流水已满,请先结算");
				return false;
			}
		}

		return true;
	}
	
	/**
	 * 获得外层流水的最大笔数
	 * @param context
	 * @return
	 */
	private static int getMaxTransactoinLimit(DefaultTransactionContext context) {
		// 此处从参数表中获得
		return Integer.parseInt((String) context
				.getPersistenceValue("maxTransNum"));
	}

	/**
	 * 获得签名流水的笔数限制值
	 * @param context
	 * @return
	 */
	private static int getMaxSignDataNumLimit(DefaultTransactionContext context) {
		// Integer.parseInt throws NumberFormatException when maxSignDataNum is absent or not
		// numeric.
		int maxSignDataNum = Integer
				.parseInt((String) context.getPersistenceValue("maxSignDataNum"));
		return maxSignDataNum;
	}

	/**
	 * 是否未打印完成
	 * @param transactionData
	 * @return 无查询结果或存在未打印记录时为true
	 */
	public static boolean isPrintNotEnd(DatabaseTable transactionData){
		boolean isPrintNotEnd = false;
		Cursor cur = transactionData.query(new String[] { "count(0)" },
				"status='*'");
		try {
			// Returns true when the query yields no row or when any row still has status '*'.
			if (!cur.moveToNext() || cur.getInt(0) != 0) {
				isPrintNotEnd = true;
			}
		} finally {
			cur.close();
		}
		return isPrintNotEnd;
	}

	/**
	 * 结算借贷笔数是否已满
	 * @param transactionData
	 * @param isDebit
	 * @return
	 */
	public static boolean isSettleNumFull(DatabaseTable transactionData,
			boolean isDebit) {
		// Grouping by card type means each card type is counted separately; 999 debit rows of one
		// card type make this full even if the other type has none.
		Cursor cur = transactionData
				.query(new String[] { "count(0)" }, "settleType is not null "
						+ "group by cardType, settleType having settleType='"
						+ (isDebit ? '1' : '2') + "'");
		try {
			// No matching rows means nothing is full.
			if (cur.getCount() == 0)
				return false;
			while (cur.moveToNext()) {
				if (cur.getInt(0) >= 999)
					return true;
			}
			return false;
		} finally {
			cur.close();
		}
	}

	/**
	 * 结算总笔数是否已满
	 * @param transactionData
	 * @return
	 */
	public static boolean isSettleNumFull(DatabaseTable transactionData) {
		// The total cap is 999 * 4 = 3996 rows.
		if (transactionData.getRecordCount() >= 999 * 4)
			return true;
		else
			return false;
	}

	/**
	 * 本笔交易金额相加，结算总额是否已经超过
	 * @param transactionData
	 * @param amount
	 * @param isDebit
	 * @return
	 */
	public static boolean isSettleAmountExceeded(DatabaseTable transactionData,
			String amount, boolean isDebit) {
		// The amount is spliced into the SQL expression; the query returns 1 while the existing
		// sum plus this amount stays below the cap, and 0 once it reaches it.
		Cursor cur = transactionData.query(
				new String[] { "sum(amount)+" + amount + "<999999999999" },
				"settleType='" + (isDebit ? '1' : '2') + "'");
		try {
			// With no rows on that side, sum(amount) is NULL, so the expression is NULL and counts
			// as not exceeded; a cursor with no row counts as exceeded.
			if ((cur.moveToNext())
					&& (cur.isNull(0) || cur.getInt(0) == 1)) {
				return false;
			}
			return true;
		} finally {
			cur.close();
		}
	}

	/**
	 * 获取当前交易流水个数
	 * @param application
	 * @return
	 */
	public static int getTransRecordNum(FinanceApplication application) {
		// 交易流水个数
		int transRecordNum = 0;
		DatabaseTable transTable = application.getDatabaseManager().getDefaultTable();
		// A null default table gives a count of 0 instead of throwing.
		if (transTable != null) {
			transRecordNum = transTable.getRecordCount();
		}
		return transRecordNum;
	}
	
	/**
	 * 检查连接打印机状态
	 * @param application
	 * @return
	 */
	public static boolean hasConnectPrinter(FinanceApplication application) {
		// A built-in printer counts as connected; otherwise the named Bluetooth service must be
		// running.
		return TerminalInfo.getInstance().hasInnerPrinter()
				|| isServiceRunning(application, "com.landicorp.btservice.BtDectectService");
	}	
	
	/**
	 * 检查服务是否启动
	 * 
	 * @param mContext 上下文
	 * @param className 服务名
	 * @return 是否启动
	 */
	public static boolean isServiceRunning(Context mContext, String className) {
		boolean isRunning = false;
		if (className == null)
			return isRunning;
		ActivityManager activityManager = (ActivityManager) (mContext
				.getSystemService(Context.ACTIVITY_SERVICE));
		// Only the first 50 running services returned are searched.
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(50);
		// An empty service list returns false right away.
		if (!(serviceList.size() > 0)) {
			Log.d("Linyt", "===服务数量：" + serviceList.size());
			return isRunning;
		}
		for (int i = 0; i < serviceList.size(); i++) {
			Log.d("Linyt",
					"===第" + i + "个："
							            + serviceList.get(i).service.getClassName());
			if (className.equals(serviceList.get(i).service.getClassName()) == true) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}
}
