/*
 * Base screen for printing that reuses one CustomDialog to show progress, success, failure and
 * next-sheet confirmation as printer callbacks arrive. The finish, sheet, no-paper and error
 * callbacks clear the printing flag, and the failure and sheet callbacks store the ResumeRequest
 * they receive. The dialog's buttons then resume that request, cancel it or close the screen. The
 * printing flag stops printByTemplate from starting again while a print runs, and mHandler carries
 * error reports from printResume back to the screen.
 */
package com.landicorp.android.unionpay;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.printer.PrinterTemplate.OnPrintStateChangeListener;
import com.landicorp.android.finance.transaction.printer.PrinterTemplate.OnPrintStateChangeListener.ResumeRequest;
import com.landicorp.android.unionpay.base.BaseActivity;
import com.landicorp.android.unionpay.util.GetPrinterErrorDescriptionUtil;
import com.landicorp.android.unionpay.util.ResumeRequestManager;
import com.landicorp.android.unionpay.util.ToastUtil;

public class BasePrintActivity extends BaseActivity implements OnPrintStateChangeListener {

	private static final int DIALOG_PRINT_FAIL = 2000;
	private static final int DIALOG_BEFORE_PRINTING_NOPAPER = 2001;
	private static final int DIALOG_PRINTING = 2001;
	private static final int DIALOG_PRINT_SUCCESS = 3000;
	private static final int DIALOG_CONFIRM_PRINT_NEXT = 3002;
	private static final String TAG = "BasePrintActivity";

