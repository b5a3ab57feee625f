/*
 * Classifies the parameter file against the stored merchant and terminal IDs, then drives the
 * parameter update from that result. getParameterFileState saves the current trace number into the
 * static traceNo field and returns one of the four state codes. updateParameterFromFile switches
 * on that code: it updates directly, asks the listener to prompt when records exist and the IDs
 * changed, or only signals completion. The dialog from getDialog finishes the prompt path through
 * onAfterInitApplication. rollbackTraceNo writes traceNo back, so getParameterFileState must run
 * first for the field to hold a value.
 */
package com.landicorp.android.unionpay.util;

import android.app.Activity;
import android.app.Dialog;

import com.landicorp.android.eptandapi.file.ParameterFile;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.database.DatabaseTable;
import com.landicorp.android.unionpay.CustomDialog;
import com.landicorp.android.unionpay.UnionPayApplication;

/**
 * 参数文件工具类
 */
@SuppressWarnings("unused")
public class ParameterFileUtil {

	/**
	 * Shared static snapshot, null until getParameterFileState runs; rollbackTraceNo writes it
	 * back into the application parameters.
	 */
	public static String traceNo ; // 存放文件和参数表读取后的流水号
	
	public static final int NEW_PARAMETER_FILE = 1001; // 新的文件
	public static final int NEW_MERCHANT_ID = 1002; // 新的商户号
	public static final int NEW_TERMINAL_ID = 1003; // 新的终端号
	public static final int OLD_PARAMETER_FILE = 1004; // 旧的文件
	
	/**
	 * 构造方法
	 */
	private ParameterFileUtil(){
		
	}
	
	/**
	 * 获取参数文件状态
	 * 
	 * @param application UnionPayApplication
	 * @return 	{@link ParameterFileUtil#NEW_MERCHANT_ID ParameterFileUtil.NEW_MERCHANT_ID}<br>
	 * 			{@link ParameterFileUtil#NEW_PARAMETER_FILE ParameterFileUtil.NEW_PARAMETER_FILE}<br>
	 * 			{@link ParameterFileUtil#NEW_TERMINAL_ID ParameterFileUtil.NEW_TERMINAL_ID}<br>
	 * 			{@link ParameterFileUtil#OLD_PARAMETER_FILE ParameterFileUtil.OLD_PARAMETER_FILE}
	 */
	public static int getParameterFileState(FinanceApplication application) {
		int result = NEW_PARAMETER_FILE;
		ParameterFile pf = new ParameterFile("D086UCUPylAND", "parafile");
		
		// 保存流水号
		traceNo = application.getApplicationParameter("traceNo");
		// A trace number that was never saved defaults to "000001", so a later rollback always has
		// a value to write.
		traceNo = (traceNo == null ? "000001" : traceNo);// 防止系统第一次运行出错
		
		// The IDs are compared only when the file exists and reports a first run; otherwise the
		// application's own first-run flag picks between a new and an old file.
		if(pf.isExists() && pf.isFistRun()){
			String merchantId = application.getApplicationParameter("merchantId");
			String terminalId = application.getApplicationParameter("terminalId");
			
			String currentMerchantId = pf.getString("01000001", merchantId);
			String currentTerminalId = pf.getString("01000005", terminalId);

			// The merchant is checked first, so when both IDs differ, or the stored merchant ID is
			// null, the result is NEW_MERCHANT_ID.
			if (merchantId != null && merchantId.equals(currentMerchantId)) {
				if (terminalId != null && terminalId.equals(currentTerminalId)) {
					result = NEW_PARAMETER_FILE;

					System.out.println("======NEW_PARAMETER_FILE");

				} else {
					result = NEW_TERMINAL_ID;
					System.out.println("======NEW_TERMINAL_ID");
				}
			} else {
				result = NEW_MERCHANT_ID;
				System.out.println("======NEW_MERCHANT_ID");
			}
		}else {
			// In this branch the application must be a UnionPayApplication, or the cast throws
			// ClassCastException.
			boolean isFirstRun = ((UnionPayApplication)application).isFirstRun();
			if(isFirstRun) System.out.println("======NEW_PARAMETER_FILE=====");
			// 此处初次进入系统应该由参数文件更新
			result = isFirstRun?NEW_PARAMETER_FILE:OLD_PARAMETER_FILE;
		}

		return result;
	}
	
