/*
 * Decides whether a printer is usable, then finishes with a toast that reports success or failure.
 * On first creation, a worker thread reads the printer status. Any status other than 242 counts as
 * connected and finishes at once. Otherwise the activity registers for the init-result broadcast
 * and starts the bluetooth service, whose reply sets the result and finishes. A 60-second timer
 * finishes the activity whatever happens, and onStop stores the outcome in an application-wide
 * value.
 */
package com.landicorp.android.unionpay;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.unionpay.util.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

public class InitPrinterActivity extends Activity {
	private static final String EXTRA_INIT_SUCC = "extra_init_succ";
	private static final String ACTION_INIT_RESULT = "com.landicorp.btdevice.init.result";
	private boolean initSucc = false;
	private Handler handler;
	private boolean hasStartService = false;
	/**
	 * Written from the worker thread, the receiver and the main thread, and read by finish and
	 * onStop.
	 */
	private boolean hasConnectPrinter = false;
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Checked under the activity's lock together with hasStartService. This keeps the receiver
	 * from being registered after onDestroy, and it is only unregistered if it was registered.
	 */
	private boolean destroyed = false;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra counts as failure because the default is false.
			boolean init = intent.getBooleanExtra(EXTRA_INIT_SUCC, false);
			initSucc = init;
			hasConnectPrinter = initSucc;
			sendFinishMsg();
		}
	};
	
	private void startBtService() {
		Intent intent = new Intent();
		intent.setAction("com.landicorp.btservice");
		startService(intent);
	}
	
	
	private void registerBt() {
		IntentFilter filter = new IntentFilter(ACTION_INIT_RESULT);
		registerReceiver(receiver, filter);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.init_printer);
		// After recreation, a service that was already started is not started again, but the
		// receiver is registered again so its result still arrives.
		if(savedInstanceState != null) {
			hasStartService = savedInstanceState.getBoolean("hasStartService");
			if(hasStartService) {
				registerBt();
			}
		}
		
		// Every path ends by sending what == 1 here, so the worker thread, the receiver and the
		// timer all finish on the main thread.
		handler = new Handler(){
			public void handleMessage(Message msg) {
				if(msg.what == 1) {
					finish();
				}
			};
		};

		if(!hasStartService){
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						int status  = Printer.getInstance().getStatus();
						Log.d("InitPrinter", "=====initPrinter status:"+status+",initSucc:"+initSucc);
						if(status!=242) {
							hasConnectPrinter = true;
						} 
					} catch (RequestException e) {
						e.printStackTrace();
					}
					if(!hasConnectPrinter) {
						// Uses the same lock as onDestroy, so registration cannot slip in after
						// destruction.
						synchronized (InitPrinterActivity.this) {
							if(!destroyed) {
								hasStartService = true;
								registerBt();
								startBtService();
							}
						}
					}else {
						sendFinishMsg();
					}
				}
			}).start();
		}

        timerTask = new TimerTask() {
            @Override
            public void run() {
            	sendFinishMsg();
            }
        };
        timer = new Timer();
        // 延迟60s后执行
        timer.schedule(timerTask, 60*1000);

	}
	
	private void sendFinishMsg() {
		Message message = new Message();
		message.what = 1;
		handler.sendMessage(message);
	}
		
	/**
	 * Appends a line. Empty text plus "a" gives "a", and then adding "b" gives "a\nb".
	 */
	public void displayInfo(String info){
		TextView infoEditText = (TextView) findViewById(R.id.info_text);
		String text = infoEditText.getText().toString();
		if (text.isEmpty()){
			infoEditText.setText(info);
		}else{
			infoEditText.setText(text+"\n"+info);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
		// Back and home are consumed and do nothing, so the user cannot leave while the check is
		// running.
		case KeyEvent.KEYCODE_HOME:
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}
	

	@Override
	public void onAttachedToWindow() {
		getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		super.onAttachedToWindow();
	}
	
	@Override
	public void finish() {
		if(hasConnectPrinter) {
			ToastUtil.toast("打印机连接成功");
		} else {
			ToastUtil.toast("打印机连接失败");
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ToastUtil.cancel();
				InitPrinterActivity.super.finish();
			}
		}, 500);
	}
	
	@Override
	protected void onStop() {
		((UnionPayApplication)getApplication()).setGlobalValue("hasConnectPrinter", hasConnectPrinter+"");
		super.onStop();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("hasStartService", hasStartService);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
		// Cancels the timer so no finish message is sent after destruction.
		timer.cancel();
		synchronized (this) {
			destroyed = true;
			if(hasStartService){
				unregisterReceiver(receiver);
			}
		}
		super.onDestroy();
	}
}
