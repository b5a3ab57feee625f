package com.landicorp.android.eptandapi.pinpad;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.pinpad.BooleanWraper;
import com.landicorp.pinpad.DesMode;
import com.landicorp.pinpad.IntWraper;
import com.landicorp.pinpad.KapId;
import com.landicorp.pinpad.KapInfo;
import com.landicorp.pinpad.KeyCfg;
import com.landicorp.pinpad.KeyHandle;
import com.landicorp.pinpad.KeyInfo;
import com.landicorp.pinpad.MacMode;
import com.landicorp.pinpad.PinEntryCfg;
import com.landicorp.pinpad.PinEntryEvent;
import com.landicorp.pinpad.PinEntryEventListener;
import com.landicorp.pinpad.PinpadCfg;
import com.landicorp.pinpad.PinpadDevice;

public class Pinpad {

	public static final int ERROR_BASE = 0x20;

	public static final int ERROR_NONE = 0x0;
	public static final int ERROR_ERROR = 0x1;
	public static final int ERROR_NO_SUCH_PINPAD = ERROR_BASE + 0;
	public static final int ERROR_INVALID_ARGUMENT = ERROR_BASE + 1;
	public static final int ERROR_NO_ENOUGH_SPACE = ERROR_BASE + 2;
	public static final int ERROR_TIME_OUT = ERROR_BASE + 3;
	public static final int ERROR_COMM_ERR = ERROR_BASE + 4;
	public static final int ERROR_UNSUPPORTED_FUNC = ERROR_BASE + 5;
	public static final int ERROR_BUSY = ERROR_BASE + 6;
	public static final int ERROR_NO_SUCH_KEY = ERROR_BASE + 7;
	public static final int ERROR_FAIL_TO_AUTH = ERROR_BASE + 9;
	public static final int ERROR_CANCELLED_BY_USER = ERROR_BASE + 10;
	public static final int ERROR_NO_PIN_ENTERED = ERROR_BASE + 11;
	public static final int ERROR_DUKPT_COUNTER_OVERFLOW = ERROR_BASE + 12;
	public static final int ERROR_REOPEN_PINPAD = ERROR_BASE + 13;
	public static final int ERROR_BAD_STATUS = ERROR_BASE + 14;
	public static final int ERROR_BAD_KEY_USAGE = ERROR_BASE + 15;
	public static final int ERROR_BAD_MODE_OF_KEY_USE = ERROR_BASE + 16;
	public static final int ERROR_INVALID_KEY_HANDLE = ERROR_BASE + 17;
	public static final int ERROR_NO_SUCH_KAP = ERROR_BASE + 18;
	public static final int ERROR_KAP_ALREADY_EXIST = ERROR_BASE + 19;
	public static final int ERROR_KEY_USAGE_AND_MODE_OF_USE_NOT_MATCH = ERROR_BASE + 20;
	public static final int ERROR_ABOLISH = 27;
	public static final int ERROR_REFER_TO_KEY_OUTSIDE_KAP = ERROR_BASE + 22;
	public static final int ERROR_PERMISSION_DENY = ERROR_BASE + 30;
	public static final int ERROR_ACCESSING_KAP_DENY = ERROR_BASE + 31;
	public static final int ERROR_WRONG_KAP_MODE = ERROR_BASE + 32;
	public static final int ERROR_PIN_ENTRY_TOO_FREQUENTLY = ERROR_BASE + 40;
	public static final int ERROR_DUKPT_NOT_INITED = ERROR_BASE + 41;
	public static final int ERROR_INCOMPATIBLE_KEY_SYSTEM = ERROR_BASE + 42;
	public static final int ERROR_ENC_KEY_FMT_TOO_SIMPLE = ERROR_BASE + 43;
	public static final int ERROR_SAME_KEY_VALUE_DETECTED = ERROR_BASE + 44;
	public static final int ERROR_KEYBUNDLE_ERR = ERROR_BASE + 45;
	public static final int ERROR_ENCRYPT_MAG_TRACK_TOO_FREQUENTLY = ERROR_BASE + 46;

