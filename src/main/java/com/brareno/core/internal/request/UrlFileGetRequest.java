/*
 * Downloads a resource by absolute URL into a temporary file and wraps that file with its URL in a
 * UrlFile. It is an external request with no auth, so RequestProcessor sends the GET unchanged
 * through its external client, and the shared Handler writes the body to disk.
 */
package com.brareno.core.internal.request;

import com.brareno.core.exception.RequestFailException;
import com.brareno.core.internal.request.dto.ApiAuthType;
import com.brareno.core.internal.request.dto.UrlFile;
import com.brareno.core.internal.util.Cache;
import com.brareno.core.internal.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class UrlFileGetRequest implements UrlRequest<UrlFile, File> {

	private static Handler handler = new Handler();
	private String url;

	public UrlFileGetRequest(final String url) {
		this.url = url;
	}

	@Override
	public String getRawUrl() {
		return url;
	}

	public UrlFile handleResponse(final File tempFile) throws Exception {
		return new UrlFile(tempFile, url);
	}

	@Override
	public ResponseHandler<File> getResponseHandler() {
		return handler;
	}

	@Override
	public HttpUriRequest generateReq(final Map<String, ? super Object> params, final String urlPrefix) {
		// Params and prefix are ignored; url is used as given.
		return new HttpGet(url);
	}

	static class Handler implements ResponseHandler<File> {

		@Override
		public File handleResponse(HttpResponse resp) throws ClientProtocolException, IOException {
			FileOutputStream fos = null;
			// The status is checked before any file is created, so a non-200 reply leaves nothing
			// on disk.
			if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new RequestFailException(resp.getStatusLine());
			}
			HttpEntity entity = resp.getEntity();
			File tempFile = File.createTempFile("pp_url_tmp", "tmp", Cache.getTmpDir());
			try {
				fos = new FileOutputStream(tempFile);
				entity.writeTo(fos);
			} catch (IOException e) {
				// a failed write fails the request and leaves no file behind
				tempFile.delete();
				throw e;
			} finally {
				Util.closeQuietly(fos);
			}
			// The file stays until the caller deletes it or the JVM exits.
			tempFile.deleteOnExit();
			return tempFile;
		}
	}

	@Override
	public ApiAuthType getAuthType() {
		return ApiAuthType.NO_AUTH;
	}

	@Override
	public boolean isExternalRequest() {
		return true;
	}

	/**
	 * exec reads the scheme and static flag only on the internal path, so these values do not
	 * affect this request.
	 */
	@Override
	public RequestScheme getScheme() {
		return RequestScheme.HTTP;
	}

	@Override
	public boolean isStaticRequest() {
		return false;
	}

}
