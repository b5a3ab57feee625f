/*
 * Keeps the terminal's AID parameters in one process-wide instance, keyed by the AID bytes,
 * together with a persisted needUpdate flag. find prefers an exact-match entry and looks for a
 * partial one only when none exists. The flag travels with the stored list through syncOtherData
 * and loadOtherData.
 */
package com.landicorp.android.eptandapi.pboc;

import com.landicorp.android.eptapi.utils.BytesUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

public class AidParameterManager extends ParameterManager<AidParameter> {

	private static final String TAG = "AidParameterManager";

	/**
	 * Created eagerly when the class loads, so getInstance never returns null, but init must still
	 * be called before the list is used.
	 */
	private static AidParameterManager instance;
	static {
		instance = new AidParameterManager();
	}
	
	private boolean needUpdate;
	
	private AidParameterManager() {
		needUpdate = true;
	}

	public boolean init(String idFilePath) {
		boolean result = super.init(idFilePath);
		return result;
	}
	
	public boolean isNeedUpdate() {
		return needUpdate;
	}

	/**
	 * Every change is written to disk at once through sync, so each call costs a full file
	 * rewrite.
	 */
	public void setNeedUpdate(boolean needUpdate) {
		this.needUpdate = needUpdate;
		sync();
	}

	public static AidParameterManager getInstance() {
		return instance;
	}

	public AidParameter find(final byte[] id) {
		class WholeFinder implements EachHandler<AidParameter> {
			private AidParameter result;
			@Override
			public boolean handle(AidParameter param) {
				// An exact match needs partSelect 0 and byte-for-byte equal AIDs. Partial entries
				// are ignored in this first pass, even when their AID equals id exactly.
				if (param.getPartSelect() == 0 && Arrays.equals(param.getAID(), id)) {
					result = param;
					return false;
				}
				return true;
			}
			public AidParameter getResult() {
				return result;
			}
		}

		AidParameter result;
		WholeFinder wholeFinder = new WholeFinder();
		foreach(wholeFinder);
		if (wholeFinder.getResult() != null) {
			result = wholeFinder.getResult();
		} else {
			class PartFinder implements EachHandler<AidParameter> {
				private AidParameter result;
				@Override
				public boolean handle(AidParameter param) {
					if (param.getPartSelect() == 1) {
						// Compares the stored AID with the same-length head of id. For example, a
						// 5-byte partial AID matches any id whose first 5 bytes equal it, and the
						// first such entry found wins.
						if (Arrays.equals(param.getAID(), BytesUtil.subBytes(id, 0, param.getAID().length))) {
							result = param;
							return false;
						}
					}
					return true;
				}
				public AidParameter getResult() {
					return result;
				}
			}
			PartFinder partFinder = new PartFinder();
			foreach(partFinder);
			result = partFinder.getResult();
		}
		return result;
	}

	@Override
	protected byte[] getParameterId(AidParameter param) {
		return param.getAID();
	}

	@Override
	protected String getLogTag() {
		return TAG;
	}

	@Override
	protected void syncOtherData(ObjectOutputStream oos)
			throws IOException {
		oos.writeObject(isNeedUpdate());
	}

	@Override
	protected void loadOtherData(ObjectInputStream ois)
			throws IOException, ClassNotFoundException {
		// Restoring the flag goes through setNeedUpdate, so loading also triggers a sync that
		// rewrites the file.
		setNeedUpdate((Boolean) ois.readObject());
	}

}
