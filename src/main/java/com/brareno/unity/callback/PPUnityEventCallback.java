/*
 * Forwards a generic callback's outcome to a proxy as strings. On success the response's JSON
 * serialization is logged and passed on as it is, with no response-code envelope. On failure only
 * the exception's message reaches the proxy's error method.
 */
package com.brareno.unity.callback;

import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPException;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.manager.PPGsonManager;

public class PPUnityEventCallback<R> extends PPCallback<R> {
	private static final PPLogger logger = PPLoggerFactory.getLogger(PPUnityEventCallback.class);
	private final PPProxyCallback proxyCallback;

	public PPUnityEventCallback(PPProxyCallback proxyCallback) {
		this.proxyCallback = proxyCallback;
	}

	@Override
	public void onSuccess(R response) {
		final String json = PPGsonManager.getInstance().toJson(response);
		logger.d("[PPUnityEventCallback]: Callback Success: " + json);
		proxyCallback.success(json);
	}

	@Override
	public void onFail(PPException exception) {
		proxyCallback.error(exception.getMessage());
	}
}
