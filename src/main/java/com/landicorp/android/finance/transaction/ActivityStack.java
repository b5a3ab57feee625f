/*
 * Keeps the transaction's activities in a stack, each tagged with an index. They are finished from
 * the top down, either down to a reachable index or all of them. indexOffset is only stored here.
 */
package com.landicorp.android.finance.transaction;

import java.util.Collections;
import java.util.Iterator;
import java.util.Stack;

class ActivityStack implements Iterable<ActivityWrapper> {
	private Stack<ActivityWrapper> activityStack = new Stack<ActivityWrapper>();
	private int indexOffset;
	
	public ActivityWrapper peek() {
		return activityStack.peek();
	}

	public ActivityWrapper pop() {
		return activityStack.pop();
	}

	public boolean isEmpty() {
		return activityStack.isEmpty();
	}

	public ActivityWrapper push(ActivityWrapper item) {
		return activityStack.push(item);
	}
	
	@Override
	public Iterator<ActivityWrapper> iterator() {
		return activityStack.iterator();
	}
	
	/**
	 * Finishes and pops top entries while their index exceeds the limit; for example, indexes
	 * 0,1,2,3 with a limit of 1 leave 0 and 1. A negative limit finishes nothing.
	 */
	public void finishUselessActivity(int maxIndexCanReach) {
		if(maxIndexCanReach >= 0) {
			while(!activityStack.isEmpty()){
				ActivityWrapper wrapper = activityStack.peek();
				if(wrapper.getIndex() <= maxIndexCanReach) {
					break;
				}
				wrapper.finish();
				activityStack.pop();
			}
		}
	}

	public void finishAll() {
		// Stack iterates from the bottom, so reversing it first means the top activity is finished
		// first.
		Collections.reverse(activityStack);
		for(ActivityWrapper wrapper : activityStack)
			wrapper.finish();
		activityStack.clear();
	}

	public int getIndexOffset() {
		return indexOffset;
	}

	public void setIndexOffset(int indexOffset) {
		this.indexOffset = indexOffset;
	}
}
