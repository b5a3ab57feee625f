/*
 * Wraps a native ISO 8583 packet configuration in the finance_jni library, with Java keeping only
 * an int handle to the native object. Field layouts, padding and the apply steps all run natively.
 * Each PacketData made by createData holds its own native handle for one message, and converts it
 * to and from binary or reads and sets fields by id. Application and area names are stored only on
 * the Java side.
 */
package com.landicorp.android.finance.packet;

public class ISO8583Config implements PacketConfig {

	static {
		// Runs once when the class initializes, before any native method here or in PacketData can
		// be called.
		System.loadLibrary("finance_jni");
	}

	public static class PacketData {
		static private native int createInnerObject();
		static private native void destroyInnerObject(int innerObject);
		private int innerObject;
		
		public PacketData(){
			innerObject = createInnerObject();
		}
		
		@Override
		protected void finalize() throws Throwable {
			destroyInnerObject(innerObject);
			super.finalize();
		}
		public native int fromBinary(byte[] message);
		public native byte[] toBinary();
		public native byte[] getField(int id);
		public native boolean setField(int id, byte[] data);
	}
	
	private static native int createInnerObject(boolean compress);
	private native static void destroyInnerObject(int innerObject);
	
	/**
	 * Handle from createInnerObject; it is passed back to destroyInnerObject when this config is
	 * finalized.
	 */
	private int innerObject;

	public native void addFieldConfig(int id, String lenType, int len, boolean alignRight, boolean isVarType, boolean isLongVar);
	public native void addResponseFieldConfig(int id, String lenType, int len, boolean alignRight, boolean isVarType, boolean isLongVar);
	public native boolean isBinaryField(int id);
	public native void setPadding(int id, char padding);
	public native void apply();
	public native void applyForResponse();
	
	private String applicationName;
	private String areaName;
	
	public @Override String getApplicationName() {
		return applicationName;
	}

	public @Override String getAreaName() {
		return areaName;
	}
	
	public void setApplicationName(String name) {
		applicationName = name;
	}

	public void setAreaName(String name) {
		this.areaName = name;
	}

	
	public ISO8583Config(boolean compress) {
		innerObject = createInnerObject(compress);
	}
	
	@Override
	protected void finalize() throws Throwable {
		destroyInnerObject(innerObject);
		super.finalize();
	}
	
	public PacketData createData() {
		return new PacketData();
	}
}
