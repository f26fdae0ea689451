/*
 * Sends API calls described by UrlRequest objects and hands each reply back to the request for
 * decoding. exec prepares the params, lets the request build its HttpUriRequest, adds locale,
 * auth, signature and version headers, then sends it. Internal requests go through client to a
 * host picked from hostInfo by scheme and static flag; external ones go through externClient,
 * which has 5-second timeouts, straight to the request's own URI. hostInfo is an ApiHost enum
 * constant, so its host fields are shared with every other processor using the same constant.
 */
package com.brareno.core.internal.request;

import com.brareno.core.PPConfig;
import com.brareno.core.exception.PPException;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.request.dto.ApiAuthType;
import com.brareno.core.internal.util.EncryptUtil;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;

public class RequestProcessor {
	private final static String API_VERSION = "4";

	public static final String PARAM_ACCESS_TOKEN = "access_token";
	public static final String PARAM_APP_ID = "app_id";
	public static final String PARAM_APP_KEY = "app_key";
	public static final String PARAM_APP_SECRET = "app_secret";
	public static final String PARAM_LOCAL_CD = "local_cd";
	public static final String PARAM_DEVICE_CD = "device_cd";
	public static final String PARAM_DEVICE_CD_VAL = "ANDROID";
	public static final String PARAM_SECURE_ID = "cp-ud";
	public static final String PARAM_IMEI = "pp-imei";
	public static final String PARAM_LOCALE = "locale";

	public static final String PARAM_PACKET_UD = "pp-ud";
	public static final String PARAM_PACKET_TS = "ts";
	public static final String PARAM_PACKET_VER = "ver";
	public static final String PARAM_PACKET_FP = "fp";

	private Client client = Client.getClient();
	private Client externClient = Client.getClient();
	private final ApiHost hostInfo;
	
	public static final String PARAM_USER_AGENT = "User-Agent";
	  		

	/**
	 * Host settings per server; the fields are public and mutable, and DEV's can be replaced at
	 * run time through setApiHost. DEV uses the same name for its static and non-static hosts.
	 */
	public enum ApiHost {
		DEV("dev.service.example", "", 80), 
		QA("qa.service.example", "qa.static.service.example", "", 80), 
		REAL("service.example", "static.service.example", "", 80), 
		TQ("tq.service.example", "tq.static.service.example", "", 80);

		public String host, staticHost, urlPrefix;
		public int port;

		private ApiHost(final String host, final String urlPrefix) {
			this.host = host;
			this.staticHost = host;
			this.urlPrefix = urlPrefix;
			this.port = 80;
		}

		private ApiHost(final String host, final String urlPrefix, int port) {
			this.host = host;
			this.staticHost = host;
			this.urlPrefix = urlPrefix;
			this.port = port;
		}

		private ApiHost(final String host, final String staticHost, final String urlPrefix, int port) {
			this.host = host;
			this.staticHost = staticHost;
			this.urlPrefix = urlPrefix;
			this.port = port;
		}

		/**
		 * Any server without its own case falls back to REAL.
		 */
		public static ApiHost getHostByApiServer(PPConfig.ApiServer apiServer) {
			ApiHost host;
			switch (apiServer) {
				case DEV:
					host = DEV;
					break;
				case QA:
					host = QA;
					break;
				case REAL:
					host = REAL;
					break;
				case TQ:
					host = TQ;
					break;
				default:
					host = REAL;
					break;

			}
			return host;
		}

        /**
         * Overwrites this constant's fields only when passed DEV; for any other server the call
         * does nothing.
         */
        public void setApiHost(PPConfig.ApiServer apiServer, String host, String urlPrefix, int port) {
            if(apiServer == PPConfig.ApiServer.DEV) {
                this.host = host;
                this.staticHost = host;
                this.urlPrefix = urlPrefix;
                this.port = port;
            }
        }
	}

