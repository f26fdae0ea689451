/*
 * Describes an internal API call whose JSON reply is returned as a string instead of a mapped
 * type. RequestProcessor.exec calls generateReq with the prepared params and host prefix, sends
 * the request through the shared handler, which yields the body text of a 200 reply, and passes
 * that text to handleResponse. There result_code is checked, and any non-OK code is raised through
 * RequestHelper.processError.
 */
package com.brareno.core.internal.request;

import com.brareno.core.exception.RequestFailException;
import com.brareno.core.internal.request.dto.ApiAuthType;
import com.brareno.network.api.model.JsonResult;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;
import com.brareno.network.exception.model.ErrorCode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomUrlRequest<T> implements UrlRequest {

	private static final String utf8 = "utf-8";
	final RequestScheme scheme;
	final HttpMethod method;
	final String url, extraInfo;
	final ApiAuthType authType;

	@Override
	public Object handleResponse(Object o) throws Exception {
		// Bridge for the untyped interface method; a response that is not a String fails here with
		// ClassCastException.
		return handleResponse((String) o);
	}

	@Override
	public String getRawUrl() {
		return url;
	}

	public T handleResponse(String respBody) throws Exception {
		PPLog.d("pplus_network", "resp body:" + respBody);
		JSONObject json = new JSONObject(respBody);
		PPLog.d("pplus_network", "handleRespose: " + json.optString("result_code"));
		// RequestHelper.processError always throws, so the return below is reached only when
		// result_code matches the OK code.
		if (!json.optString("result_code").equals(ErrorCode.API_OK.code)) {
			RequestHelper.processError(new JsonResult<Object>(json.optString("result_code"), json.optString("result_msg"), getErrorParams(json), json
					.optString("error_host"), json.optString("error_timestamp"), json.optString("error_message"), json.optString("error_message_detail")));
		}
		// The parsed object is re-serialized rather than the raw body returned, and the cast to T
		// is unchecked.
		return (T)json.toString();
	}

	/**
	 * Flattens error_params into a map of string values; nested objects or arrays become their
	 * JSON text. A missing or JSON-null error_params gives an empty map.
	 */
	private static Map<String, Object> getErrorParams(JSONObject resp) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		if (!resp.isNull("error_params")) {
			JSONObject errorParams = resp.getJSONObject("error_params");
			final Iterator<String> iter = errorParams.keys();
			String key;
			while (iter.hasNext()) {
				key = iter.next();
				map.put(key, errorParams.optString(key));
			}
		}
		return map;
	}

	/**
	 * Shared by all instances; any status but 200, other 2xx codes included, throws
	 * RequestFailException, so handleResponse never sees a failed reply's body.
	 */
	private static ResponseHandler<String> handler = new ResponseHandler<String>() {
		@Override
		public String handleResponse(final HttpResponse resp) throws ClientProtocolException, IOException {
			if(resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				PPLog.w("pplus_network", "http response invalid in basic json url req:" + resp.getStatusLine().getStatusCode());
				throw new RequestFailException(resp.getStatusLine());
			}

			return EntityUtils.toString(resp.getEntity());
		}
	};

	@Override
	public ResponseHandler<String> getResponseHandler() {
		return handler;
	}

	@Override
	public HttpUriRequest generateReq(final Map paramMap, final String urlPrefix) {
		HttpUriRequest req = null;
		String fullUrl = Util.applyPathParam(urlPrefix + url, paramMap, true);
		// Only GET and POST are built; any other method leaves req null, and RequestProcessor.exec
		// turns that into a PPException.
		if (method == HttpMethod.GET) {
			req = new HttpGet(appendParam(fullUrl, paramMap));
		} else if (method == HttpMethod.POST) {
			HttpPost postReq = new HttpPost(fullUrl);
			Map map = paramMap == null ? new HashMap<String, Object>() : paramMap;
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			for (Map.Entry<String, ?> e : ((Map<String, ?>)map).entrySet()) {
				Object val = e.getValue();
				pairs.add(new BasicNameValuePair(e.getKey(), val == null ? null : val.toString()));
				// Keys marked secure by Util.isSecureAttribute are logged as *** while their real
				// values still go into the form.
				PPLog.d("pplus_network", "post req pairs:" + e.getKey() + "/" + (Util.isSecureAttribute(e.getKey()) ? "***" : (val == null ? null : val.toString())));
			}

			try {
				postReq.setEntity(new UrlEncodedFormEntity(pairs, utf8));
			} catch (UnsupportedEncodingException e) {
				PPLog.w("pplus_network", "generate post request failed", e);
			}
			req = postReq;
		}
		return req;
	}

	@Override
	public ApiAuthType getAuthType() {
		return authType;
	}

	@Override
	public boolean isExternalRequest() {
		return false;
	}

	@Override
	public RequestScheme getScheme() {
		return scheme;
	}
	
	public CustomUrlRequest(RequestScheme scheme, HttpMethod method, String url, String extraInfo, ApiAuthType authType) {
		this.scheme = scheme;
		this.method = method;
		this.url = url;
		this.extraInfo = extraInfo;
		this.authType = authType;
	}

	/**
	 * Each value is URL-encoded as UTF-8, and keys are appended as given. A null value gives the
	 * key alone, as the POST form does. A parameter whose encoding fails is left out.
	 */
	private String appendParam (String fullUrl, final Map<String, Object> paramMap) {
		StringBuilder sb = new StringBuilder(fullUrl);
		// After the loop the last char is '&', or '?' when the map is empty, and deleteCharAt
		// removes it. Example: {a="b c"} gives url?a=b+c&, trimmed to url?a=b+c; an empty map
		// gives url?, trimmed to url.
		sb.append("?");
		
		for (Map.Entry<String, Object> e : paramMap.entrySet()) {
			try {
				sb.append(e.getKey() + (e.getValue() == null ? "" : "=" + URLEncoder.encode(e.getValue().toString(), utf8)) + "&");
			} catch (UnsupportedEncodingException e1) {
				PPLog.w("pplus_network", "parameter url encode failed", e1);
			}
		}
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}

	@Override
	public boolean isStaticRequest() {
		return false;
	}
}
