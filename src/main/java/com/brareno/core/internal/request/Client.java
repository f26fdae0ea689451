/*
 * Builds an Apache DefaultHttpClient set up for the API calls: cookies are off, requests use
 * HTTP/1.1 with UTF-8 content, timeouts are 60 seconds, and HTTP and HTTPS schemes are registered
 * from the RequestScheme enum. The constructor is private, so getClient is the only way to obtain
 * one. Each call creates a new client with its own thread-safe connection pool.
 */
package com.brareno.core.internal.request;

import org.apache.http.HttpVersion;
import org.apache.http.client.protocol.RequestAddCookies;
import org.apache.http.client.protocol.ResponseProcessCookies;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class Client extends DefaultHttpClient {
	private Client(ClientConnectionManager manager, HttpParams params) {
		super(manager, params);
        // With both cookie interceptors removed, cookies are neither added to requests nor stored
        // from responses.
        this.removeRequestInterceptorByClass(RequestAddCookies.class);
        this.removeResponseInterceptorByClass(ResponseProcessCookies.class);
	}

	public static Client getClient() {
		HttpParams params = new BasicHttpParams();

		// Turn off stale checking.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);

		// Connection and socket timeout of 60 seconds.
		HttpConnectionParams.setConnectionTimeout(params, 60 * 1000);
		// 60 * 1000 = 60000 ms is the limit for waiting on socket reads.
		HttpConnectionParams.setSoTimeout(params, 60 * 1000);
        // Also caps the wait for a free pooled connection from the manager at 60000 ms.
        ConnManagerParams.setTimeout(params, 60*1000);

        HttpConnectionParams.setSocketBufferSize(params, 8192);

		// HTTP/1.1 with UTF-8 content, and the standard protocols.
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

		SchemeRegistry sr = new SchemeRegistry();

		// Each scheme is registered under the enum constant's name and that constant's port field.
		sr.register(new Scheme(RequestScheme.HTTP.name(), PlainSocketFactory.getSocketFactory(), RequestScheme.HTTP.port));
		sr.register(new Scheme(RequestScheme.HTTPS.name(), SSLSocketFactory.getSocketFactory(), RequestScheme.HTTPS.port));

		// The thread-safe manager lets several threads run requests on the same client at once.
		ClientConnectionManager manager = new ThreadSafeClientConnManager(params, sr);
		return new Client(manager, params);
	}
}