	public static final int EXTEND_ERR_INPUT_TIMEOUT = 0xFF01;
	public static final int EXTEND_ERR_INPUT_COMM_ERR = EXTEND_ERR_INPUT_TIMEOUT + 1;
	public static final int EXTEND_ERR_INPUT_UNKNOWN = EXTEND_ERR_INPUT_TIMEOUT + 2;

	public static final int ENC_KEY_FMT_ICBC = 1;
	public static final int ENC_KEY_FMT_NORMAL = 0;
	public static final int ENC_KEY_FMT_INVALID = -1;
	public static final int ENC_KEY_FMT_TR31 = 3;

	public static final int KEY_CLEAR = 101;
	public static final int KEY_ENTER = 13;
	public static final int KEY_CANCEL = 27;

	public static final int KEYTYPE_MASTER_KEY = 0;
	public static final int KEYTYPE_MAIN_KEY = KEYTYPE_MASTER_KEY;
	public static final int KEYTYPE_PIN_KEY = 2;
	public static final int KEYTYPE_MAC_KEY = 1;
	public static final int KEYTYPE_TD_KEY = 3;
	public static final int KEYTYPE_TD_KEY_2 = 4;
	public static final int KEYTYPE_ENC_DEC_KEY = 4;

	public static final int KEYOFFSET_MAINKEY = 1;
	public static final int KEYOFFSET_PINKEY = 100;
	public static final int KEYOFFSET_MACKEY = 108;
	public static final int KEYOFFSET_TDKEY = 116;

	public static final int CANCEL_INPUT_REASON_CANCELLED_BY_USER = 1;
	public static final int CANCEL_INPUT_REASON_LOSE_FOREGROUND = 2;

	public static final int INPUTSTATE_SUCCESS = 0;
	public static final int INPUTSTATE_INPUTING = 1;
	public static final int INPUTSTATE_ERROR = 2;
	public static final int INPUTSTATE_CANCEL = 3;

	public static final int MAC_ALG_ISO9797 = 0;
	public static final int MAC_ALG_AES = 1;
	public static final int MAC_PADDING_MODE_1 = 0;
	public static final int MAC_PADDING_MODE_2 = 16;

	public static final int MAC_USE_ROUTEENC = 0x100;
	public static final int MAGTRACK_USE_ROUTEENC = 0x100;

	PinpadDevice device;

	private final String deviceName;
	private int kapid;
	private boolean isInputing = false;
	private OnPinInputListener listener = null;

	private int lastError;

	private byte[] lenLimit = new byte[] { 0, 6 };

	private int timeout = 60;

	private int encKeyFormat = ENC_KEY_FMT_NORMAL;

	private boolean isIpp;

	public PinpadDevice getInnerDevice() {
		return device;
	}

	public Pinpad(int kapid, String sDevName) {
		deviceName = sDevName;
		this.kapid = kapid;
		isIpp = sDevName.equals("IPP");
	}

	private int createKap() {
		KapInfo kapInfo = new KapInfo();
		int ret = device.getKapInfo(new KapId(0, kapid), kapInfo);
		if (ret == ERROR_NO_SUCH_KAP) {
			ret = device.createKap(new KapId(0, kapid), "", null);
		}
		return ret;
	}

	public void setPinLengthLimit(byte[] lenLimt) {
		if (lenLimt != null) {
			this.lenLimit = lenLimt;
		}
	}

	public void inputOnlinePin(int workKeyId) {
		inputOnlinePin(null, workKeyId);
	}

	public void inputOnlinePin(byte[] panBlock, int workKeyId) {
		byte[] block = new byte[8];
		if (panBlock != null) {
			System.arraycopy(panBlock, 0, block, 0, panBlock.length < block.length ? panBlock.length : block.length);
		}
		startPinEntry(true, workKeyId, block);
	}

