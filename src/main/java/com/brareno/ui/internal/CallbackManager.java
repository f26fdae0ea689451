/*
 * Holds at most one pending PPCallback per operation id in a process-wide static map. put
 * registers a callback only when the id is free, and getAndRemove hands it back once and frees the
 * id for the next registration.
 */
package com.brareno.ui.internal;

import com.brareno.core.PPCallback;

import java.util.HashMap;

public class CallbackManager {
	public static final Integer LOGIN 				= 1;
	public static final Integer SEND_INVITATION 	= 2;
	public static final Integer CHECK_USE_SERVER_SMS= 3;
	public static final Integer SHARE_INVITATION 	= 4;
	public static final Integer OPEN_PROFILE 		= 5;
	public static final Integer LOGOUT 				= 6;
	public static final Integer SNS_OAUTH 			= 7;
	public static final Integer CHECK_TERM_AND_POLICY 	= 8;
	public static final Integer MEMBER_APPROVE 		= 9;
	public static final Integer VIEW_CLOSE          = 10;

	private static HashMap<Integer, PPCallback> methodMap = new HashMap<Integer, PPCallback>();

	public static boolean inUse(Integer method) {
		return methodMap.containsKey(method);
	}

	// Keeps the callback already registered for the method, if any
	public static void put(Integer method, PPCallback callback) {
		if (!inUse(method)) {
			methodMap.put(method, callback);
		}
	}

	/**
	 * Returns null when nothing is registered for the id, and the id is free afterwards either
	 * way.
	 */
	public static PPCallback getAndRemove(Integer method) {
		PPCallback callback = methodMap.get(method);
		methodMap.remove(method);
		return callback;
	}
}
