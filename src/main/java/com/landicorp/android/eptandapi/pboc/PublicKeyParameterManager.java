/*
 * Keeps one shared store of CA public keys whose ids are the RID bytes joined with the index byte,
 * compared by content through ParameterManager. A needUpdate flag starts true and is saved with
 * the keys: syncOtherData writes it and loadOtherData reads it back. Restoring the flag goes
 * through setNeedUpdate, so a load also calls sync.
 */
package com.landicorp.android.eptandapi.pboc;

import com.landicorp.android.eptapi.emv.data.PublicKeyInfo;
import com.landicorp.android.eptapi.utils.BytesUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Process-wide store of the CA public keys, each found by its RID followed by its index.
 */
public class PublicKeyParameterManager extends ParameterManager<PublicKeyInfo> {

	private static final String TAG = "PublicKeyParameterManager";

	private static PublicKeyParameterManager instance = new PublicKeyParameterManager();

	private boolean needUpdate;

	private PublicKeyParameterManager() {
		needUpdate = true;
	}

	public static PublicKeyParameterManager getInstance() {
		return instance;
	}

	/**
	 * getParameterId builds ids the same way, so an id made here from a RID and index finds the
	 * key stored under them.
	 */
	public static byte[] makeParameterId(byte[] rid, byte index) {
		return BytesUtil.merage(rid, new byte[] {index});
	}

	public boolean isNeedUpdate() {
		return needUpdate;
	}

	public void setNeedUpdate(boolean needUpdate) {
		// Each change is written out at once through sync.
		this.needUpdate = needUpdate;
		sync();
	}

	@Override
	protected byte[] getParameterId(PublicKeyInfo param) {
		return makeParameterId(param.getRid(), param.getIndex());
	}

	@Override
	protected String getLogTag() {
		return TAG;
	}

	@Override
	protected void syncOtherData(ObjectOutputStream oos) throws IOException {
		// Written as a Boolean object; loadOtherData casts what it reads to Boolean, so the two
		// must stay in the same order and type.
		oos.writeObject(isNeedUpdate());
	}

	@Override
	protected void loadOtherData(ObjectInputStream ois) throws IOException,
			ClassNotFoundException {
		setNeedUpdate((Boolean) ois.readObject());
	}
}