	private void startPinEntry(boolean isOnline, int workKeyId, byte[] panBlock) {
		if (device == null) {
			setLastError(ERROR_INVALID_KEY_HANDLE);
			onPinInputed(INPUTSTATE_ERROR, 0, null, 0);
		} else {
			PinEntryCfg cfg;
			if (isOnline) {
				cfg = new PinEntryCfg((byte) 0, makeKeyHandle(workKeyId), panBlock, lenLimit,
						(byte) 0, (byte) 0, timeout, 300, isIpp ? 15 : 0);
			} else {
				cfg = new PinEntryCfg((byte) 3, null, null, lenLimit);
				cfg.mTimeoutBetweenPinKeys = timeout;
				cfg.mReactionMode = isIpp ? 15 : 0;
			}
			isInputing = true;
			int ret = device.startPinEntry(new PinEntryEventListener() {
				@Override
				public int onPinEntryEvent(PinEntryEvent event) {
					switch (event.mState) {
					case 3:
						setLastError(EXTEND_ERR_INPUT_TIMEOUT);
						onPinInputed(INPUTSTATE_ERROR, 0, null, event.mKeyCode);
						break;
					case 0:
						setLastError(0);
						onPinInputed(INPUTSTATE_INPUTING, event.mPinNumInputed, null, event.mKeyCode);
						break;
					case 1:
						setLastError(0);
						onPinInputed(INPUTSTATE_SUCCESS, event.mPinNumInputed, event.mPinBlock, event.mKeyCode);
						break;
					case 4:
						setLastError(0);
						onPinInputed(INPUTSTATE_CANCEL, 0, null, event.mKeyCode);
						break;
					case 7:
						setLastError(EXTEND_ERR_INPUT_COMM_ERR);
						onPinInputed(INPUTSTATE_ERROR, 0, null, event.mKeyCode);
						break;
					case -1:
					case 2:
						setLastError(EXTEND_ERR_INPUT_UNKNOWN);
						onPinInputed(INPUTSTATE_ERROR, 0, null, event.mKeyCode);
						break;
					case 5:
						setLastError(0);
						onPinInputed(INPUTSTATE_SUCCESS, event.mPinNumInputed, null, event.mKeyCode);
						break;
					}
					return 0;
				}
			}, cfg);
			if (ret != 0) {
				setLastError(ret);
				onPinInputed(INPUTSTATE_ERROR, 0, null, 0);
			}
		}
	}

	public void inputOfflinePin() {
		isInputing = true;
		startPinEntry(false, 0, null);
	}

	public byte[] calcMAC(final int mode, final int mackeyId, final byte[] data) {
		byte[] mac = new byte[8];
		final byte[] macOut = mac;
		if (!new Executer() {
			protected int onExecute() {
				boolean useRouteEnc;
				if ((mode & 0xF00) > 0) {
					useRouteEnc = true;
				} else {
					useRouteEnc = false;
				}

				byte paddingMode = 0;

				switch (mode & 0xf0) {
				case MAC_PADDING_MODE_1:
					paddingMode = 0;
					break;
				case MAC_PADDING_MODE_2:
					paddingMode = 16;
					break;
				}

				byte macAlgorthm = 0;

				switch (mode & 0xf) {
				case MAC_ALG_ISO9797:
					macAlgorthm = 0;
					break;
				case MAC_ALG_AES:
					macAlgorthm = 1;
					break;
				}
				MacMode macMode = new MacMode(paddingMode, macAlgorthm, (byte) 0, useRouteEnc);
				check(device.macInit(macMode, new byte[8], (char) 0, makeKeyHandle(mackeyId)));

				// pad the data with zeros up to a multiple of 8 bytes
				int mod = data.length % 8;
				if (mod == 0) {
					check(device.macLoadData(data));
				} else {
					check(device.macLoadData(BytesUtil.merage(data, new byte[8 - mod])));
				}

				return device.macGenerate(macOut);
			}
		}.execute()) {
			mac = null;
		}
		return mac;
	}

