/*
 * Validates the transaction request passed in the launching intent's extras, runs it, and returns
 * the outcome to the caller through setResult before finishing. On the first onStart,
 * loadParameters checks the extras, and the application is initialised. Parameters are then
 * reloaded from file, after which control passes through a chain of callbacks: a printer status
 * check, then either a management, reprint or printer-init screen, or autoLogin, checkPosStatus
 * and doTransaction in turn. The fields filled by loadParameters are read by every later step.
 * Every exit goes through finishWithError or finishWithSuccess, and both end in
 * finishMainActivity.
 */
package com.landicorp.android.unionpay;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.finance.transaction.DefaultTransactionContext;
import com.landicorp.android.finance.transaction.Transaction;
import com.landicorp.android.finance.transaction.Transaction.OnTransactionFinishListener;
import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.unionpay.base.CommonMenuActivity;
import com.landicorp.android.unionpay.menu.ReprintMenuActivity;
import com.landicorp.android.unionpay.menu.SetUpMenuActivity;
import com.landicorp.android.unionpay.service.FinanceServiceManager;
import com.landicorp.android.unionpay.setup.TerminalInfo;
import com.landicorp.android.unionpay.util.ParameterFileUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class MainActivity extends CommonMenuActivity {
	/*
	 * 主要功能：进行消费、撤销、退货、余额查询、结算等金融交易， 并负责签到、系统设置等业务的调用
	 */
	private DefaultTransactionContext context;
	private Transaction transaction;
	/**
	 * Taken from the "transName" extra; it selects the branch the onStart chain takes and which
	 * record fields finishWithSuccess returns.
	 */
	private String transactionName;
	/**
	 * Must be a 12-digit string for consume and refund; it is passed unchanged to the transaction
	 * as "in.amount".
	 */
	private String amount;
	private String oldTrace;
	private String telNo;
	private String dbOrderNo;
	/**
	 * loadParameters rejects any transaction name that is not in this list, even one that passed
	 * its type-specific checks.
	 */
	private List<String> supportTransactions = Arrays.asList(new String[] {TRANS_CONSUME,TRANS_VOID,
			TRANS_BALANCE, TRANS_SETTLE, TRANS_MANAGE, TRANS_REFUND,TRANS_LOGIN,TRANS_REPRINT,TRANS_PRINTER});
	/**
	 * autoLogin runs its continuation directly for these names, with no sign-in transaction.
	 */
	private List<String> noNeedAutoLoginTransactions = Arrays.asList(new String[] {TRANS_MANAGE,TRANS_REPRINT,TRANS_PRINTER});
	private List<String> noNeedPrintTransactions = Arrays.asList(new String[] {TRANS_MANAGE, TRANS_BALANCE,TRANS_PRINTER,TRANS_LOGIN});

	/**
	 * Set only inside the initApplication callback, so once that callback has run a later onStart
	 * repeats neither the parameter loading nor the transaction chain.
	 */
	private boolean isInited = false;

	private static final String TRANS_REFUND = "退货";
	private static final String TRANS_VOID = "消费撤销";
	private static final String TRANS_CONSUME = "消费";
	private static final String TRANS_BALANCE = "余额查询";
	private static final String TRANS_SETTLE = "结算";
	private static final String TRANS_LOGIN = "签到";
	private static final String TRANS_MANAGE = "系统管理";
	private static final String TRANS_REPRINT = "打印";
	private static final String TRANS_PRINTER = "初始化打印机";

	/**
	 * Dialog id passed to showDialog by the parameter listener and handled in onCreateDialog.
	 */
	private static final int PROMPT_CLEAR_WATER = 1001;
	/**
	 * Request codes for the child screens; onActivityResult maps each one to finishWithSuccess
	 * whatever result the child sets.
	 */
	private static final int SYSTEM_SET_RET = 102;
	private static final int REPRINT_MENU_RET = 103;
	private static final int INIT_PRINTER_RET = 104;

	private UnionPayApplication mUnionPayApplication;
	private ParameterFileUtil.IAfterUpdateParameterListener afterUpdateParameterListener;

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		mUnionPayApplication = (UnionPayApplication) getApplication();
		TerminalInfo.getInstance().initTerminalInfo(this);
	}

	// onStart在onPause之前执行
	@Override
	protected void onStart() {
		super.onStart();
		if (!isInited) {
			if (loadParameters()) {
				final UnionPayApplication app = (UnionPayApplication) getApplication();
				if (!app.isInited()) {
					// The splash screen is shown only while the application still has
					// initialisation to do.
					setContentView(R.layout.splash_layout);
					((TextView) findViewById(R.id.tv_init)).setText("初始化，请稍后...");
				}
				app.initApplication(new Runnable() {
					public void run() {
						isInited = true;
						if (mUnionPayApplication.isFirstRun()) {
							mUnionPayApplication.initParameterOnFirstRun();
						}
						// Kept in a field because onCreateDialog passes the same listener to the
						// clear-water dialog, and that dialog is only shown from within this
						// listener.
						afterUpdateParameterListener = new ParameterFileUtil.IAfterUpdateParameterListener() {
							public void promptToClearWater() {
								MainActivity.this.showDialog(PROMPT_CLEAR_WATER);
							}
							public void onAfterUpdateParameter() {
								// Communication is reinitialised with the updated parameters
								// before any transaction in the chain starts.
								mUnionPayApplication.initCommunication();
								// 要执行的交易的前置条件
								if (TRANS_PRINTER.equals(transactionName)) {
									// Printer initialisation opens its screen straight away,
									// without the printer status check.
									startInitPrinterActivity();
								} else {
									// 检查打印机状态，在POS状态检查前完成
									app.executeTransaction(
											"打印状态检查",
											MainActivity.this,
											null,
											new OnTransactionFinishListener() {
												public void onTransactionFinish(
														String finalResult) {
													// finalResult is not inspected, so the chain goes on
													// whatever the printer check returned.
													if (TRANS_MANAGE.equals(transactionName)) {
														startSystemSetActivity();
													} else if(TRANS_REPRINT.equals(transactionName)) {
														startReprintMenuActivity();
													} else {
														// 在交易前先自动签到
														autoLogin(new Runnable() {
															public void run() {
																// 检查POS的状态
																checkPosStatus(new Runnable() {
																	public void run() {
																		doTransaction();
																	}
																});
															}
														});
													}
												}
											});
								}
							}
						};
						ParameterFileUtil.updateParameterFromFile(mUnionPayApplication,afterUpdateParameterListener);
					}
				});
			}
		}
	}

	@Override
	protected void onNormalItemClick(String item) {
		// do nothing
	}

	@Override
	protected void onResume() {
		// Hides the status bar each time the activity resumes; finishMainActivity sends the
		// matching show broadcast on every exit.
		Intent i = new Intent();
		i.setAction("com.landi.android.hidestatusbar");
		this.sendBroadcast(i);
		super.onResume();
	}

	/**
	 * Returns true only when a supported transaction name is present and its type-specific extras
	 * pass their checks; every failure calls finishWithError and returns false, so onStart stops
	 * there.
	 */
	private boolean loadParameters() {
		boolean result = false;
		Intent intent = getIntent();
		amount = intent.getStringExtra("amount");
		transactionName = intent.getStringExtra("transName");
		oldTrace = intent.getStringExtra("oldTrace");
		telNo = intent.getStringExtra("telNo");
		dbOrderNo = intent.getStringExtra("orderNo");


		if (transactionName == null && amount == null) {
			finishWithError("无效交易");
		} else if (transactionName == null) {
			finishWithError("无效交易");
		} else {
			if (TRANS_CONSUME.equals(transactionName)) {
				amount = intent.getStringExtra("amount");
				// Exactly twelve digits are required, for example "000000000100"; a shorter value,
				// a longer value or a value with a decimal point is rejected.
				if (amount == null || !amount.matches("^[0-9]{12}$")) {
					finishWithError("无效金额");
					return result;
				}
				// With twelve digits, only "000000000000" parses below 0.001, because any nonzero
				// value is at least 1.
				if (Double.parseDouble(amount) < 0.001) {
					finishWithError("交易金额不能为零");
					return result;
				}
			}
			
			if (TRANS_VOID.equals(transactionName)) {
				// The original trace number for a void must be exactly six digits.
				if (oldTrace == null || !oldTrace.matches("^[0-9]{6}$")) {
					finishWithError("无效流水号");
					return result;
				}
				if(dbOrderNo == null) {
					finishWithError("订单号不能为空");
					return result;
				}
			}

			if (TRANS_REFUND.equals(transactionName)) {
				amount = intent.getStringExtra("amount");
				if (amount == null || !amount.matches("^[0-9]{12}$")) {
					finishWithError("无效金额");
					return result;
				}
				if (Double.parseDouble(amount) < 0.001) {
					finishWithError("交易金额不能为零");
					return result;
				}

				// Both values are compared as whole numbers, so "000000010000" (10000) passes when
				// maxRefundAmt is "10000" and fails when it is "5000"; Long.parseLong throws if
				// the parameter is not a decimal integer.
				if (Long.parseLong(amount) > Long.parseLong(mUnionPayApplication.getApplicationParameter("maxRefundAmt"))) {
					finishWithError("超出退货限额");
					return result;
				}
				if(dbOrderNo == null) {
					finishWithError("订单号不能为空");
					return result;
				}
			}
			// Clearing the login flag makes isNeedLogin return true, so an explicit sign-in
			// request is not skipped as already done for the day.
			if(TRANS_LOGIN.equals(transactionName)) {
				((UnionPayApplication)getApplication()).setGlobalValue("isLogin", "false");
			}
			if (!supportTransactions.contains(transactionName)) {
				finishWithError("无效交易");
			} else {
				result = true;
			}
		}
		return result;
	}

	private void doTransaction() {
		
		final UnionPayApplication app = (UnionPayApplication) getApplication();
		// The transaction is built by name here, after autoLogin and checkPosStatus have finished.
		transaction = app.createTransaction(transactionName);
		if (transaction == null) {
			finishWithError("无效交易");
		} else if(TRANS_LOGIN.equals(transactionName) && !isNeedLogin()) {
			//如果是签到交易且当天已签到，不需要签到，直接返回；
			finishWithSuccess();
		} else {
			// The transaction context is created only on this path; finishWithSuccess reads the
			// last saved record through it for consume, void and refund.
			context = app.createTransactionContext(this, this);

			// 参数的传递
			context.setValue("in.amount", amount);
			// Extras that this transaction type does not use are still set, possibly to null.
			context.setValue("in.oldTrace", oldTrace);
			context.setValue("in.telNo", telNo);
			context.setGlobalValue("depponOrderNo", dbOrderNo);

			if (TRANS_REFUND.equals(transactionName)) {
				context.setValue("supportMobile","false");
			} else if(TRANS_BALANCE.equals(transactionName)) {
				context.setValue("switchFlag", "query"); 
				context.setValue("qPBOCType","CHECK_BALANCE");
			} else {
				boolean isSupportMobile = isSupport("mbSale");
				boolean isSupportQPBOC = isSupport("qpbocSale");
				context.setValue("supportEC", "" + isSupport("ecSupport"));
				context.setValue("supportPBOCFirst", "true");

				// When neither mobile nor QPBOC sale is enabled, the card inputs are magstripe and
				// contact; with mobile only, mobile chip is added; with QPBOC only, supportMobile
				// is set to "false"; with both enabled, neither key is set.
				if(!isSupportMobile && !isSupportQPBOC) {
					context.setValue("primIM","磁卡|接触");
				} else if(!isSupportQPBOC) {
					context.setValue("primIM","磁卡|接触|手机芯片");
				} else if(!isSupportMobile) {
					context.setValue("supportMobile","false");
				}
			}
			context.setValue("supportMixCard", "true");

			// If the pre-execution check refuses, the caller gets RESULT_CANCELED with a null
			// reason.
			if (onCheckTransactionBeforeExecute(transactionName, transaction, context)) {
				app.executeTransaction(this, transaction, context,
						new OnTransactionFinishListener() {
							public void onTransactionFinish(String finalResult) {
								// "quit" and "back" both count as a user cancel; any other unknown
								// result falls through to the stored error text.
								if (finalResult.equals("success")) {
									finishWithSuccess();
								} else if (finalResult.equals("quit")
										|| finalResult.equals("back")) {
									finishWithError("用户取消");
								} else if (finalResult.equals("timeout")) {
									finishWithError("用户操作超时");
								} else {
									// The error is read and then cleared so a later transaction in
									// the same application does not report it again.
									String error = app.getTransactionContext().getGlobalValue("outputError");
									app.getTransactionContext().setGlobalValue("outputError", null);
									if (error == null) {
										error = "交易失败";
									}
									finishWithError(error);
								}
							}
						});
			} else {
				finishWithError(null);
			}
		}
	}

	private void autoLogin(final Runnable next) {
		// The work is posted to the idle handler rather than run inside the finishing callback of
		// the previous step.
		getIdleHandler().post(new Runnable() {
			public void run() {
				// The operator name is set to "01" before the skip test, so it is set even when no
				// sign-in runs.
				final UnionPayApplication app = (UnionPayApplication) getApplication();

				// pre condition
				app.setGlobalValue("operator.username", "01");
				//系统管理交易 打印交易 打印机交易之前不需要签到
				if(noNeedAutoLoginTransactions.contains(transactionName) || !isNeedLogin()){
					// A skipped sign-in runs next within this posted task, while a successful
					// sign-in posts next as a new task.
					next.run();
				}
				else{
					app.executeTransaction(TRANS_LOGIN, MainActivity.this, null, new OnTransactionFinishListener() {
						public void onTransactionFinish(String result) {
							if ("success".equals(result)) {
								getIdleHandler().post(next);
							} else {
								finishWithError("自动签到失败");
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Runs next when the check returns success. A run that ends "error" while download retries were
	 * left has counted one down and is run again; any other result ends the activity with an error.
	 */
	protected void checkPosStatus(final Runnable next) {
		getIdleHandler().post(new Runnable() {
			public void run() {
				final UnionPayApplication app = (UnionPayApplication) getApplication();
				// Retry is re-evaluated on each call from whether the downloadRetryTimes parameter
				// is present, so each recursive attempt rechecks it.
				final boolean canRetry = app.getApplicationParameter("downloadRetryTimes") != null;
				app.executeTransaction("POS状态检查", MainActivity.this, null,
						new OnTransactionFinishListener() {
							public void onTransactionFinish(String finalResult) {
								if (finalResult.equals("success")) {
									getIdleHandler().post(next);
								} else if (canRetry && finalResult.equals("error")) {
									// The recursive call posts a fresh check to the idle handler
									// instead of running it inside this callback.
									checkPosStatus(next);
								} else {
									finishWithError("POS状态检查失败");
								}
							}
						});
			}
		});
	}

	@Override
	public void onAttachedToWindow() {
		// The window type is changed before super attaches the window.
		getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		super.onAttachedToWindow();
	}

	/**
	 * Returning true marks every key event as handled, so the back key never reaches the default
	 * handling that would finish the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 屏蔽所有按键
		return true;
	}

	/**
	 * The reason extra may be null, as when the pre-execution check refuses.
	 */
	private void finishWithError(String error) {
		Intent intent = new Intent();
		intent.putExtra("reason", error);
		setResult(RESULT_CANCELED, intent);
		finishMainActivity();
	}

	/**
	 * For consume, void and refund, the last transaction_data row must belong to the requested
	 * type, otherwise the call ends in finishWithError; other transaction names skip the record
	 * and return only merchant data.
	 */
	protected void finishWithSuccess() {
		Intent intent = new Intent();
		DBRecord recodrd;
		if (TRANS_CONSUME.equals(transactionName)) {
			recodrd = context.getDBManager().getTable("transaction_data").getLastRecord();
			// A consume request also accepts an electronic cash consume record as its result.
			if (TRANS_CONSUME.equals(recodrd.get("name"))
					|| "电子现金消费".equals(recodrd.get("name"))) {
				intent.putExtra("amount",recodrd.get("amount"));
				intent.putExtra("traceNo",recodrd.get("trace"));
				intent.putExtra("batchNo",recodrd.get("batch"));
				intent.putExtra("referenceNo", recodrd.get("referenceNo"));
				String cardNo = recodrd.get("pan");
				intent.putExtra("cardNo", cardNo);
				String cardIssureId = recodrd.get("issuerId");
				String cardIssureName = null;
				// Only issuer ids longer than four characters are looked up, and only their first
				// four characters are used; "01020000" is looked up as "0102", and a shorter id
				// leaves "issue" null.
				if (cardIssureId != null && cardIssureId.length() > 4) {
					cardIssureName = context.getCodeDescription(cardIssureId.substring(0, 4));
				}
				intent.putExtra("issue", cardIssureName);
				intent.putExtra("type","");
				intent.putExtra("date",recodrd.get("date"));
				intent.putExtra("time",recodrd.get("time"));
				intent.putExtra("invoice", context.getGlobalValue("invoicePath"));
				Log.d("xtf","finishWithSuccess invoicePath 1::"+recodrd.get("invoicePath"));
				Log.d("xtf","finishWithSuccess invoicePath 2::"+context.getGlobalValue("invoicePath"));
			} else {
				finishWithError("数据保存有误");
				return;
			}
		} else if (TRANS_VOID.equals(transactionName)) {
			recodrd = context.getDBManager().getTable("transaction_data").getLastRecord();
			if (TRANS_VOID.equals(recodrd.get("name"))) {
				intent.putExtra("amount",recodrd.get("amount"));
				intent.putExtra("traceNo",recodrd.get("trace"));
				intent.putExtra("batchNo",recodrd.get("batch"));
				intent.putExtra("referenceNo", recodrd.get("referenceNo"));
				String cardNo = recodrd.get("pan");
				intent.putExtra("cardNo", cardNo);
				String cardIssureId = recodrd.get("issuerId");
				String cardIssureName = null;
				if (cardIssureId != null && cardIssureId.length() > 4) {
					cardIssureName = context.getCodeDescription(cardIssureId.substring(0, 4));
				}
				intent.putExtra("issue", cardIssureName);
				intent.putExtra("type","");
				intent.putExtra("date",recodrd.get("date"));
				intent.putExtra("time",recodrd.get("time"));
				intent.putExtra("invoice", context.getGlobalValue("invoicePath"));
				Log.d("xtf","finishWithSuccess invoicePath 1::"+recodrd.get("invoicePath"));
				Log.d("xtf","finishWithSuccess invoicePath 2::"+context.getGlobalValue("invoicePath"));
			} else {
				finishWithError("数据保存有误");
				return;
			}
		} else if(TRANS_REFUND.equals(transactionName)) {
			recodrd = context.getDBManager().getTable("transaction_data").getLastRecord();
			// Refund matches when the record name contains the refund name, not only on an exact
			// match.
			if (recodrd.get("name") == null || !recodrd.get("name").contains(TRANS_REFUND)) {
				finishWithError("数据保存有误");
				return;
			}
			intent.putExtra("amount",recodrd.get("amount"));
			intent.putExtra("traceNo",recodrd.get("trace"));
			intent.putExtra("batchNo",recodrd.get("batch"));
			intent.putExtra("referenceNo", recodrd.get("referenceNo"));
			String cardNo = recodrd.get("pan");
			intent.putExtra("cardNo", cardNo);
			String cardIssureId = recodrd.get("issuerId");
			String cardIssureName = null;
			if (cardIssureId != null && cardIssureId.length() > 4) {
				cardIssureName = context.getCodeDescription(cardIssureId.substring(0, 4));
			}
			intent.putExtra("issue", cardIssureName);
			intent.putExtra("type","");
			intent.putExtra("date",recodrd.get("date"));
			intent.putExtra("time",recodrd.get("time"));
			intent.putExtra("invoice", context.getGlobalValue("invoicePath"));
			Log.d("xtf","finishWithSuccess invoicePath 2::"+context.getGlobalValue("invoicePath"));
		} 
		// Terminal and merchant identifiers are added for every successful outcome, including the
		// management, reprint and printer-init screens.
		String terminalId = mUnionPayApplication.getApplicationParameter("terminalId");
		String merchantId = mUnionPayApplication.getApplicationParameter("merchantId");
		String merchantName = mUnionPayApplication.getApplicationParameter("merchantName");
		intent.putExtra("terminalId", terminalId);
		intent.putExtra("merchantId", merchantId);
		intent.putExtra("merchantName", merchantName);
		// 系统管理、打印等交易不创建交易上下文
		if (context != null) {
			// The invoice path is cleared after it has been copied into the result, so a later
			// transaction cannot return it again.
			context.setGlobalValue("invoicePath", null);
		}
		setResult(RESULT_OK, intent);
		finishMainActivity();
	}

	private void startSystemSetActivity() {
		Intent intent = new Intent();
		intent.setClass(this, SetUpMenuActivity.class);
		startActivityForResult(intent, SYSTEM_SET_RET);
	}

	private void startReprintMenuActivity() {
		Intent intent = new Intent();
		intent.setClass(this, ReprintMenuActivity.class);
		startActivityForResult(intent, REPRINT_MENU_RET);
	}
	private void startInitPrinterActivity() {
		Intent intent = new Intent();
		intent.setClass(this, InitPrinterActivity.class);
		startActivityForResult(intent, INIT_PRINTER_RET);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode and data from the child screens are ignored; each known request ends as a
		// success.
		switch (requestCode) {
		case (SYSTEM_SET_RET): {
			finishWithSuccess();
			break;
		}
		case (REPRINT_MENU_RET): {
			finishWithSuccess();
			break;
		}
		case (INIT_PRINTER_RET): {
			finishWithSuccess();
			break;
		}
			default: {
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}
	}
	/**
	 * Sign-in is needed when the isLogin flag is "false" or the stored loginDate is earlier than
	 * today; comparing the strings works because both use the fixed-width yyyyMMdd form, so string
	 * order matches calendar order.
	 */
	private boolean isNeedLogin() {
		UnionPayApplication app = (UnionPayApplication) getApplication();
		return ("false".equals(app.getGlobalValue("isLogin")))
				|| app.getApplicationParameter("loginDate").compareTo(new SimpleDateFormat("yyyyMMdd").format(new Date())) < 0 ;
	}

	/**
	 * Stops the waiting LED, drops the finance service binder and logs out of the device service
	 * before the activity finishes.
	 */
	private void logoutDevice(){
		Log.w("UnionPay", "FinanceServiceManager.deleteBinder()");
		FinanceServiceManager.stopWaitingLED();
		FinanceServiceManager.deleteBinder();
		Log.w("UnionPay", "DeviceService.logout()");
		DeviceService.logout();
	}


	/**
	 * Every exit path comes here, so the device is released and the status bar shown again before
	 * finish.
	 */
	private void finishMainActivity(){
		logoutDevice();
		Intent i = new Intent();
		i.setAction("com.landi.android.showstatusbar");
		this.sendBroadcast(i);
		finish();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case PROMPT_CLEAR_WATER:
				dialog = ParameterFileUtil.getDialog(this, mUnionPayApplication,afterUpdateParameterListener);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
}
