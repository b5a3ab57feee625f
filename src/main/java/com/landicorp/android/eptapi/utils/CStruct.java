package com.landicorp.android.eptapi.utils;

import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * A structure laid out as the device service's C structure: the members named by
 * getDeclaredMemberNames, in that order, each aligned to its size (byte arrays to 1), integers
 * little-endian, the whole padded to the largest alignment. Members may be byte, boolean, short,
 * int, long or fixed-size byte[].
 */
public abstract class CStruct implements BinaryData, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The names of the fields that make up the structure, in layout order.
	 */
	protected abstract String[] getDeclaredMemberNames();

	/**
	 * Copies src into the fixed-size buffer dst, cut to dst's size; the rest of dst is zeroed. A
	 * null src zeroes dst. Returns the count of bytes copied.
	 */
	protected int setBytes(byte[] dst, byte[] src) {
		int n = 0;
		if (src != null) {
			n = Math.min(dst.length, src.length);
			System.arraycopy(src, 0, dst, 0, n);
		}
		for (int i = n; i < dst.length; i++) {
			dst[i] = 0;
		}
		return n;
	}

	@Override
	public byte[] toBinary() {
		Field[] fields = getFields();
		byte[] out = new byte[layout(fields)];
		try {
			int pos = 0;
			for (Field f : fields) {
				int size = sizeOf(f);
				pos = align(pos, alignOf(f));
				Class<?> type = f.getType();
				if (type == byte[].class) {
					byte[] v = (byte[]) f.get(this);
					if (v != null) {
						System.arraycopy(v, 0, out, pos, v.length);
					}
				} else {
					long v;
					if (type == boolean.class) {
						v = f.getBoolean(this) ? 1 : 0;
					} else {
						v = f.getLong(this);
					}
					for (int i = 0; i < size; i++) {
						out[pos + i] = (byte) (v >> (8 * i));
					}
				}
				pos += size;
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return out;
	}

	/**
	 * Fills the members from data laid out as toBinary writes it; members past the end of a
	 * shorter array keep their values.
	 */
	@Override
	public void fromBinary(byte[] data) {
		if (data == null) {
			return;
		}
		Field[] fields = getFields();
		try {
			int pos = 0;
			for (Field f : fields) {
				int size = sizeOf(f);
				pos = align(pos, alignOf(f));
				if (pos + size > data.length) {
					break;
				}
				Class<?> type = f.getType();
				if (type == byte[].class) {
					byte[] v = (byte[]) f.get(this);
					System.arraycopy(data, pos, v, 0, size);
				} else {
					long v = 0;
					for (int i = size - 1; i >= 0; i--) {
						v = (v << 8) | (data[pos + i] & 0xFF);
					}
					if (type == boolean.class) {
						f.setBoolean(this, v != 0);
					} else if (type == byte.class) {
						f.setByte(this, (byte) v);
					} else if (type == short.class) {
						f.setShort(this, (short) v);
					} else if (type == int.class) {
						f.setInt(this, (int) v);
					} else {
						f.setLong(this, v);
					}
				}
				pos += size;
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private Field[] getFields() {
		String[] names = getDeclaredMemberNames();
		Field[] fields = new Field[names.length];
		for (int i = 0; i < names.length; i++) {
			fields[i] = findField(names[i]);
		}
		return fields;
	}

	private Field findField(String name) {
		for (Class<?> c = getClass(); c != null && c != CStruct.class; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new IllegalStateException("no member " + name + " in " + getClass().getName());
	}

	private int layout(Field[] fields) {
		int pos = 0;
		int maxAlign = 1;
		try {
			for (Field f : fields) {
				int a = alignOf(f);
				maxAlign = Math.max(maxAlign, a);
				pos = align(pos, a) + sizeOf(f);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return align(pos, maxAlign);
	}

	private int sizeOf(Field f) throws IllegalAccessException {
		Class<?> type = f.getType();
		if (type == byte[].class) {
			byte[] v = (byte[]) f.get(this);
			return v == null ? 0 : v.length;
		}
		return alignOf(f);
	}

	private static int alignOf(Field f) {
		Class<?> type = f.getType();
		if (type == byte.class || type == boolean.class || type == byte[].class) {
			return 1;
		} else if (type == short.class) {
			return 2;
		} else if (type == int.class) {
			return 4;
		} else if (type == long.class) {
			return 8;
		}
		throw new IllegalStateException("unsupported member type " + type);
	}

	private static int align(int pos, int alignment) {
		return (pos + alignment - 1) / alignment * alignment;
	}
}