	/**
	 * One dialog serves every state; each known showInfo case rewrites its text, buttons and
	 * listener.
	 */
	private CustomDialog lastDialog;
	private boolean isPrint;
	private PausableHandler mHandler;
	private ResumeRequest resumeRequest;
	private int seconds;
	private int lastPrinterErrorCode;
	private boolean cancelEnabled;
	private String currentSheetNo;
	private String sheetName;
	private int mState = 0;
	private ResumeRequestManager resumeRequestManager;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		clearInterval();
		lastDialog = new CustomDialog(this, 0);
		mHandler = new PausableHandler();
		// Starts paused; onResume and onPause then resume and pause it along with the activity.
		mHandler.pause();
		resumeRequestManager = new ResumeRequestManager();
		this.cancelEnabled = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mHandler.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mHandler.pause();
	}

	/**
	 * A null request means nothing can resume, so OK on the failure or confirm dialog just closes
	 * the screen.
	 */
	protected void setResumeRequest(ResumeRequest resumeRequest) {
		this.resumeRequest = resumeRequest;
	}

	protected void showPrinterError(int i) {
		lastPrinterErrorCode = i;
		showInfo(DIALOG_PRINT_FAIL);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case 0:
			// A result for request code 0 clears the printing flag so printByTemplate can show
			// progress again.
			setPrint(false);
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isPrint() {
		return isPrint;
	}

	private void setPrint(boolean isPrint) {
		this.isPrint = isPrint;
	}

	public void setCancelEnabled(boolean enabled) {
		this.cancelEnabled = enabled;
	}

	public void showProgress() {
		// The flag is set before the dialog shows, so printByTemplate calls made in the meantime
		// return early.
		setPrint(true);
		showInfo(DIALOG_BEFORE_PRINTING_NOPAPER);
	}

	protected void showInfo(final int topicId) {
		switch (topicId) {
		case DIALOG_BEFORE_PRINTING_NOPAPER:
			setCancelEnabled(true);
			lastDialog.setButtonHidden(true, true);
			// A no-op listener, so clicks cannot dismiss or resume while printing.
			lastDialog.setOnClickListener(new CustomDialog.OnClickListener() {

				@Override
				public void onOkClicked() {
				}

				@Override
				public void onCancelClicked() {
				}
			});
			lastDialog.setInfoText("正在打印，请稍候...");
			lastDialog.updateUI();
			break;
		case DIALOG_PRINT_SUCCESS:
			lastDialog.setInfoText("打印成功");
			lastDialog.setButtonHidden(false, true);
			lastDialog.updateUI();
			lastDialog.setOnClickListener(new CustomDialog.OnClickListener() {

				@Override
				public void onOkClicked() {
					lastDialog.dismiss();
					finish();
				}

				@Override
				public void onCancelClicked() {
					lastDialog.dismiss();
					finish();
				}

			});
			break;
		case DIALOG_PRINT_FAIL:
			lastDialog.setInfoText("\n" + GetPrinterErrorDescriptionUtil.getPrinterErrorDescription(lastPrinterErrorCode));
			// OK resumes a held request or else closes; Cancel cancels the request and closes only
			// while cancelEnabled, which showing progress resets to true.
			lastDialog.setButtonHidden(false, false);
			lastDialog.updateUI();
			lastDialog.setOnClickListener(new CustomDialog.OnClickListener() {

				@Override
				public void onOkClicked() {
					if (resumeRequest != null)
						printResume();
					else {
						lastDialog.dismiss();
						finish();
					}
				}

				@Override
				public void onCancelClicked() {
					if (cancelEnabled) {
						if (resumeRequest != null) {
							resumeRequest.cancel();
						}
						lastDialog.dismiss();
						finish();
					}
				}
			});
			break;
		case DIALOG_CONFIRM_PRINT_NEXT:
			// Cancel here cancels any held request before closing, without the cancelEnabled check
			// that the failure dialog applies.
			lastDialog.setInfoText("是否打印第" + this.currentSheetNo + "联"
					+ "\"" + this.sheetName + "\"?");
			lastDialog.setButtonHidden(false, false);
			lastDialog.updateUI();
			lastDialog.setOnClickListener(new CustomDialog.OnClickListener() {

				@Override
				public void onOkClicked() {
					if (resumeRequest != null) {
						if (resumeRequest != null) {
							printResume();

						}
					} else {
						lastDialog.dismiss();
						finish();
					}
				}

				@Override
				public void onCancelClicked() {
					if (resumeRequest != null) {
						Log.d("Linyt", "==========BasePrintActivity resumeRequest.cancel()");
						resumeRequest.cancel();
					}
					lastDialog.dismiss();
					finish();
				}
			});
			break;

		}

		// Shown only if hidden, so a state switch updates the visible dialog in place.
		if (!lastDialog.isShowing()) {
			lastDialog.show();
		}
	}

	/**
	 * 未在打印时显示打印进度
	 */
	protected void printByTemplate(String formName,String tableName,String itemTag) {
		if (isPrint())
			return;
		showProgress();
	}
	
	/**
	 * 未在打印时显示打印进度
	 */
	protected void printByTemplate(String formName) {
		if (isPrint())
			return;
		showProgress();
	}

	@Override
	public void onTimeout() {
		finish();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onPrintFinish() {
		setPrint(false);
		this.lastDialog.dismiss();
		finish();
	}

	@Override
	public void onSheetPrintFinish(int sheetNo, String sheetName,ResumeRequest resume) {
		this.resumeRequest = resume;
		Log.d("Linyt", "==========BasePrintActivity onSheetPrintFinish");
		setPrint(false);
		if (this.resumeRequest != null) {
			// The "sheets" parameter is split on '|'. With "A|B|C", sheet 0 asks for copy "二"
			// titled "B", and sheet 1 asks for copy "三" titled "C". Any other number shows "三"
			// with the previous title.
			String printerTitle = ((FinanceApplication) getApplication()).getApplicationParameter("sheets");
			String[] titles = printerTitle.split("\\|");
			this.currentSheetNo = sheetNo == 0 ? "二" : "三";
			switch (sheetNo) {
			case 0:
				this.sheetName = titles[1];
				break;
			case 1:
				this.sheetName = titles[2];
				break;
			}
			showInfo(DIALOG_CONFIRM_PRINT_NEXT);
		} else {
			// Without a resume request there is nothing to confirm, so printing is treated as
			// finished.
			onPrintFinish();
		}
	}

	@Override
	public void onNoPaper(ResumeRequest resume) {
		setPrint(false);
		this.resumeRequest = resume;
		// A fixed code, so the failure dialog takes its text from the same description lookup as
		// other printer errors.
		lastPrinterErrorCode = 240;
		Log.d("Linyt", "==========BasePrintActivity onNoPaper");
		showInfo(DIALOG_PRINT_FAIL);
	}

	@Override
	public void onServiceCrash() {
		ToastUtil.toast("打印服务异常，请稍后重试!");
		// Closes the screen after the toast, leaving the stored request and printing flag
		// untouched.
		finish();
	}

	public void setDialogOffset(int top, int left) {
		lastDialog.setOffset(top, left);
	}

	protected void setState(int acceptingInput) {
		this.mState = acceptingInput;
	}

	@Override
	public void onPrintError(int errorNo, ResumeRequest resume) {
		setPrint(false);
		this.resumeRequest = resume;
		lastPrinterErrorCode = errorNo;
		Log.d("Linyt", "==========BasePrintActivity onPrintError:"+errorNo);
		showInfo(DIALOG_PRINT_FAIL);
	}
	
	protected void printResume() {
		// Asks ResumeRequestManager for the printer status first. A normal status shows progress
		// and resumes the held request. An error is posted through mHandler to onPrintError, which
		// reopens the failure dialog with the same request.
		resumeRequestManager.resume(new ResumeRequestManager.PrinterActionListener() {
			@Override
			public void onNormalStatus() {
				showProgress();
				resumeRequest.resume();
			}

			@Override
			public void onErrorStatus(final int errorNo) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						onPrintError(errorNo,resumeRequest);
					}
				});
			}
		});
	}
}
