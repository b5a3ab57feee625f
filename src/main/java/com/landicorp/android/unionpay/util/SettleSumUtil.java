/*
 * Produces the settlement summary. getSettleSumRecords runs one grouped query over
 * transaction_data. It maps transaction names into summary categories and returns one record per
 * card type and category, plus a parallel list of category-and-card-type keys.
 * importSumRecordToTable clears the target table and copies the records in a fixed category order,
 * card type 1 first and then 2. The two-argument overload runs the query and the copy inside one
 * database transaction. saveTerminalSettleInfo replaces settle_info with a single row of merchant,
 * terminal, response time and batch status.
 */
package com.landicorp.android.unionpay.util;

import android.database.Cursor;

import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.finance.transaction.database.DatabaseManager;
import com.landicorp.android.finance.transaction.database.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 基础对帐单
 */
public class SettleSumUtil {

	/**
	 * 获取统计信息
	 * 
	 * @param context 上下文
	 * @param nameList 标签集
	 * @return 结算记录
	 */
	public static List<DBRecord> getSettleSumRecords(TransactionContext context, List<String> nameList) {
		
		// The CASE branches are tried in order and the first match wins: "消费" with icResult 'TC'
		// fails the first branch, which requires ONLINE_TC or null, and falls to the third;
		// unmatched names keep their own name. Only '+' rows that are not marked adjusted are
		// counted.
		Cursor cur = context
				.getDBManager()
				.query(" select (case "
						+ "when (name like '%消费' AND (icResult='ONLINE_TC' OR icResult is null)) OR (name='调整小费' and fee!='null') then '消费' "
						+ "when name='电子现金消费' AND (icResult='TC' OR icResult='ARQC_OFFLINE_TC') then '电子现金消费' "
						+ "when name='消费' AND (icResult='TC' OR icResult='ARQC_OFFLINE_TC') then '消费' "
						+ "when name like '%退货' then '退货' "
						+ "when name like '%预授权完成（请求）' then '预授权完成（请求）' "
						+ "when name like '%预授权完成（通知）' then '预授权完成（通知）' "
						+ "when name='离线结算' OR name='调整小费' OR name='结算调整' then '离线交易' "
						+ "when name like '%现金充值' then '圈存' "
						+ "when name='电子现金现金充值' then '圈存' "
						+ "else name end) as transName, "
						+ "count(0) as countN, "
						+ "sum(amount) as sumAmount, cardType " // 以cardType分类
						+ " from transaction_data "
						+ "where status='+' and (isAdjust is null or isAdjust!='*') "
						// 订购类交易仅统计订购退货和订购预授权完成（通知）
						+ "AND (name='订购退货' OR name='订购预授权完成（通知）' OR name not like '订购%') "
	
						+ "group by cardType, transName");
		
		List<DBRecord> records = new ArrayList<DBRecord>();
		try {
		while (cur.moveToNext()) {
			DBRecord record = new DBRecord();
			record.set("name", cur.getString(0));
			record.set("num", cur.getString(1));
			record.set("amount", cur.getString(2));
			record.set("cardType", cur.getString(3));
			
			// The key is category plus card type, such as "退货1"; its index equals the record's
			// index in records, which importSumRecordToTable relies on.
			nameList.add(cur.getString(0) + cur.getString(3));
			records.add(record);
		}
		} finally {
			cur.close();
		}
		
		return records;
	}
	
