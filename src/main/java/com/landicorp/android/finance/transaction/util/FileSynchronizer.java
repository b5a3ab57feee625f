package com.landicorp.android.finance.transaction.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Marks a file as being rewritten and, once the data is written, forces it to storage and clears
 * the mark. A "&lt;file&gt;.sync" file that is left behind shows a rewrite that did not end.
 */
public class FileSynchronizer {
	private File file;
	private File marker;

	public FileSynchronizer(String absPath) {
		this.file = new File(absPath);
		this.marker = new File(absPath + ".sync");
	}

	public void mark() {
		try {
			marker.createNewFile();
		} catch (IOException e) {
			LogUtil.printStackTrace("FileSynchronizer", e);
		}
	}

	public void sync() {
		try {
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			try {
				raf.getFD().sync();
			} finally {
				raf.close();
			}
			marker.delete();
		} catch (IOException e) {
			LogUtil.printStackTrace("FileSynchronizer", e);
		}
	}
}