	private KeyHandle makeKeyHandle(int keyId) {
		return new KeyHandle(getKapId(), 0, keyId);
	}

	public byte[] calcKCV(final int keyid) {
		byte[] kcv = new byte[4];
		final byte[] kcvOut = kcv;
		if (!new Executer() {
			protected int onExecute() {
				return device.getKcv(makeKeyHandle(keyid), kcvOut);
			}
		}.execute()) {
			kcv = null;
		}
		return kcv;
	}

	public byte[] encryptMagTrack(final int mode, final int tdkeyId, final byte[] data) {
		byte[] encryptedTrack = new byte[data.length + 8];
		final IntWraper outLen = new IntWraper();
		return new Executer() {
			protected int onExecute() {
				boolean useRouteEnc = (mode & 0xf00) > 0;
				return device.encryptMagTrackData(makeKeyHandle(tdkeyId), (char) mode, useRouteEnc, data, outLen,
						encryptedTrack);
			}
		}.execute() ? BytesUtil.subBytes(encryptedTrack, 0, outLen.getIntValue()) : null;
	}

	public byte[] encryptData(final int keyId, final byte[] data) {
		byte[] encryptedData = new byte[data.length + 8];
		final IntWraper outLen = new IntWraper();
		return new Executer() {
			@Override
			protected int onExecute() {
				DesMode desMode = new DesMode((byte) 0, (byte) 0);
				return device.calculateDes(makeKeyHandle(keyId), desMode, null, data, outLen, encryptedData);
			}
		}.execute() ? BytesUtil.subBytes(encryptedData, 0, outLen.getIntValue()) : null;
	}

	public byte[] decryptData(final int keyId, final byte[] data) {
		byte[] decryptData = new byte[data.length + 8];
		final IntWraper outLen = new IntWraper();
		return new Executer() {
			@Override
			protected int onExecute() {
				DesMode desMode = new DesMode((byte) 1, (byte) 0);
				return device.calculateDes(makeKeyHandle(keyId), desMode, null, data, outLen, decryptData);
			}
		}.execute() ? BytesUtil.subBytes(decryptData, 0, outLen.getIntValue()) : null;
	}

	public boolean reset() {
		return new Executer() {
			protected int onExecute() {
				PinpadCfg cfg = new PinpadCfg();
				cfg.mEnableKeyTone = true;
				return device.resetPinpad(cfg);
			}
		}.execute();
	}

	public boolean isOpen() {
		return device != null;
	}

	public boolean open() {
		if (device == null) {
			if ((device = PinpadDevice.openDevice(deviceName)) == null)
				return false;
		}
		return true;
	}

	public boolean close() {
		if (device != null) {
			device.closeDevice();
			device = null;
		}
		return true;
	}

	public void setOnPinInputListener(OnPinInputListener l) {
		listener = l;
	}

	public boolean isInputing() {
		return isInputing;
	}

	public boolean loadMainKey(final int keyid, final byte[] key) {
		return loadMainKey(keyid, key, true);
	}

	public boolean loadMainKey(final int keyid, final byte[] key, boolean autoSwitchMode) {
		boolean ret = new Executer() {
			protected int onExecute() {
				KeyHandle tmk = makeKeyHandle(keyid);
				KeyCfg cfg = new KeyCfg((byte) 12, 'T', 'D', (byte) 0, (byte) 78);
				return device.loadPlainTextKey(tmk, cfg, key);
			}
		}.execute();
		if (ret && autoSwitchMode) {
			ret = switchToWorkMode();
		}
		return ret;
	}

	public boolean switchToWorkMode() {
		return new Executer() {
			protected int onExecute() {
				return device.switchKapToWorkMode(getKapId());
			}
		}.execute();
	}

