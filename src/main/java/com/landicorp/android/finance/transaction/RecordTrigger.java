/*
 * Abstract trigger that keeps a list of data configurations, created on first add, and a timing
 * flag; `execute` is left to subclasses, which run it against a `DataManager` and read the
 * configurations through `getDataConfigs`.
 */
package com.landicorp.android.finance.transaction;

import com.landicorp.android.finance.transaction.step.DataConfig;

import java.util.ArrayList;
import java.util.List;

public abstract class RecordTrigger {
    public static final int WHEN_AFTER=0;
    public static final int WHEN_BEFORE=1;
    private List<DataConfig> dataConfigs;
    private int when=WHEN_AFTER;

    public abstract boolean execute(DataManager dataManager);

    public void addDataConfig(DataConfig config) {
        if (dataConfigs == null)
            dataConfigs = new ArrayList<DataConfig>();
        dataConfigs.add(config);
    }

    /**
     * Returns null, not an empty list, until `addDataConfig` has been called at least once.
     */
    protected List<DataConfig> getDataConfigs() {
        return dataConfigs;
    }

    public int getWhen() {
        return when;
    }

    /**
     * Only the exact, case-sensitive string "before" selects `WHEN_BEFORE`; null or any other text
     * resets to `WHEN_AFTER`.
     */
    public void setWhen(String when) {
        if ("before".equals(when))
            this.when = WHEN_BEFORE;
        else
            this.when = WHEN_AFTER;
    }
}
