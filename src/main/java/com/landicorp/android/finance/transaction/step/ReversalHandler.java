/*
 * Collects reversal data from its data configs into one of three places: a fresh map, a caller's
 * map, or the DataManager's stored reversal data. In the stored case the target is kept alongside
 * under the key "#target". Configs yielding null are left out, and a later config with the same id
 * overwrites an earlier one.
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.finance.transaction.DataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReversalHandler {

	private List<DataConfig> dataConfigs;
	private String target;

	public void addDataConfig(DataConfig config) {
		if (dataConfigs == null) {
			dataConfigs = new ArrayList<DataConfig>();
		}
		dataConfigs.add(config);
	}

	public Map<String, String> makeReversalData(DataManager context) {
		Map<String, String> data = new HashMap<String, String>();
		for (DataConfig config : dataConfigs) {
			String v = config.getValue(context);
			if (v != null) {
				data.put(config.getId(), v);
			}
		}
		return data;
	}
	
	public void makeReversalData(DataManager context,Map<String, String> data) {
		for (DataConfig config : dataConfigs) {
			String v = config.getValue(context);
			if (v != null) {
				data.put(config.getId(), v);
			}
		}
	}

	public void saveReversalData(DataManager context) {
		// Clearing first means no entry from an earlier call survives. syncReversalData runs only
		// after every entry and the target are set, and getLastTarget later reads that target
		// back.
		context.clearReversalData();
		for (DataConfig config : dataConfigs) {
			String v = config.getValue(context);
			if (v != null) {
				context.setReversalData(config.getId(), v);
			}
		}
		context.setReversalData("#target", target);
		context.syncReversalData();
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public static String getLastTarget(DataManager manager) {
		return manager.getReversalData("#target");
	}
}
