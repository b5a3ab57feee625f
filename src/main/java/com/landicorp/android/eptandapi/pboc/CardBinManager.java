/*
 * Keeps a process-wide list of card BIN prefix strings, each string being its own key, plus a
 * persisted needUpdate flag. hasCard checks a card number against the stored prefixes.
 */
package com.landicorp.android.eptandapi.pboc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class CardBinManager extends BaseParameterManager<String, String> {
	
	private static CardBinManager instance = new CardBinManager();
	
	private boolean needUpdate;
	
	private CardBinManager() {
		needUpdate = true;
	}

	public static CardBinManager getInstance() {
		return instance;
	}

	public boolean hasCard(final String cardPan) {
		// The handler returns false at the first prefix the card number starts with. That stops
		// foreach and makes it return false, so the negation yields true. An empty or unloaded
		// list gives false.
		return !foreach(new EachHandler<String>() {
			@Override
			public boolean handle(String param) {
				return !cardPan.startsWith(param);
			}
		});
	}

	@Override
	protected String getParameterId(String searchParam) {
		return searchParam;
	}

	@Override
	protected String getLogTag() {
		return "CardBinManager";
	}

	@Override
	protected boolean equals(String searchKey, String paramKey) {
		return searchKey.equals(paramKey);
	}

	public boolean isNeedUpdate() {
		return needUpdate;
	}

	public void setNeedUpdate(boolean needUpdate) {
		this.needUpdate = needUpdate;
		// Saves at once, so each flag change rewrites the whole file.
		sync();
	}

	@Override
	protected void syncOtherData(ObjectOutputStream oos) throws IOException {
		oos.writeObject(isNeedUpdate());
	}

	@Override
	protected void loadOtherData(ObjectInputStream ois) throws IOException,
			ClassNotFoundException {
		setNeedUpdate((Boolean) ois.readObject());
	}

}
