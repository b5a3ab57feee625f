/*
 * Data config that joins its sub-configs' values in insertion order, skipping nulls, and can trim
 * the joined text. Because it is itself a DataConfig, groups can nest.
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.finance.transaction.DataManager;

import java.util.ArrayList;
import java.util.List;

public class DataGroupConfig implements DataConfig {
    private String id;
    private List<DataConfig> data = new ArrayList<DataConfig>();
    private boolean trim;
    
    public String getValue(DataManager manager) {
        StringBuilder value = new StringBuilder();
        boolean hasValue = false;
        for (DataConfig d : data) {
            String v = d.getValue(manager);
            if (v == null) {
                continue;
            }
            hasValue = true;
            value.append(v);
        }
        // Null only when there are no sub-configs or every sub-value was null. An empty-string
        // sub-value still counts, so the result can be "".
        if (!hasValue) {
            return null;
        }
        return trim ? value.toString().trim() : value.toString();
    }
    
    public String getId() {
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    /**
     * true | false.<br/>
     * 默认为false
     */
    public void setTrimEnabled(String enabled) {
        // Any value other than "true" leaves trim unchanged, so once enabled it cannot be turned
        // off here.
        if (enabled != null && "true".equals(enabled)) {
            this.trim = true;
        }
    }
    
    public void addSubDataConfig(DataConfig d) {
        data.add(d);
    }

}