	/**
	 * 从参数文件中更新参数
	 * <br>根据参数文件状态决定是否执行 UnionPayApplication.updateParametersFromFile()，
	 * <br>商户号或终端号变更且存在交易流水时，通过回调提示是否清除流水
	 * <br>
	 * @param mApplication
	 * @param listener 更新参数回调函数
	 */
	public static void updateParameterFromFile(UnionPayApplication mApplication, IAfterUpdateParameterListener listener) {
		switch (getParameterFileState(mApplication)) {	
		// 新的参数文件
		case NEW_PARAMETER_FILE:
			mApplication.updateParametersFromFile();
			// Runs after the update, so the trace number read before the update is written back
			// when records exist.
			rollbackTraceNo(mApplication);
			listener.onAfterUpdateParameter();
			break;
			
			// 当前商户号和终端号需要变更
			// 存在交易流水时，先提示是否清除流水
		case NEW_MERCHANT_ID: 
		case NEW_TERMINAL_ID:
			// With records present, the listener is expected to show the dialog from getDialog,
			// and the update waits for the user's answer; with none, it runs at once.
			if (PosStatusUtil.getTransRecordNum(mApplication) > 0)
				listener.promptToClearWater();
			else onAfterInitApplication(mApplication, listener);
			
			break;
			
			// 其余情况都会走此分支语句
		default:
			// Reached for OLD_PARAMETER_FILE: nothing is updated and only completion is signalled.
			listener.onAfterUpdateParameter();
		}
	}

	/**
	 * 恢复流水号
	 *
	 * @param application
	 */
	public static void rollbackTraceNo(FinanceApplication application) {
		// 存在交易流水时，才将流水号还原
		if(PosStatusUtil.getTransRecordNum(application) > 0) {
			application.setApplicationParameter("traceNo", traceNo);
			application.syncApplicationParameters();
		}
	}
	
	/**
	 * 清水
	 * 
	 */
	public static void clearWater(FinanceApplication mApplication) {
		// 清除交易流水
		DatabaseTable table = mApplication.getDatabaseManager().getDefaultTable();
		// Empties the default transaction table, so getTransRecordNum returns 0 afterwards.
		table.clear();
	}
	
	/**
	 * 获取是否清除流水的提示框
	 * 
	 * @param context 上下文
	 * @param mApplication UnionPayApplication
	 * @param listener 更新参数回调函数
	 * @return 消息框
	 */
	public static Dialog getDialog(final Activity context, final UnionPayApplication mApplication, final IAfterUpdateParameterListener listener) {
		final CustomDialog dialog = new CustomDialog(context, 0);
		dialog.setOffset(182, 0);
		dialog.setInfoText("商户号、终端号变更，是否清除流水？");
		dialog.setOnClickListener(new CustomDialog.OnClickListener() {

			@Override
			public void onOkClicked() {
				// Records are cleared before the update, so nothing is rolled back here;
				// rollbackTraceNo would see zero records anyway.
				clearWater(mApplication);
				onAfterInitApplication(mApplication, listener);
				dialog.dismiss();
			}

			@Override
			public void onCancelClicked() {
				// Records are kept, so after the update and the completion callback the saved
				// trace number is restored; the listener runs before that restore.
				onAfterInitApplication(mApplication, listener);
				rollbackTraceNo(mApplication);
				dialog.dismiss();
			}
			
		});
		
		return dialog;
	}
	
	/**
	 * 在清水判断后更新参数
	 * 
	 * @param mApplication
	 * @param listener 更新参数回调函数
	 */
	private static void onAfterInitApplication(UnionPayApplication mApplication, IAfterUpdateParameterListener listener) {
		// 进行初始化
		mApplication.updateParametersFromFile();
		listener.onAfterUpdateParameter();
	}
	
	/**
	 * 更新参数文件回调接口
	 *
	 */
	public interface IAfterUpdateParameterListener{

		/**
		 * 商户号或终端号变更且存水数大于0时提示是否清水
		 */
		void promptToClearWater();

		/**
		 * 更新参数文件完成回调
		 */
		void onAfterUpdateParameter();

	}
}