	public RequestProcessor(final PPConfig.ApiServer apiServer) {
		hostInfo = ApiHost.getHostByApiServer(apiServer);

		// timeouts for external requests
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		// Connect, socket-read and connection-pool waits are each capped at 5000 ms, on
		// externClient only.
		HttpConnectionParams.setConnectionTimeout(params, 5 * 1000);
		HttpConnectionParams.setSoTimeout(params, 5 * 1000);
		ConnManagerParams.setTimeout(params, 5 * 1000);

		externClient.setParams(params);
	}

    /**
     * Points the DEV constant at the given host, prefix and port; because enum constants are
     * shared, every RequestProcessor on DEV sees the change.
     */
    public RequestProcessor(final String host, final String urlPrefix, final int port) {
        hostInfo = ApiHost.getHostByApiServer(PPConfig.ApiServer.DEV);
        hostInfo.setApiHost(PPConfig.ApiServer.DEV, host, urlPrefix, port);

        // timeouts for external requests
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpConnectionParams.setConnectionTimeout(params, 5 * 1000);
        HttpConnectionParams.setSoTimeout(params, 5 * 1000);
        ConnManagerParams.setTimeout(params, 5 * 1000);

        externClient.setParams(params);
    }

	/**
	 * Example: on QA with HTTPS, a static request goes to qa.static.service.example over plain
	 * HTTP and a non-static one to qa.service.example over HTTPS; on DEV, or with any non-HTTPS
	 * scheme, both use HTTP on hostInfo.port. Only REAL sends static requests over HTTPS.
	 */
	private HttpHost getHttpHost(boolean isStatic, RequestScheme scheme) {
		if (hostInfo == ApiHost.DEV || scheme != RequestScheme.HTTPS) {
			if (isStatic) {
				return new HttpHost(hostInfo.staticHost, hostInfo.port, RequestScheme.HTTP.name());
			} else {
				return new HttpHost(hostInfo.host, hostInfo.port, RequestScheme.HTTP.name());
			}
		} else {
			if (isStatic) {
				if(hostInfo == ApiHost.REAL){
					return new HttpHost(hostInfo.staticHost, RequestScheme.HTTPS.port, RequestScheme.HTTPS.name());
				}else{
					return new HttpHost(hostInfo.staticHost, RequestScheme.HTTP.port, RequestScheme.HTTP.name());
				}
			} else {
				return new HttpHost(hostInfo.host, RequestScheme.HTTPS.port, RequestScheme.HTTPS.name());
			}
		}
	}

	public <Result, Response> Result exec(final UrlRequest<Result, Response> req, Map<String, Object> params) throws Throwable {
		// A User-Agent entry in params becomes the header, not a request parameter; the caller's
		// map is left as it is.
		Map<String, Object> prepared = prepareParam(req, params);
		prepared.remove(PARAM_USER_AGENT);
		final HttpUriRequest uriReq = req.generateReq(prepared, hostInfo.urlPrefix);

		if (uriReq == null) {
			throw new PPException("failed to generate request");
		}

		// The header value is read from the caller's params, since prepared no longer holds it; an
		// absent entry passes the empty string, which setHeader treats as no header.
		if (params != null && params.containsKey(PARAM_USER_AGENT)) {
			String ua = (String) params.get(PARAM_USER_AGENT);
			setHeader(req, uriReq, ua);
		} else {
			setHeader(req, uriReq, "");
		}

		// The handler's raw Response, such as a body String or a downloaded File, is what
		// handleResponse decodes into the Result.
		return req.handleResponse(req.isExternalRequest() ? executeExternalRequest(req, uriReq) : executeInternalRequest(req, uriReq));
	}

	private <Response, Result> Response executeInternalRequest(final UrlRequest<Result, Response> req, final HttpUriRequest uriReq) throws Throwable {
		final HttpHost host = getHttpHost(req.isStaticRequest(), req.getScheme());
		PPLog.d("pplus_network", "processing api request:" + host.toURI() + uriReq.getURI().toString());
		try {
			// A fresh BasicHttpContext per call keeps execution state from one request out of the
			// next.
			return client.execute(host, uriReq, req.getResponseHandler(), new BasicHttpContext());
		} catch (Throwable e) {
			// Connection refusals and unresolved hosts are reported as RequestFailException with
			// status 408 and the cause's message; all other throwables are rethrown unchanged.
			if (e instanceof ConnectException || e instanceof UnknownHostException) {
				PPLog.w("pplus_network", "network error.", e);
				throw new RequestFailException(new BasicStatusLine(HttpVersion.HTTP_1_1, HttpStatus.SC_REQUEST_TIMEOUT, e.getMessage()));
			} else {
				throw e;
			}
		}
	}

