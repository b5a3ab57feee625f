/*
 * Builds ISO 8583 packets whose config is looked up on each getConfig call, from a map keyed by
 * application and area name. One shared factory is reachable statically, and a subclass instance
 * can install itself as that factory. Installing it also makes response packets the same kind as
 * request packets. Configs must be added before packets look them up, or the packet gets null.
 */
package com.landicorp.android.finance.transaction.communicate;

import com.landicorp.android.finance.packet.ISO8583Config;
import com.landicorp.android.finance.packet.PacketConfig;
import com.landicorp.android.finance.transaction.util.SyncedSettings;

import java.util.HashMap;
import java.util.Map;

public class PacketFactory {

	private static PacketFactory defaultFactory = new PacketFactory();

	public static PacketFactory getDefaultFactory() {
		return defaultFactory;
	}

	protected PacketFactory() {
	}

	public void setDefaultFactorySelf() {
		defaultFactory = this;
		isResponsePacketDifferent = false;
	}

	/**
	 * Until setDefaultFactorySelf runs on this instance, response packets are built with
	 * isForResponse true.
	 */
	private boolean isResponsePacketDifferent = true;

	public Packet createPacket(SyncedSettings appSettings,
			SyncedSettings commSettings) {
		return new ISO8583LocalPacket() {
			@Override
			public ISO8583Config getConfig() {
				PacketConfig config = PacketFactory.this.getConfig(
						getApplicationName(), getAreaName());
				// configs that are not ISO8583 yield no config
				return config instanceof ISO8583Config ? (ISO8583Config) config : null;
			}
		};
	}

	public Packet createResponsePacket(SyncedSettings appSettings,
			SyncedSettings commSettings) {
		if (!isResponsePacketDifferent) {
			return createPacket(appSettings, commSettings);

		}
		return new ISO8583LocalPacket() {
			@Override
			public ISO8583Config getConfig() {
				PacketConfig config = PacketFactory.this.getConfig(
						getApplicationName(), getAreaName());
				// configs that are not ISO8583 yield no config
				return config instanceof ISO8583Config ? (ISO8583Config) config : null;
			}

			@Override
			protected boolean isForResponse() {
				return true;
			}
		};
	}

	private Map<String, PacketConfig> configs = null;

	public PacketConfig getConfig(String appName, String areaName) {
		// The key joins both names with "@", so app "pay" and area "cn" give "pay@cn". It is null
		// before any config is added.
		return configs == null ? null : configs.get(appName + "@" + areaName);
	}

	public void addConfig(PacketConfig config) {
		if (configs == null)
			configs = new HashMap<String, PacketConfig>();
		// A second config with the same names replaces the first.
		configs.put(
				config.getApplicationName() + "@" + config.getAreaName(),
				config);
	}
}