	public boolean getKapMode(final IntWraper mode) {
		return new Executer() {
			@Override
			protected int onExecute() {
				return device.getKapMode(getKapId(), mode);
			}
		}.execute();
	}

	public boolean isWorkMode(IntWraper mode) {
		return mode.getIntValue() == 1 ? true : false;
	}

	public boolean checkKeyInfo(final int keyid, final BooleanWraper isExistent, final KeyInfo keyInfo) {
		return new Executer() {
			@Override
			protected int onExecute() {
				return device.checkKey(makeKeyHandle(keyid), isExistent, keyInfo);
			}
		}.execute();
	}

	public boolean loadWorkKey(final int mainkeyid, final int keytype, final int keyid, final byte[] key) {
		return new Executer() {
			protected int onExecute() {
				KeyHandle masterKeyHandle = makeKeyHandle(mainkeyid);
				KeyHandle workKeyHandle = makeKeyHandle(keyid);
				KeyCfg cfg = new KeyCfg();
				switch (keytype) {
				case KEYTYPE_MAIN_KEY:
					cfg = new KeyCfg((byte) 12, 'T', 'D', (byte) 0, (byte) 78);
					break;
				case KEYTYPE_MAC_KEY:
					cfg.mKeyUsage = 17;
					cfg.mModeOfUse = 'C';
					break;
				case KEYTYPE_PIN_KEY:
					cfg.mKeyUsage = 20;
					cfg.mModeOfUse = 'E';
					break;
				case KEYTYPE_TD_KEY:
					cfg.mKeyUsage = 32;
					cfg.mModeOfUse = 'E';
					break;
				case KEYTYPE_ENC_DEC_KEY:
					cfg.mKeyUsage = 3;
					cfg.mModeOfUse = 'B';
					break;
				}
				cfg.mKeyAlgorithm = 'T';
				cfg.mVersionNumber = 0;
				cfg.mExportability = 78;
				return device.loadEncKey(masterKeyHandle, workKeyHandle, encKeyFormat, cfg, key);
			}
		}.execute();
	}

	public byte[] getRandom() {
		byte[] buf = new byte[8];
		final byte[] randomBuf = buf;
		if (!new Executer() {
			@Override
			protected int onExecute() {
				return device.getRandom(8, randomBuf);
			}
		}.execute()) {
			buf = null;
		}
		return buf;
	}

	private KapId getKapId() {
		return new KapId(0, kapid);
	}

	public boolean generateKey(final int mainkeyid, final int keytype, final int keyid, final byte[] random) {
		return new Executer() {
			protected int onExecute() {
				KeyHandle masterKeyHandle = makeKeyHandle(mainkeyid);
				KeyHandle workKeyHandle = makeKeyHandle(keyid);
				KeyCfg cfg = new KeyCfg();
				switch (keytype) {
				case KEYTYPE_MAC_KEY:
					cfg.mKeyUsage = 17;
					cfg.mModeOfUse = 'C';
					break;
				case KEYTYPE_PIN_KEY:
					cfg.mKeyUsage = 20;
					cfg.mModeOfUse = 'E';
					break;
				case KEYTYPE_TD_KEY:
					cfg.mKeyUsage = 32;
					cfg.mModeOfUse = 'E';
					break;
				}
				cfg.mKeyAlgorithm = 'T';
				cfg.mVersionNumber = 0;
				cfg.mExportability = 78;
				return device.generateKey('\u0001', masterKeyHandle, random, cfg, workKeyHandle, null,
						null);
			}
		}.execute();
	}

