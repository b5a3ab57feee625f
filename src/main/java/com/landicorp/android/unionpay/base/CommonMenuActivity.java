/*
 * Base for the terminal's menu screens. On each return to the main menu it waits for the card from
 * the last transaction to be removed, using a prompt dialog and beeps. It then logs out of the
 * device service and runs a POS status check, or a print-state check when an earlier receipt did
 * not finish printing. Transactions are vetted by PosStatusUtil before they run, and their context
 * is kept so that onTransactionFinish can read the PBOC session and card type and choose the next
 * menu. The statics pboc and isSkipPrintCheck carry state from one menu instance to the next.
 */
package com.landicorp.android.unionpay.base;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.landicorp.android.eptandapi.pboc.PBOCTransaction;
import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.app.BaseMenuActivity;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.app.MenuActivity;
import com.landicorp.android.finance.transaction.DefaultTransactionContext;
import com.landicorp.android.finance.transaction.Transaction;
import com.landicorp.android.finance.transaction.communicate.Communication;
import com.landicorp.android.finance.transaction.util.CardOutWaiter;
import com.landicorp.android.unionpay.CustomDialog;
import com.landicorp.android.unionpay.R;
import com.landicorp.android.unionpay.ScreenSaverShortcutMenuActivity;
import com.landicorp.android.unionpay.service.FinanceServiceManager;
import com.landicorp.android.unionpay.setup.TerminalInfo;
import com.landicorp.android.unionpay.util.BeepSound;
import com.landicorp.android.unionpay.util.PosStatusUtil;
import com.landicorp.android.unionpay.util.ToastUtil;

public abstract class CommonMenuActivity extends MenuActivity {

	/**
	 * Static, so shared by all menu instances; true makes the next checkPosStatus skip the
	 * print-state check once.
	 */
	private static boolean isSkipPrintCheck = true;
	/**
	 * Set only in onCheckTransactionBeforeExecute and read in onTransactionFinish.
	 */
	private DefaultTransactionContext lastContext;
	/**
	 * Static PBOC session of the last finished transaction; the next main-menu resume reads it to
	 * decide whether a card must be removed.
	 */
	private static PBOCTransaction pboc;
	private static final int DIALOG_CARDOUT = 0;
	private static final int DIALOG_PRINT_NOT_END = 1;
	private CardOutWaiter waiter;
	/**
	 * False only while a contactless card is still present, which turns on the beeps in
	 * onQueryInterval.
	 */
	private boolean hasRFCardOut = true;
	/**
	 * Card type carried over from a print-check or screen-saver transaction; -1 means none and 0
	 * means an inserted card.
	 */
	private int cardType = -1;

	public CommonMenuActivity() {
		// Set in the constructor, so it is in place before onCreate runs.
		setTimeout(30);
        enableShortcut();
        setAutoDeviceLogout(false);
	}

	boolean isMainMenu() {
		return "mainMenu".equals(this.getMenuName());
	}

	/**
	 * Trace: with the skip flag true, the flag is cleared and the plain POS check runs; with it
	 * false and a receipt unfinished, the print-state check runs, or only a toast appears if no
	 * printer service is connected; otherwise the plain POS check runs.
	 */
	protected void checkPosStatus() {
		if (isSkipPrintCheck) {
			isSkipPrintCheck = false;
		} else if ( PosStatusUtil.isPrintNotEnd(((FinanceApplication)getApplication()).getDatabaseManager().getDefaultTable())){
			if (!PosStatusUtil.hasConnectPrinter((FinanceApplication) getApplication())) {
				ToastUtil.toast("checkPosStatus\n打印服务未启动，请先初始化打印机");
				return;
			}
			executeTransaction("打印状态检查");
			return;
		}
		executeTransaction("POS状态检查");
	}

