/*
 * Keeps a separate HashMap of named values for each thread in one static ThreadLocal, created on
 * that thread's first get or set, so values set on one thread are invisible to others.
 */
package com.garlevel.mcap.core.external.utils;

import java.util.HashMap;

// Utility to store and get the values from the Thread Local Variable (Map)

public class ThreadUtils {
	private static ThreadLocal threadVariables = new ThreadLocal<>();

	@SuppressWarnings("rawtypes")
	public static Object getThreadVariable(String strKey) throws Exception {
		HashMap hmp = (HashMap) threadVariables.get();
		Object objValue;

		if (hmp == null) {
			hmp = new HashMap();
			threadVariables.set(hmp);
		}

		// An unknown key and a key stored with null both return null.
		objValue = hmp.get(strKey);
		return objValue;
	}

	@SuppressWarnings("unchecked")
	public static void setThreadVariable(String strKey, Object objValue) throws Exception {
		HashMap hmp = (HashMap) threadVariables.get();

		if (hmp == null) {
			hmp = new HashMap();
			threadVariables.set(hmp);
		}
		hmp.put(strKey, objValue);
	}
}
