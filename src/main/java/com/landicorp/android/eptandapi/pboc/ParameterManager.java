package com.landicorp.android.eptandapi.pboc;

import java.util.Arrays;

/**
 * A parameter store whose ids are byte arrays, compared by content.
 */
public abstract class ParameterManager<T> extends BaseParameterManager<byte[], T> {

	@Override
	protected boolean equals(byte[] searchKey, byte[] paramKey) {
		return Arrays.equals(searchKey, paramKey);
	}
}
