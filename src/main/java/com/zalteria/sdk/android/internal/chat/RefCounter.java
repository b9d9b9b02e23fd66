/*
 * Keeps a static map from a long key to a count, shared across the whole process, which package
 * code and subclasses update through static helpers.
 */
package com.zalteria.sdk.android.internal.chat;

import android.annotation.SuppressLint;

import java.util.HashMap;

/* Counters per key; -1 means no count is set. */
public class RefCounter {
	@SuppressLint("UseSparseArrays") private static HashMap<Long, Long> counts = new HashMap<Long, Long>();
	
	protected static long getCount(long key) {
		long ret = -1;
		if (!counts.containsKey(key)) {
			return ret;
		}

		ret = counts.get(key) == null ? ret: counts.get(key);
		return ret;
	}
	
	protected static void setCount(long key, long val) {
		counts.put(key, val);
	}
	
	protected static void resetCount(long key) {
		counts.put(key, (long)-1);
	}
	
	/**
	 * A missing or reset key starts from 0, so its first increment stores 1.
	 */
	protected static void incrementCount(long key) {
		long tmp = getCount(key);
		tmp = tmp == -1 ? 0 : tmp;
		counts.put(key, ++tmp);
	}
	
	/**
	 * A missing or reset key becomes 0, not -2; otherwise the count drops by one, so 3 becomes 2.
	 */
	protected static void decrementCount(long key) {
		long tmp = getCount(key);
		if (tmp == -1) {
			counts.put(key, (long)0);
		} else {
			counts.put(key, --tmp);
		}
	}
}
