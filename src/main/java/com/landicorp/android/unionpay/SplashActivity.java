/*
 * Startup screen that binds FinanceService, initialises the application, applies parameter files
 * and runs a print-status-check transaction, then replaces itself with LoginActivity. The service
 * is bound in onCreate and initialisation starts in onStart. The parameter-update listener either
 * raises dialog 0 or sets up communication and runs the transaction, whose finish callback calls
 * next(). Back and key-down events are swallowed during startup. A main-looper handler re-posts a
 * one-second tick while the activity is resumed.
 */
package com.landicorp.android.unionpay;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.landicorp.android.finance.app.AnimationManager;
import com.landicorp.android.finance.transaction.Transaction;
import com.landicorp.android.unionpay.service.FinanceService;
import com.landicorp.android.unionpay.service.FinanceServiceManager;
import com.landicorp.android.unionpay.setup.TerminalInfo;
import com.landicorp.android.unionpay.util.ParameterFileUtil;
import com.landicorp.android.unionpay.util.PosStatusUtil;

public class SplashActivity extends Activity {
	private static final String TAG = "SplashActivity";
	
	/**
	 * Message code for the one-second tick handled by the Handler.
	 */
	private static final int WHAT_TIME = 1;
	
	private TextView initializationTv;
	private UnionPayApplication mUnionPayApplication;
	/**
	 * Kept so onCreateDialog can pass the same listener to ParameterFileUtil.getDialog.
	 */
	private ParameterFileUtil.IAfterUpdateParameterListener afterUpdateParameterListener;

    private ServiceConnection connection;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_layout);
		initHandler();
		initializationTv = (TextView) findViewById(R.id.tv_init);
		TerminalInfo.getInstance().initTerminalInfo(this);
		mUnionPayApplication = (UnionPayApplication) getApplication();

        connection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                initializationTv.setText("初始化失败!");
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Stores the binder in FinanceServiceManager before calling startWaitingLED(5)
                // through it.
                FinanceServiceManager.saveBinder(binder);
                FinanceServiceManager.startWaitingLED(5);
            }
        };

        // Bound through the Application context, so the binding outlives this activity after
        // next() finishes it.
        getApplication().bindService(new Intent(this, FinanceService.class), connection, Service.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		initializationTv.setText("初始化，请稍候...");
		// Runs on every start of the activity, not only the first.
		initApplication();
	}

	private void initApplication() {
		mUnionPayApplication.initApplication(new Runnable() {
			@Override
			public void run() {
				if (mUnionPayApplication.isFirstRun()) {
					mUnionPayApplication.initParameterOnFirstRun();
				}
				// The assignment inside the argument stores the listener before
				// updateParameterFromFile can call promptToClearWater, which needs it for dialog
				// 0.
				ParameterFileUtil.updateParameterFromFile(mUnionPayApplication, afterUpdateParameterListener = new ParameterFileUtil.IAfterUpdateParameterListener() {
					@Override
					public void promptToClearWater() {
						showDialog(0);
					}

					@Override
					public void onAfterUpdateParameter() {
						mUnionPayApplication.initCommunication();
						
						
						// The next screen opens whatever finalResult the status-check transaction
						// reports.
						mUnionPayApplication.executeTransaction("打印状态检查", SplashActivity.this, null, new Transaction.OnTransactionFinishListener() {
							@Override
							public void onTransactionFinish(String finalResult) {
								next();
							}
						});
						
					}
				});
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void setTimeToView(){
	}

	private Handler handler;
	private void initHandler(){
		handler = new Handler(Looper.getMainLooper()){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == WHAT_TIME){
					setTimeToView();
					//每隔1秒发送一个消息
					Message delayedMsg = Message.obtain(msg);
					handler.sendMessageDelayed(delayedMsg, 1000);
				}
			}
		};
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Intent intent = new Intent();
		intent.setAction("com.landi.android.hidestatusbar");
		sendBroadcast(intent);
		System.gc();

		setTimeToView();
		// Starts the tick chain; onPause removes pending ticks so it stops while paused.
		handler.sendEmptyMessage(WHAT_TIME);
		if(!PosStatusUtil.checkPosStatus(this)){
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeMessages(WHAT_TIME);
	}

	/**
	 * Back and every key-down are consumed so startup cannot be interrupted from the keypad.
	 */
	public void onBackPressed() {};
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}
	
	@Override
	public void onAttachedToWindow() {
		// The window type is set before the superclass handles the attach.
		this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG); 
		super.onAttachedToWindow();
	}
	
	public void next(){
		// Finishes this screen before starting LoginActivity; the "next" transition is applied
		// only when a default AnimationManager exists.
		finish(); 
		startActivity(new Intent(this, LoginActivity.class));
		AnimationManager mgr = AnimationManager.getDefaultInstance();
		if(mgr != null) {
			mgr.overridePendingTransition(this, "next");
		}
	}

	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch(id) {
			case 0:
				// The dialog comes from ParameterFileUtil and is wired to the listener stored in
				// initApplication.
				dialog = ParameterFileUtil.getDialog(this, mUnionPayApplication, afterUpdateParameterListener);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
}
