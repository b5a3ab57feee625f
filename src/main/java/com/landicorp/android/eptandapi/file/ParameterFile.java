package com.landicorp.android.eptandapi.file;

import com.landicorp.android.eptapi.file.IParameterFile;

/**
 * The terminal parameter file of a module, read through the device library.
 */
public class ParameterFile extends IParameterFile {

	public ParameterFile(String moduleName, String fileName) {
		super(moduleName, fileName);
	}

	/**
	 * Whether the application runs for the first time with this file.
	 */
	public boolean isFistRun() {
		return isFirstRun();
	}
}
