/*
 * Keeps string settings in a Properties object backed by a file in the app's files directory. The
 * file is loaded once at construction, and setValue, remove and clear change only memory until
 * sync or close writes it back. isFirstUse is true when the file did not exist at construction and
 * becomes false after a sync. importSettings and exportSettings move settings as a serialized
 * HashMap of strings; import merges into the current values, overwriting keys that already exist,
 * and then syncs.
 */
package com.landicorp.android.finance.transaction.util;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.io.SyncFailedException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class SyncedSettings {
	private Properties p = new Properties();
	private boolean isLoad;

	private String filepath;

	private Context context;

	public SyncedSettings(Context context, String filepath) {
		this.filepath = filepath;
		this.context = context;
		// Computed before load() so that it reflects whether the file existed, not whether it held
		// any keys.
		this.isFirstUse = !context.getFileStreamPath(filepath).exists();
		load();
	}

	private boolean isFirstUse;

	/**
	 * A missing file is silent and leaves the settings empty. isLoad is set even after an
	 * IOException, so a failed load is not retried.
	 */
	private void load() {
		if (!isLoad) {
			FileInputStream in = null;
			try {
				in = context.openFileInput(filepath);
				p.load(in);
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (in != null)
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
			isLoad = true;
		}
	}

	public String fileName() {
		return filepath;
	}

	public boolean isFirstUse() {
		return isFirstUse;
	}

	public boolean contains(String name) {
		return p.containsKey(name);
	}

	public void setValue(String name, String value) {
		p.setProperty(name, value);
	}

	public String getValue(String name) {
		return p.getProperty(name);
	}

	public void remove(String name) {
		p.remove(name);
	}

	public void clear() {
		p.clear();
	}

	@SuppressWarnings("unchecked")
	public boolean importSettings(byte[] buf) {
		ByteArrayInputStream bais = new ByteArrayInputStream(buf);
		ObjectInputStream ois = null;
		try {
			// Deserialization is limited to HashMap and String. Any other class throws
			// InvalidClassException, which is caught below as an IOException and gives false.
			ois = new ObjectInputStream(bais) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					String name = desc.getName();
					if (!HashMap.class.getName().equals(name)
							&& !String.class.getName().equals(name)) {
						throw new InvalidClassException(name, "Unexpected class in settings data");
					}
					return super.resolveClass(desc);
				}
			};
			Object replicatesObject = ois.readObject();
			// Any object that is not a Map gives false. An empty map gives true without writing
			// the file.
			if (replicatesObject instanceof Map) {

				Map<String, String> replicates = (Map<String, String>) replicatesObject;
				if (replicates.isEmpty())
					return true;
				for (Map.Entry<String, String> entry : replicates.entrySet()) {
					// Keys and values must be non-null, because Properties, as a Hashtable,
					// rejects null.
					p.put(entry.getKey(), entry.getValue());
				}
				sync();
				return true;
			}

		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (ois != null)
				try {
					ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return false;
	}

	public byte[] exportSettings() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(baos);
			Map<String, String> replicates = new HashMap<String, String>();
			// The String casts hold because setValue and importSettings only ever store strings.
			for (Map.Entry<Object, Object> entry : p.entrySet()) {
				replicates.put((String) entry.getKey(),
						(String) entry.getValue());
			}
			oos.writeObject(replicates);
			byte[] buf = baos.toByteArray();
			return buf;
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (oos != null)
				try {
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		// Reached only after an IOException; callers get null instead of a byte array.
		return null;
	}

	public void sync() {
		FileOutputStream fOut = null;
		try {
			// openFileOutput replaces the file's contents, so every sync writes out the full
			// current set of settings.
			fOut = context.openFileOutput(filepath,
					Context.MODE_WORLD_READABLE);
			String path = context.getFileStreamPath(filepath)
					.getAbsolutePath();

			FileSynchronizer fs = new FileSynchronizer(path);
			fs.mark();

			// Properties.save ignores IOExceptions from the write, so a failed write still goes on
			// to mark the settings as synced.
			p.save(fOut, "");

			try {
				// Forces the written bytes to the storage device before fs.sync() runs. A failure
				// here is only logged.
				fOut.getFD().sync();
			} catch (SyncFailedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			fs.sync();

			// Reached only when the output file could be opened. A FileNotFoundException skips
			// this line, so isFirstUse stays true.
			isFirstUse = false;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fOut != null)
				try {
					fOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Only writes to the file; the object stays usable afterwards and can be changed and synced
	 * again.
	 */
	public void close() {
		sync();
	}

	public boolean isEmpty() {
		return p.isEmpty();
	}
}