	private <Result, Response> Response executeExternalRequest(final UrlRequest<Result, Response> req, final HttpUriRequest uriReq) throws IOException,
			ClientProtocolException {
		PPLog.i("pplus_network", "processing external request:" + uriReq.getURI().toString());
		// No HttpHost is passed, so the target comes from the request URI itself, which must
		// therefore be absolute.
		return externClient.execute(uriReq, req.getResponseHandler(), new BasicHttpContext());
	}

	private <Result, Response> Map<String, Object> prepareParam(final UrlRequest<Result, Response> req, final Map<String, Object> params) {
		Map<String, Object> modifiedParams;
		if (params == null) {
			modifiedParams = Util.newMap();
		} else {
			modifiedParams = Util.copyMap(params);
		}

		// For internal requests device_cd and local_cd overwrite any caller value, while app_id
		// below is added only for app auth and only when the caller did not supply one.
		if (!req.isExternalRequest()) {
			modifiedParams.put(PARAM_DEVICE_CD, PARAM_DEVICE_CD_VAL);
			modifiedParams.put(PARAM_LOCAL_CD, Util.getLocaleCode().name());
		}

		PPLog.i("pplus_network", "prepareParam getAuthType:" + req.getAuthType());
		if (req.getAuthType() == ApiAuthType.APP_AUTH && !modifiedParams.containsKey(RequestProcessor.PARAM_APP_ID)) {
			modifiedParams.put(RequestProcessor.PARAM_APP_ID, PPCore.getInstance().getConfig().appId);
		}
		return modifiedParams;
	}

	/**
	 * Runs for every request, external ones included: a locale header from the default Locale in
	 * forms such as en_US, auth headers by auth type, cp-ud only for CustomUrlRequest, then fp, ts
	 * and ver.
	 */
	private <Result, Response> void setHeader(final UrlRequest<Result, Response> req, final HttpUriRequest uriReq, String ua) {

		// add locale
		uriReq.addHeader(PARAM_LOCALE, Locale.getDefault().toString());

		// add token
		if (req.getAuthType() == ApiAuthType.TOKEN_AUTH) {
			uriReq.addHeader(PARAM_ACCESS_TOKEN, PPCore.getInstance().getAccessToken());
		} else if (req.getAuthType() == ApiAuthType.APP_AUTH) {
			uriReq.addHeader(PARAM_IMEI, PPCore.getInstance().getTelephonyDeviceId());

			// Each config entry except app_key becomes a header named by its key.
			Map<String, String> configMap = PPCore.getInstance().getConfig().toMap();
			for (final Map.Entry<String, String> e : configMap.entrySet()) {
				// do not send app key
				if (!e.getKey().equals("app_key"))
					uriReq.addHeader(e.getKey(), e.getValue());
			}
		}

		if (req instanceof CustomUrlRequest) {
			// add cp-ud
			uriReq.addHeader(PARAM_SECURE_ID, Util.getSaltSecureId(PPCore.getInstance().getCtx()));
		}

		// One timestamp read feeds both fp and ts, so the hash always matches the time sent beside
		// it.
		long ts = System.currentTimeMillis();

		uriReq.addHeader(PARAM_PACKET_FP, EncryptUtil.generateTimestampHash(ts, PPCore.getInstance().getConfig().appSecret));
		uriReq.addHeader(PARAM_PACKET_TS, Long.toString(ts));
		uriReq.addHeader(PARAM_PACKET_VER, API_VERSION);

		// An empty ua, as exec passes when no User-Agent was given, adds no header.
		if (!ua.equals("")) {
			uriReq.addHeader(PARAM_USER_AGENT, ua);
		}
	}
}
