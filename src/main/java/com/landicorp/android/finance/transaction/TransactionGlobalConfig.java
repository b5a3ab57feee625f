/*
 * Holds a transaction's global step results and named parameters. Parameter values are stored as
 * ValueGetters built from their text and are only evaluated against a DataManager when
 * getParameters is called.
 */
package com.landicorp.android.finance.transaction;

import android.util.Pair;

import com.landicorp.android.finance.transaction.data.ValueGetter;
import com.landicorp.android.finance.transaction.data.ValueGetterCreator;
import com.landicorp.android.finance.transaction.step.TransactionStepResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class TransactionGlobalConfig {

	private List<TransactionStepResult> results;
	private List<Pair<String, ValueGetter>> params;

	public List<TransactionStepResult> getResults() {
		return results;
	}

	public void setResults(List<TransactionStepResult> results) {
		this.results = results;
	}

	/**
	 * Linear search where the first match wins, returning null when no name matches; setResults
	 * must have supplied a non-null list first.
	 */
	public TransactionStepResult getResult(String name) {
		for (TransactionStepResult result : results) {
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	public void setParameter(String name, String value){
		// The list is created on first use, and a repeated name is appended rather than replacing
		// the earlier entry.
		if(params == null){
			params = new ArrayList<Pair<String, ValueGetter>>();
		}
		Pair<String, ValueGetter> pair = new Pair<String, ValueGetter>(name,ValueGetterCreator.create(value));
		params.add(pair);
	}
	
	public void getParameters(Map<String, String> pars,DataManager context){
		if(params != null){
			// Each getter is evaluated now; with a repeated name the later entry overwrites the
			// earlier one in pars, and nothing is added when no parameter was set.
			for (Pair<String, ValueGetter> pair : params) {
				pars.put(pair.first, pair.second.getValue(context));	
			}
		}
	}
}
