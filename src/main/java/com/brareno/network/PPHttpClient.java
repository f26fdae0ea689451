/*
 * Thin wrapper around one HttpURLConnection for a single request. Callers go through create,
 * configure, optionally setHeader and one body writer, then connect, readResponse and the response
 * getters, and finally disconnect. Every step works on the connection and response code kept in
 * the two instance fields. Calling configure before create hits a null connection, and
 * readResponse before connect throws because the code is still -1. HTTPS connections get a TLS
 * context whose server checks go to the platform's default X509 trust manager, and no connection
 * goes through a proxy.
 */
package com.brareno.network;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.brareno.base.manager.PPLoggerManager;
import com.brareno.base.util.PPLogger;
import com.brareno.base.util.PPStreamUtil;
import com.brareno.network.exception.PPNetworkException;
import com.brareno.network.multipart.PPMultipartRequestEntity;
import com.brareno.network.multipart.PPPart;
import com.brareno.network.util.PPUriUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class PPHttpClient {
    private static final PPLogger logger = PPLoggerManager.getLogger(PPHttpClient.class);
    private static final int DEFAULT_CONNECTION_TIMEOUT = 5000; // millisec
    private static final int DEFAULT_READ_TIMEOUT = 10000;      // millisec
    /**
     * One array is shared by every instance and built once when the class loads; its single
     * manager wraps the default trust store.
     */
    private static final TrustManager[] SIMPLE_TRUST_MANAGERS = new TrustManager[]{new PPX509TrustManager(null)};

    private HttpURLConnection mUrlConnection = null;
    /**
     * -1 means no response yet; it is the starting value, disconnect restores it, and readResponse
     * checks it.
     */
    private int mResponseCode = -1;

    public void create(Uri uri) throws Throwable {
        if ("https".equalsIgnoreCase(uri.getScheme())) {
            // Proxy.NO_PROXY opens a direct connection, ignoring any system proxy settings.
            mUrlConnection = (HttpsURLConnection) new URL(uri.toString()).openConnection(Proxy.NO_PROXY);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // A fresh TLS context is built for each connection, with server certificates judged by
            // the shared trust manager.
            sslContext.init(null, SIMPLE_TRUST_MANAGERS, new SecureRandom());
            ((HttpsURLConnection) mUrlConnection).setSSLSocketFactory(sslContext.getSocketFactory());
        } else {
            mUrlConnection = (HttpURLConnection) new URL(uri.toString()).openConnection(Proxy.NO_PROXY);
        }
    }

    public void configure(String method) throws Throwable {
        mUrlConnection.setRequestMethod(method);
        mUrlConnection.setDoInput(true);
        mUrlConnection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
        mUrlConnection.setReadTimeout(DEFAULT_READ_TIMEOUT);
        // Redirects are not followed, so a 3xx reaches the caller as the response code, and
        // readResponse, which rejects only codes of 400 and up, reads a redirect's body as a
        // normal response.
        mUrlConnection.setInstanceFollowRedirects(false);
        mUrlConnection.setRequestProperty("Connection", "keep-alive");
    }

    public void setHeader(Map<String, Object> headers) {
        // Entries with null values are skipped rather than sent; all others go out as their
        // toString().
        for (String key : headers.keySet()) {
            Object value = headers.get(key);
            if (value != null) {
                mUrlConnection.setRequestProperty(key, headers.get(key).toString());
            }
        }
    }

    public void writePostParam(Map<String, Object> paramMap) throws Throwable {
        // This is set before the empty-map return, so a POST with no parameters still declares a
        // zero-length body.
        mUrlConnection.setRequestProperty("Content-Length", "0");
        mUrlConnection.setDoOutput(true);

        if (paramMap.isEmpty()) {
            return;
        }

        String postParamString = PPUriUtil.appendUrlParam(paramMap);
        int contentLength = postParamString.length();
        // For a non-empty string the length is fixed before writing, so the connection streams the
        // body instead of buffering it first.
        if (contentLength > 0) {
            mUrlConnection.setFixedLengthStreamingMode(contentLength);
            mUrlConnection.setRequestProperty("Content-Length", String.valueOf(contentLength));
        }
        if (!TextUtils.isEmpty(postParamString)) {
            this.mUrlConnection.getOutputStream().write(postParamString.getBytes("UTF-8"));
        }
    }

    public void writeMultiPart(Set<PPPart> partSet) throws Throwable {
        mUrlConnection.setRequestProperty("Content-Length", "0");
        mUrlConnection.setDoOutput(true);

        // The entity works out both the multipart content type and the total body length from the
        // part set.
        PPMultipartRequestEntity entity = new PPMultipartRequestEntity(partSet);

        mUrlConnection.setRequestProperty("Content-Type", entity.getContentType());
        long contentLength = entity.getContentLength();

        // With a length of zero or less nothing is written, and only the Content-Length "0" set
        // above goes out.
        if (contentLength > 0) {
            // The long overload of setFixedLengthStreamingMode exists only from KITKAT on; older
            // releases take the int form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mUrlConnection.setFixedLengthStreamingMode(contentLength);
            } else {
                mUrlConnection.setFixedLengthStreamingMode((int) contentLength);
            }
            mUrlConnection.setRequestProperty("Content-Length", String.valueOf(contentLength));
            entity.writeRequest(mUrlConnection.getOutputStream());
        }
    }

    public void connect() throws Throwable {
        try {
            // getResponseCode sends the request if it hasn't been sent yet and waits for the
            // status line.
            this.mResponseCode = mUrlConnection.getResponseCode();
        } catch (IOException e) {
            // On an IOException the code is requested once more; if that also fails, the exception
            // reaches the caller and mResponseCode keeps its old value.
            this.mResponseCode = mUrlConnection.getResponseCode();
        }
    }

    public String readResponse() throws Throwable {
        // For example, a 404 throws PPNetworkException carrying the code and the error stream, and
        // a code still at -1 throws the same way before any body is read.
        if (mResponseCode == -1 || mUrlConnection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
            throw new PPNetworkException(mUrlConnection.getResponseCode(), mUrlConnection.getErrorStream());
        }
        // A body sent with Content-Encoding gzip is decompressed before it is read into a string;
        // any other encoding is read as is.
        return "gzip".equalsIgnoreCase(mUrlConnection.getContentEncoding())
                ? PPStreamUtil.readStreamToString(new GZIPInputStream(mUrlConnection.getInputStream()))
                : PPStreamUtil.readStreamToString(mUrlConnection.getInputStream());
    }

    public void disconnect() {
        if (mUrlConnection != null) {
            mUrlConnection.disconnect();
        }
        // Resetting to -1 makes a later readResponse fail its first check instead of reading the
        // body.
        mResponseCode = -1;
    }

    public int getResponseCode() {
        return this.mResponseCode;
    }

    public Map<String, List<String>> getResponseHeaders() {
        return mUrlConnection.getHeaderFields();
    }

    public String getResponseMessage() throws Throwable {
        return mUrlConnection.getResponseMessage();
    }

    /**
     * Server checks are delegated to the platform's X509 trust manager; if that manager could not
     * be built, every server check fails with CertificateException.
     */
    private static final class PPX509TrustManager implements X509TrustManager {
        private X509TrustManager standardTrustManager = null;

        private PPX509TrustManager(KeyStore keystore) {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
                // A null keystore makes the factory use the platform's default trust store.
                tmf.init(keystore);

                TrustManager[] trustManagers = tmf.getTrustManagers();

                if (trustManagers == null || trustManagers.length == 0) {
                    throw new NoSuchAlgorithmException("no trust manager found.");
                }

                // Only the first manager the factory returns is used.
                this.standardTrustManager = (X509TrustManager) trustManagers[0];
            } catch (Exception e) {
                PPHttpClient.logger.d("failed to initialize the standard trust manager: " + e.getMessage());
                this.standardTrustManager = null;
            }
        }

        @Override
        public void checkServerTrusted(
                X509Certificate[] certificates, String authType)
                throws CertificateException {
            // Null certificates raise IllegalArgumentException rather than CertificateException.
            if (certificates == null) {
                throw new IllegalArgumentException("there were no certificates.");
            }

            if (this.standardTrustManager == null) {
                throw new CertificateException("no trust manager found.");
            }

            this.standardTrustManager.checkServerTrusted(certificates, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] certificates,
                                       String authType) throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
