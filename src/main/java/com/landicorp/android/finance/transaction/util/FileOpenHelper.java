package com.landicorp.android.finance.transaction.util;

import java.io.InputStream;
import java.util.List;

/**
 * Opens the configuration files; relative names resolve against the directory of a base file.
 */
public interface FileOpenHelper {
	/** Null when the file can't be opened. */
	public InputStream openInputFile(String name);
	public boolean isRelative(String name);
	public InputStream openRelativeInputFile(String basePathFileName, String relPathFileName);
	/** Null when the directory can't be listed. */
	public List<String> listDir(String basePathFileName, String relPathFileName);
}