	@Override
	protected void onResume() {
		super.onResume();
		FinanceServiceManager.startWaitingLED(5);

		if (isMainMenu()) {
			// Hangs up any link left open by the last transaction.
			Communication.getInstance().hangUp();

			// a card was used in the last transaction: wait until it is removed
			if (pboc != null && pboc.isStartBefore() || cardType != -1) {
				boolean isInsertCard;
				// The PBOC session wins over the carried card type; type 0 means an inserted card
				// and any other value a contactless one.
				if (pboc != null && pboc.isStartBefore()) {
					isInsertCard = (pboc.getCardType() == 0);
				} else {
					isInsertCard = (cardType == 0);
				}
				// Cleared before waiting so that a later resume does not wait for the same card
				// again.
				pboc = null;
				cardType = -1;
				// Copied to a final local because the anonymous waiter reads it.
				final boolean isInsertCardCopy = isInsertCard;
				waiter = new CardOutWaiter() {

					@Override
					protected void onCardOut() {
						// Dialog calls are posted with runOnUiThread so they run on the UI thread,
						// whichever thread delivers this callback.
						CommonMenuActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								CommonMenuActivity.this
										.dismissDialog(DIALOG_CARDOUT);
								CommonMenuActivity.this
										.removeDialog(DIALOG_CARDOUT);
								DeviceService.logout();
								CommonMenuActivity.this.checkPosStatus();
							}
						});
					}

					@Override
					protected void onQueryInterval() {
						// Beeps only for a contactless card that is still present, on every 100th
						// query (100, 200, ...) and not on query 0.
						if (!CommonMenuActivity.this.hasRFCardOut
								&& this.getQueryTimes() > 0
								&& this.getQueryTimes() % 100 == 0) {
							BeepSound.getInstance().tribleBeep();
						}
						// Keeps the menu's own timeout from firing while it waits for removal.
						CommonMenuActivity.this.restartTimeout();
					}

					@Override
					protected void onFirstCheck(boolean exists) {
						if (exists) {
							// True for an inserted card, so the beeps are limited to contactless
							// cards.
							CommonMenuActivity.this.hasRFCardOut = isInsertCardCopy;
							Bundle extras = new Bundle();
							extras.putString("hint",
									isInsertCardCopy ? "请拔卡" : "请移卡");
							CommonMenuActivity.this
									.showDialog(DIALOG_CARDOUT, extras);
						} else {
							// No card present: the prompt is skipped and logout and the status
							// check run at once.
							DeviceService.logout();
							CommonMenuActivity.this.checkPosStatus();
						}
					}

					@Override
					protected boolean isAbort() {
						// Stops waiting once the activity is finishing.
						return CommonMenuActivity.this.isFinishing();
					}
				};
				if (isInsertCard) {
					waiter.waitInsertCardOut(0);
				} else {
					waiter.waitRFCardOut(0);
				}
			} else {
				checkPosStatus();
				pboc = null;
			}
		}
	}

	@Override
	protected boolean onTransactionItemClick(String transactionName) {
		return true;
	}

	/**
	 * Returns false with a toast when no printer service is connected, false with a blocking
	 * dialog when the last receipt did not finish, and true otherwise.
	 */
	protected boolean checkPrintNotEnd() {
		if (!PosStatusUtil.hasConnectPrinter((FinanceApplication) getApplication())) {
			ToastUtil.toast("checkPrintNotEnd\n打印服务未启动，请先初始化打印机");
			return false;
		}
		if (PosStatusUtil.isPrintNotEnd(((FinanceApplication)getApplication()).getDatabaseManager().getDefaultTable())) {
			this.showDialog(DIALOG_PRINT_NOT_END);
			return false;
		}

		return true;
	}

	@Override
	protected boolean onCheckTransactionBeforeExecute(String transactionName,
			Transaction transaction, DefaultTransactionContext context) {
		String switchFlag = context.getValue("switchFlag");
		Log.i("switchFlag",switchFlag + "");
		// The context's switchFlag wins and the transaction attribute is the fallback.
		if (switchFlag == null) {
			switchFlag = transaction.getAttribute("switchFlag");
		}
		String settleType = transaction.getAttribute("settleType");

		if (!(PosStatusUtil.checkTransactionBeforeExecute(context,
				transactionName, switchFlag, settleType)))
			return false;
		// Pending toasts are cancelled only once the transaction is allowed to run.
		ToastUtil.cancel();

		// Kept for onTransactionFinish, which reads the PBOC session and the operation name from
		// it.
		lastContext = context;
		context.setValue("im_pin", "2");

		return true;
	}

	@Override
	protected void onTransactionFinish(String transactionName) {
		// Saved even outside the main menu, so the main menu's next onResume can wait for the
		// card.
		pboc = lastContext.getPBOCTransaction();

		if (!isMainMenu()) {
			// Outside the main menu, logout returns to the login menu and every other transaction
			// returns to the main menu.
			if ( transactionName.equals("logout")){
				this.backToMenu("login");
			} else {
				this.backToMenu("mainMenu");				
			}
				
		} else {
			if (transactionName.equals("quit_app")
					&& isTrue("isAppQuitable")) {
				Intent intent = new Intent();
				// Broadcast asking for the status bar to be shown again before the app leaves.
				intent.setAction("com.landi.android.showstatusbar");
				this.sendBroadcast(intent);
				Communication.getInstance().restore();
				FinanceServiceManager.stopWaitingLED();
				
				DeviceService.logout();
				this.backToMenu("null");
				return;
			} else if (transactionName.equals("shortcut_2")) {
				openSubMenu(ScreenSaverShortcutMenuActivity.class);
				return;
			}
			String opration = lastContext.getAttribute("name");
			// After a print-state check or screen saver, the card type they stored moves into
			// cardType, so the next resume waits for that card, and the print check is skipped
			// once.
			if (opration.equals("打印状态检查") || opration.equals("屏保")) {
				if(lastContext.getGlobalValue("pboc.cardType")!=null){
					// parseInt throws NumberFormatException if the stored value is not an integer.
					cardType = Integer.parseInt(lastContext
						.getGlobalValue("pboc.cardType"));
					// Removed so that the value is used only once.
					lastContext.removeGlobalValue("pboc.cardType");					
				}
				isSkipPrintCheck = true;
			}
		}
		System.gc();
	}

	@Override
	protected Dialog onCreateDialog(final int id, Bundle extras) {

		switch (id) {
		case DIALOG_CARDOUT: {
			CustomDialog customDialog = new CustomDialog(this, 0) {
				@Override
				public boolean onKeyDown(int keyCode, KeyEvent event) {
					// Any key abandons the wait, closes the prompt and logs out, without running
					// the status check.
					CommonMenuActivity.this.waiter.abort();
					this.dismiss();
					CommonMenuActivity.this.removeDialog(DIALOG_CARDOUT);
					DeviceService.logout();
					return super.onKeyDown(keyCode, event);
				}

				@Override
				public void dismiss() {
					// Resetting this stops the removal beeps once the prompt is gone.
					CommonMenuActivity.this.hasRFCardOut = true;
					super.dismiss();
				}
			};
			customDialog.setOffset(182, 0);
			// extras must carry "hint"; onFirstCheck supplies it.
			customDialog.setInfoText(extras.getString("hint"));
			customDialog.setButtonHidden(true, true);
			return customDialog;
		}
		case DIALOG_PRINT_NOT_END: {
			CustomDialog customDialog = new CustomDialog(this, 0) {
				@Override
				public boolean onKeyDown(int keyCode, KeyEvent event) {
					this.dismiss();
					CommonMenuActivity.this.removeDialog(DIALOG_PRINT_NOT_END);
					return super.onKeyDown(keyCode, event);
				}

				@Override
				protected void onStop() {
					// Closing the print warning sends a submenu back to the main menu; on the main
					// menu it runs checkPosStatus again.
					if (!CommonMenuActivity.this.isMainMenu()) {
						CommonMenuActivity.this
								.backToMenu("mainMenu");
					} else {
						CommonMenuActivity.this.checkPosStatus();
					}
					super.onStop();
				}
			};
			customDialog.setOffset(182, 0);
			customDialog.setInfoText("凭证未正常打印\n任意键退出\n需打印交易暂停服务");
			customDialog.setButtonHidden(true, true);
			return customDialog;

		}
		default:
			return super.onCreateDialog(id, extras);
		}
	}

	protected void setMenuTitle(String... titles) {
		// The printer icon appears on the main menu only for terminals without a built-in printer.
		if ( this.isMainMenu() && !TerminalInfo.getInstance().hasInnerPrinter()){
			((ImageView)findViewById(R.id.image_printer)).setVisibility(View.VISIBLE);
		}
		// Titles are drawn only on non-port devices.
		if (!TerminalInfo.getInstance().isPortDevice()) {
			// Each level shows its image and text only when that many titles are given; titles
			// past the third are ignored.
			if (titles.length > 0) {
				((ImageView) findViewById(R.id.imageview_0))
						.setVisibility(View.VISIBLE);
				TextView tv_level_0 = ((TextView) findViewById(R.id.tv_level_0));
				tv_level_0.setText(titles[0]);
				tv_level_0.setVisibility(View.VISIBLE);
			}
			if (titles.length > 1) {
				((ImageView) findViewById(R.id.imageview_1))
						.setVisibility(View.VISIBLE);
				TextView tv_level_1 = ((TextView) findViewById(R.id.tv_level_1));
				tv_level_1.setText(titles[1]);
				tv_level_1.setVisibility(View.VISIBLE);
			}
			if (titles.length > 2) {
				((ImageView) findViewById(R.id.imageview_2))
						.setVisibility(View.VISIBLE);
				TextView tv_level_2 = ((TextView) findViewById(R.id.tv_level_2));
				tv_level_2.setText(titles[2]);
				tv_level_2.setVisibility(View.VISIBLE);
			}
		}
	}

	protected boolean needCheckPrintStatus(String operation) {
		// False for operations that end in any of the three listed suffixes, true for all others.
		return !(operation.endsWith("余额查询")|| operation.endsWith("验证") || operation.endsWith("签到"));
	}

	protected boolean isSupport(String name) {
		return isTrue(name);
	}

	protected boolean isTrue(String name) {
		// Exact, case-sensitive match with "true"; a missing parameter yields false.
		return "true".equals(((FinanceApplication) this.getApplication())
				.getApplicationParameter(name));
	}

	
	
	@Override
	public void onAttachedToWindow() {
		getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		super.onAttachedToWindow();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Home is consumed here, so it does nothing on these menus.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void openSubMenu(Class<? extends BaseMenuActivity> menuClass) {
		super.openSubMenu(menuClass);
		// Submenus open with the "next" transition, and onAfterFinish uses "back" when leaving.
		this.overridePendingTransition("next");
	}
	

	@Override
	protected void onAfterFinish() {
		super.onAfterFinish();
		this.overridePendingTransition("back");
	}
}
