/*
 * Keeps an in-memory list of parameters of type T, each identified by a key K that subclasses
 * extract and compare, and persists it to one file with Java serialization. init must run first:
 * it records the path, reads the list and then the subclass's extra data, and on any failure
 * starts with an empty list and deletes the file. Lookups, add and delete change only the memory
 * copy. Changes reach disk only when sync writes the list and then the extras, between the
 * FileSynchronizer mark and sync calls.
 */
package com.landicorp.android.eptandapi.pboc;

import com.landicorp.android.finance.transaction.util.FileSynchronizer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class BaseParameterManager<K, T> {
	/*
	 * 终端参数管理类 一些基本方法
	 */
	private List<T> paramList;

	private String filePath;

	/**
	 * Visits entries in list order and returns false at the first handler that returns false. It
	 * returns true once all entries were visited, or when there is no list yet.
	 */
	public boolean foreach(EachHandler<T> handler) {
		if (paramList == null) {
			return true;
		}
		for (T param : paramList) {
			if (!handler.handle(param)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 得到给定id的参数的索引<br>
	 * 
	 * @param id
	 * @return 索引或-1(未能找到)
	 */
	public int findIndex(K id) {
		// findIndex, find, add, deleteById, deleteAll and get use paramList directly. They need
		// init to have run first, because the list is null until then and a NullPointerException
		// would follow.
		for (int i = 0; i < paramList.size(); i++) {
			if (equals(id, getParameterId(paramList.get(i)))) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * 得到给定id的参数<br>
	 * 
	 * @param id
	 * @return 参数或null(未能找到)
	 */
	public T find(K id) {
		for (int i = 0; i < paramList.size(); i++) {
			if (equals(id, getParameterId(paramList.get(i)))) {
				return paramList.get(i);
			}
		}
		return null;
	}

	public boolean isEmpty() {
		return paramList == null || paramList.isEmpty();
	}

	public boolean init(String idFilePath) {
		FileInputStream fis = null;
		try {
			filePath = idFilePath;
			fis = new FileInputStream(idFilePath);
			ObjectInputStream ois = new ObjectInputStream(
					new BufferedInputStream(fis));
			paramList = (List<T>) ois.readObject();
			// A stored null list is replaced by an empty one, so the other methods can rely on a
			// non-null list after a successful load.
			if (paramList == null) {
				paramList = new ArrayList<T>();
			}
			// Extras are read after the list, the same order in which sync writes them, so
			// subclasses must read exactly what they wrote.
			loadOtherData(ois);
			return true;
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
			paramList = new ArrayList<T>();
		} catch (FileNotFoundException e) {
			paramList = new ArrayList<T>();
		} catch (IOException e) {
			e.printStackTrace();
			paramList = new ArrayList<T>();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			paramList = new ArrayList<T>();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached only after a caught exception. The missing or unreadable file is removed and
		// false is returned, but paramList is already empty, so the manager stays usable.
		new File(filePath).delete();
		return false;
	}

	public boolean sync() {
		boolean ret = false;
		if (paramList != null) {
			FileOutputStream fos = null;
			try {
				FileSynchronizer s = new FileSynchronizer(filePath);
				s.mark();
				fos = new FileOutputStream(filePath);
				ObjectOutputStream oos = new ObjectOutputStream(
						new BufferedOutputStream(fos));
				oos.writeObject(paramList);
				syncOtherData(oos);
				// Closing the object stream flushes its buffer into the file before the
				// synchronizer's sync runs.
				oos.close();
				s.sync();
				ret = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return ret;
	}

	public T get(int index) {
		return paramList.get(index);
	}

	/**
	 * Replaces the first entry with an equal key and returns the entry it displaced. Otherwise it
	 * appends the new entry and returns null. This keeps keys unique as long as entries only enter
	 * through add.
	 */
	public T add(T param) {
		K id = getParameterId(param);
		for (int i = 0; i < paramList.size(); i++) {
			if (equals(id, getParameterId(paramList.get(i)))) {
				return paramList.set(i, param);
			}
		}
		paramList.add(param);
		return null;
	}

	/**
	 * Removes only the first entry whose key matches.
	 */
	public boolean deleteById(K param) {
		for (int i = 0; i < paramList.size(); i++) {
			if (equals(param, getParameterId(paramList.get(i)))) {
				paramList.remove(i);
				return true;
			}
		}
		return false;
	}

	public void deleteAll() {
		paramList.clear();
	}

	protected abstract K getParameterId(T searchParam);

	protected abstract String getLogTag();

	protected abstract boolean equals(K searchKey, K paramKey);

	protected abstract void syncOtherData(ObjectOutputStream oos)
			throws IOException;

	protected abstract void loadOtherData(ObjectInputStream ois)
			throws IOException, ClassNotFoundException;

	/**
	 * Reorders only the memory copy; the new order is saved on the next sync.
	 */
	public void sort(Comparator<T> comparator) {
		if (paramList != null) {
			Collections.sort(paramList, comparator);
		}
	}

	/**
	 * handle returns true to keep walking and false to stop foreach early.
	 */
	public static interface EachHandler<T> {
		public boolean handle(T param);
	}
}