	private void onPinInputed(int state, int len, byte[] data, int key) {
		if (state != INPUTSTATE_INPUTING)
			isInputing = false;
		else
			isInputing = true;

		OnPinInputListener l = listener;
		if (l != null) {
			synchronized (l) {
				switch (state) {
				case INPUTSTATE_CANCEL:
					l.onCancel();
					break;
				case INPUTSTATE_SUCCESS:
					l.onConfirm(changePinDataFormat(data), (data == null || data.length == 0));
					break;
				case INPUTSTATE_ERROR:
					l.onError(lastError);
					break;
				case INPUTSTATE_INPUTING:
					switch (key) {
					case 101:
						key = KEY_CLEAR;
						break;
					case 13:
						key = KEY_ENTER;
						break;
					case 27:
						key = KEY_CANCEL;
						break;
					}
					l.onInput(len, key);
					break;
				}
			}
		}
	}

	public int getLastError() {
		return lastError;
	}

	private void setLastError(int errorCode) {
		lastError = errorCode;
	}

	public boolean sendKey(final int keycode) {
		return new Executer() {
			protected int onExecute() {
				return device.injectPinEntryFuncKey(keycode);
			}
		}.execute();
	}

	public boolean cancelInput(final int reason) {
		isInputing = false;
		return new Executer() {
			protected int onExecute() {
				return device.cancelPinEntry((char) reason);
			}
		}.execute();
	}

