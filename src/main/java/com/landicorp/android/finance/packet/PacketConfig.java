package com.landicorp.android.finance.packet;

/**
 * A packet layout that a PacketFactory selects by its application and area names.
 */
public interface PacketConfig {
	public String getApplicationName();
	public String getAreaName();
}