	/**
	 * 填充结算数据
	 * 
	 * @param context 上下文
	 * @param records 结算记录
	 * @param nameList 标签集
	 * @param tableName 表名
	 * @return 是否成功
	 */
	public static boolean importSumRecordToTable(TransactionContext context,
			List<DBRecord> records, List<String> nameList, String tableName) {
		DatabaseTable settleDBTable = context.getDBManager().getTable(tableName);
		// The table is cleared first, so it holds only this summary.
		settleDBTable.clear();
		
		// The two arrays pair by index, Chinese category with English name; categories missing
		// from this list, and card types other than "1" and "2", are never copied.
		String[] sumTransNameList = { "消费", "电子现金消费", "退货", "预授权完成（请求）", "预授权完成（通知）",
				"离线交易", "圈存" };
		String[] sumTransEngNameList = { "SALE", "EC SALE", "REFUND", "AUTH COMP", "COMP SETT",
				"OFFLINE", "CASH_LOAD"};
		
		int point;
		// 首先卡类型为1的所有交易
		for (int i = 0; i < sumTransNameList.length; i++) {
			point = nameList.indexOf(sumTransNameList[i] + "1");
			if (point > -1) {
				DBRecord tempSumRecord = records.get(point);
				if (sumTransEngNameList[i].equals("预授权完成（请求）")) {
					tempSumRecord.set("name", "预授权完成（请求）");
				} else if (sumTransEngNameList[i].equals("预授权完成（通知）")) {
					tempSumRecord.set("name", "预授权完成（通知）");	
				}
				tempSumRecord.set("engName", sumTransEngNameList[i]);
				// The first failed insert returns false at once and leaves the later categories
				// unwritten.
				if (!settleDBTable.addRecord(tempSumRecord))
					return false;
			}
		}
		// 然后卡类型为2的所有交易
		for (int i = 0; i < sumTransNameList.length; i++) {
			point = nameList.indexOf(sumTransNameList[i] + "2");
			if (point > -1) {
				DBRecord tempSumRecord = records.get(point);
				if (sumTransEngNameList[i].equals("预授权完成（请求）")) {
					tempSumRecord.set("name", "预授权完成（请求）");
				} else if (sumTransEngNameList[i].equals("预授权完成（通知）")) {
					tempSumRecord.set("name", "预授权完成（通知）");	
				}
				tempSumRecord.set("engName", sumTransEngNameList[i]);
				if (!settleDBTable.addRecord(tempSumRecord))
					return false;
			}
		}
		return true;
	}
	
	/**
	 * 处理结算交易信息
	 * 
	 * @param context 上下文
	 * @param tableName 表名
	 * @return 是否成功
	 */
	public static boolean importSumRecordToTable(
			final TransactionContext context, final String tableName) {
		// The result is whatever excute returns; each run starts with a fresh key list, so indexes
		// always line up with the new records.
		return context.getDBManager().startDBTransaction(
				new DatabaseManager.DBTransaction() {
					@Override
					public boolean excute() {

						List<String> nameList = new ArrayList<String>();
						List<DBRecord> records = getSettleSumRecords(context,
								nameList);
						return importSumRecordToTable(context, records,
								nameList, tableName);
					}
				});
	}
	
	/**
	 * 保存结算信息
	 * 
	 * @param context 上下文
	 * @param batchMode 前两位分别存入status_n和status_w
	 * @return 是否成功
	 */
	public static boolean saveTerminalSettleInfo(TransactionContext context, String batchMode) {
		DBRecord dbtableRecord = new DBRecord();
		dbtableRecord.set("merchantName", (String) (context.getPersistenceValue("merchantName")));
		dbtableRecord.set("merchantId", (String) (context.getPersistenceValue("merchantId")));
		dbtableRecord.set("terminalId", (String) (context.getPersistenceValue("terminalId")));
		dbtableRecord.set("time", (String)context.getResponseField("12"));
		// The four-digit current year is prefixed to response field 13.
		dbtableRecord.set("date", new SimpleDateFormat("yyyy").format(new Date()) + (String)context.getResponseField("13")); // 当前年份拼接应答日期
		// batchMode needs at least two characters, or charAt throws
		// StringIndexOutOfBoundsException.
		dbtableRecord.set("status_n", String.valueOf(batchMode.charAt(0)));
		dbtableRecord.set("status_w", String.valueOf(batchMode.charAt(1)));
		dbtableRecord.set("batchNo", (String) context.getPersistenceValue("batchNo"));
		final DatabaseTable table = context.getDBManager().getTable("settle_info");
		return context.getDBManager().startDBTransaction(new DatabaseManager.DBTransaction() {
					@Override
					public boolean excute() {
						// Clearing and adding run in one database transaction, so settle_info
						// keeps only the latest row.
						table.clear();
						return table.addRecord(dbtableRecord);
					}
				});		
	}
	
}