	public boolean cancelInput() {
		return cancelInput(CANCEL_INPUT_REASON_CANCELLED_BY_USER);
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public boolean deleteKey(final int keyId) {
		return new Executer() {
			protected int onExecute() {
				return device.deleteKey(makeKeyHandle(keyId));
			}
		}.execute();
	}

	public boolean format() {
		return new Executer() {
			@Override
			protected int onExecute() {
				check(createKap());
				return device.formatKap(new KapId(0, kapid), null);
			}
		}.execute();
	}

	public boolean display(final int line, final String msg) {
		return new Executer() {
			@Override
			protected int onExecute() {
				return device.dispPinpad(line, msg);
			}
		}.execute();
	}

	public void setEncKeyFormat(int encKeyFormat) {
		this.encKeyFormat = encKeyFormat;
	}

	/**
	 * Runs a device operation and records its result code as the last error.
	 */
	abstract class Executer {
		boolean execute() {
			boolean ret = false;
			if (device == null) {
				setLastError(ERROR_INVALID_KEY_HANDLE);
			} else {
				try {
					int value = onExecute();
					setLastError(value);
					if (value == ERROR_NONE) {
						ret = true;
					}
				} catch (ExecuteError e) {
					setLastError(e.getErrorCode());
				}
			}
			return ret;
		}

		protected void check(int ret) {
			if (ret != ERROR_NONE) {
				throw new ExecuteError(ret);
			}
		}

		abstract int onExecute();

		class ExecuteError extends RuntimeException {
			private static final long serialVersionUID = 1L;

			public ExecuteError(int error) {
				setErrorCode(error);
			}

			private int errorCode;

			public int getErrorCode() {
				return errorCode;
			}

			public void setErrorCode(int errorCode) {
				this.errorCode = errorCode;
			}
		}
	}

	// maps the bytes ':'..'?' to 'A'..'F'
	private static byte[] changePinDataFormat(byte[] pin) {
		if (pin != null) {
			for (int i = 0; i < pin.length; i++) {
				if (pin[i] >= 0x3A && pin[i] <= 0x3F) {
					pin[i] -= 0x3A;
					pin[i] += 0x41;
				}
			}
		}
		return pin;
	}

	public boolean isIpp() {
		return isIpp;
	}

	public abstract static class OnPinInputListener {
		protected abstract void onInput(int len, int key);

		protected abstract void onConfirm(byte[] pin, boolean isNoPin);

		protected abstract void onCancel();

		protected abstract void onError(int errorCode);
	}

	public String getErrorDescription(int error) {
		String message = "";
		switch (error) {
		case ERROR_NO_SUCH_PINPAD:
			message = "用户指定名称的pinpad不存在";
			break;
		case ERROR_INVALID_ARGUMENT:
			message = "PINPAD调用失败，无效实参";
			break;
		case ERROR_NO_ENOUGH_SPACE:
			message = "空间不足";
			break;
		case ERROR_TIME_OUT:
			message = "超时";
			break;
		case ERROR_COMM_ERR:
			message = "通讯错误";
			break;
		case ERROR_UNSUPPORTED_FUNC:
			message = "当前PINPAD版本不支持该功能";
			break;
		case ERROR_BUSY:
			message = "PINPAD忙!";
			break;
		case ERROR_NO_SUCH_KEY:
			message = "无指定密钥";
			break;
		case ERROR_FAIL_TO_AUTH:
			message = "敏感服务认证错误";
			break;
		case ERROR_CANCELLED_BY_USER:
			message = "输入PIN 时，用户按取消退出";
			break;
		case ERROR_NO_PIN_ENTERED:
			message = "无PIN";
			break;
		case ERROR_DUKPT_COUNTER_OVERFLOW:
			message = "DUKPT计数器溢出";
			break;
		case ERROR_REOPEN_PINPAD:
			message = "不可重复打开Pinpad设备";
			break;
		case ERROR_BAD_STATUS:
			message = "pinpad模块当前状态错误或者当前状态不支持该调用";
			break;
		case ERROR_BAD_KEY_USAGE:
			message = "超出密钥的用途";
			break;
		case ERROR_BAD_MODE_OF_KEY_USE:
			message = "密钥的用途错";
			break;
		case ERROR_INVALID_KEY_HANDLE:
			message = "无效的密钥句柄";
			break;
		case ERROR_NO_SUCH_KAP:
			message = "该操作指定的密钥区不存在";
			break;
		case ERROR_KAP_ALREADY_EXIST:
			message = "指定的密钥区已经存在";
			break;
		case ERROR_KEY_USAGE_AND_MODE_OF_USE_NOT_MATCH:
			message = "待下载的密钥用途与用途模式不匹配";
			break;
		case ERROR_REFER_TO_KEY_OUTSIDE_KAP:
			message = "无法使用目标密钥区之外的密钥或同时引用了不同密钥区的密钥";
			break;
		case ERROR_PERMISSION_DENY:
			message = "没有权限访问Pinpad";
			break;
		case ERROR_ACCESSING_KAP_DENY:
			message = "没有权限访问该密钥区";
			break;
		case ERROR_WRONG_KAP_MODE:
			message = "该密钥区不兼容";
			break;
		case EXTEND_ERR_INPUT_TIMEOUT:
			message = "PIN输入超时";
			break;
		case EXTEND_ERR_INPUT_COMM_ERR:
			message = "PIN输入通讯异常";
			break;
		case EXTEND_ERR_INPUT_UNKNOWN:
			message = "未知的PIN输入错误";
			break;
		case ERROR_PIN_ENTRY_TOO_FREQUENTLY:
			message = "PIN输入调用太频繁";
			break;
		case ERROR_DUKPT_NOT_INITED:
			message = "当前密钥区的dukpt机构尚未初始化";
			break;
		case ERROR_INCOMPATIBLE_KEY_SYSTEM:
			message = "当前操作和指定密钥系统不兼容，或者某操作中两个相关密钥系统不兼容";
			break;
		case ERROR_ENC_KEY_FMT_TOO_SIMPLE:
			message = "当前待载入的密文密钥的格式太简单";
			break;
		case ERROR_SAME_KEY_VALUE_DETECTED:
			message = "当前待载入的密钥和设备中已有的其他密钥重复，禁止下载";
			break;
		case ERROR_KEYBUNDLE_ERR:
			message = "当前待载入的密文密钥的打包内容错误";
			break;
		case ERROR_ENCRYPT_MAG_TRACK_TOO_FREQUENTLY:
			message = "调用磁道加密操作太频繁";
			break;
		case ERROR_ABOLISH:
			message = "用户取消";
			break;
		default:
			Log.d("pinpad module", " -------------------unkown - error ----------------------- " + error);
			message = "错误";
			break;
		}

		return message;
	}

}
