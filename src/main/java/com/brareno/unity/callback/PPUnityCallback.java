/*
 * Adapts a generic callback to a proxy that takes strings. On success the response is serialized
 * to JSON, wrapped in an envelope with response code 0, and passed to the proxy's success method.
 * On failure only the exception's message goes to the proxy.
 */
package com.brareno.unity.callback;

import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPException;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.manager.PPGsonManager;

import java.util.Locale;

public class PPUnityCallback<R> extends PPCallback<R> {
	private static final PPLogger logger = PPLoggerFactory.getLogger(PPUnityCallback.class);
	private final PPProxyCallback proxyCallback;

	public PPUnityCallback(PPProxyCallback proxyCallback) {
		this.proxyCallback = proxyCallback;
	}

	@Override
	public void onSuccess(R response) {
		// Locale.ROOT keeps the %d digits the same on every device locale. A response that
		// serializes to {"a":1} yields {"response_code":0, "value": {"a":1}}.
		final String json = String.format(Locale.ROOT, "{\"response_code\":%d, \"value\": %s}"
				, 0
				, PPGsonManager.getInstance().toJson(response)
		);

		logger.d("[PPUnityCallback]: Callback Success: " + json);
		proxyCallback.success(json);
	}

	@Override
	public void onFail(PPException exception) {
		proxyCallback.error(exception.getMessage());
	}
}
