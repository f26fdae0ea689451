/*
 * Static methods install, close, flush and delete the platform HTTP response cache through
 * reflection, and all fetches look up that shared, process-wide cache. queryData builds a Task,
 * starts it on the UI thread and returns it at once so the caller can poll it. In the background
 * the Task consults the cache unless told to ignore it, and otherwise reads the network. When the
 * Task finishes, its Result is stored, which ends the busy state, and only the caller's key is
 * sent as the completion message.
 */
package com.brareno.unity3d;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Fetches data over HTTP with GET in a non-blocking way by extending
 * Android's 'AsyncTask'.
 * 
 * It first tries to solve the request from the HTTP response cache and if it
 * fails invokes the network request (providing all pre-requisite request
 * header values).
 * 
 * Data can be read either through a polling interface (using the Task object)
 * or by a Unity message sent on completion.
 */
public class CachedWWW
{
	/**
	 * Also names the subdirectory inside the app cache directory that holds the HTTP cache.
	 */
	public final static String TAG = "CachedWWW";
	private static final PPLogger logger = PPLoggerFactory.getLogger(CachedWWW.class);

	/**
	 * Reached only through reflection, so if the class cannot be found the calls throw and the
	 * methods below catch that.
	 */
	public static final String HTTP_CACHE_NAME = "android.net.http.HttpResponseCache";
	public static final String CACHE_RESPONSE_NAME = "java.net.CacheResponse";
	public static final String CACHE_CONTROL = "Cache-Control";

	/**
	 * Installs the cache under <app cache dir>/CachedWWW with size as its byte limit. Returns
	 * false if the class lookup or the invocation throws.
	 */
	public static synchronized boolean open(Context context, long size) 
	{
		try
		{
			File cacheDir = new File(context.getApplicationContext().getCacheDir(), TAG);
			Method installMethod = Class.forName(HTTP_CACHE_NAME)
					.getMethod("install", File.class, long.class);
			installMethod.invoke(null, cacheDir, size);
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	public static synchronized boolean open(Context context) 
	{
		// The default limit is 10 * 1024 * 1024 = 10,485,760 bytes.
		return open(context, 10 * 1024 * 1024);
	}

	/**
	 * close, flush and delete each do nothing when no cache is installed, and they print and
	 * swallow reflective failures.
	 */
	public static synchronized void close() 
	{ 
		try
		{
			Object cache = getInstalledCache();
			if (cache != null)
			{
				Class.forName(HTTP_CACHE_NAME).getMethod("close")
						.invoke(cache);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public static synchronized void flush() 
	{ 
		try
		{
			Object cache = getInstalledCache();
			if (cache != null)
			{
				Class.forName(HTTP_CACHE_NAME).getMethod("flush")
						.invoke(cache);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public static synchronized void delete() 
	{
		try
		{
			Object cache = getInstalledCache();
			if (cache != null)
			{
				Class.forName(HTTP_CACHE_NAME).getMethod("delete")
						.invoke(cache);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the installed cache, or null when none is installed or the reflective call fails.
	 */
	private static Object getInstalledCache() {
		try
		{
			return Class.forName(HTTP_CACHE_NAME).getMethod("getInstalled")
					.invoke(null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}

	}

	public Task queryData(Activity activity, final String objectName, final String methodName, final String key, String urlString)
	{
		return queryData(activity, objectName, methodName, key, urlString, null, false);
	}

	public Task queryData(Activity activity, final String objectName, final String methodName, final String key, String urlString, boolean ignoreCache)
	{
		return queryData(activity, objectName, methodName, key, urlString, null, ignoreCache);
	}

	/**
	 * AsyncTask.execute must run on the UI thread, so the returned task may still be pending. On
	 * completion only key is sent to objectName.methodName, so the receiver must poll the task to
	 * get the data.
	 */
	public Task queryData(Activity activity, final String objectName, final String methodName, final String key, String urlString, final Map<String,String> headers, boolean ignoreCache)
	{
		final Task task = createTask(urlString, headers, ignoreCache
				, new OnComplete() {
					@Override
					public void onComplete(Result result) {
						UnityPlayer.UnitySendMessage(objectName, methodName, key);
					}
				}
		);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				task.execute();
			}
		});
		return task;
	}

	private Task createTask(final String urlString, final Map<String,String> headers, final boolean ignoreCache, final OnComplete callback) {

		return new Task() {

			@Override
			protected void onPreExecute() {
			}
			@Override
			protected Result doInBackground(Void... params)
			{
				byte[] cachedData = null;
				try
				{
					URL url = new URL(urlString);	

					HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
					urlConnection.setUseCaches(true);

					if(headers != null)
					{
						for(Map.Entry<String,String> header : headers.entrySet())
						{
							urlConnection.addRequestProperty(header.getKey(), header.getValue());
						}
					}
					// Default support to force disk cache within a 30 days delta time
					urlConnection.setRequestProperty(CACHE_CONTROL, "max-stale=" + (30 * 24 * 60 * 60));

					// Stays true on a cache hit and is cleared only when the body comes from the
					// network.
					boolean cached = true;
					if(!ignoreCache)
					{
						try
						{
							// The request properties, including the max-stale value set above, go
							// into the cache lookup. A malformed URI simply skips the cache.
							cachedData = getCachedData(url.toURI(), "GET", urlConnection.getRequestProperties());
						} catch (URISyntaxException e)
						{
							e.printStackTrace();
						}
					}

					if(cachedData == null)
					{
						// No cached data is found.
						if(ignoreCache)
						{
							// With ignoreCache set, cachedData is always null here, and no-cache
							// replaces the max-stale header so the server must revalidate.
							urlConnection.setRequestProperty(CACHE_CONTROL, "no-cache");
						}
						cachedData = readResponseBody(urlConnection);
						cached = false;
					} 

					// if cached data is found, then the http status code is 200.
					return new Result(cachedData, cached);

				}
				catch(HttpException he)
				{
					he.printStackTrace();
					// HttpException is caught before Exception so its real status code and message
					// survive. Any other failure becomes a 502 Result.
					return new Result(he);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return new Result(e);
				}

			}

			@Override
			protected void onPostExecute(Result result) {
				// Storing mResult is what turns isBusy false and lets the getters report data. It
				// happens on the UI thread, before the callback runs.
				mResult = result;
				callback.onComplete(result);
			}

			@Override
			protected void onCancelled(Result result) {
				// A cancelled task leaves data null and code 0, so hasData is false and
				// getStatusCode returns 0.
				mResult = new Result("Cancelled");
				callback.onComplete(mResult);
			}
		};
	}	

	/**
	 * Returns the cached body, or null when no cache is installed, no entry matches, or reflection
	 * fails.
	 */
	private byte[] getCachedData(URI uri, String method, Map<String, List<String>> headers) throws IOException
	{
		Object cache = getInstalledCache();
		if (cache != null)
		{
			try
			{
				Object cacheResponse = Class.forName(HTTP_CACHE_NAME)
						.getMethod("get", URI.class, String.class, Map.class)
						.invoke(cache, uri, method, headers);
				if (cacheResponse != null)
				{
					InputStream stream = (InputStream) Class.forName(CACHE_RESPONSE_NAME)
							.getMethod("getBody")
							.invoke(cacheResponse);

					return streamToByteArray(stream);
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}



	/**
	 * On an IOException, a nonzero response code is rethrown as an HttpException carrying that
	 * code and message, and otherwise the original exception propagates. The connection is
	 * disconnected in every case.
	 */
	private static byte[] readResponseBody(HttpURLConnection urlConnection) throws IOException
	{
		try
	    {
			return streamToByteArray(urlConnection.getInputStream());
	    }
	    catch(IOException io)
	    {
            int code = urlConnection.getResponseCode();    
            String message = urlConnection.getResponseMessage();

            if(code != 0)
            	throw new HttpException(io, code, message);
            else
            	throw io;
	    }
	    finally
	    {
	        // Also closes the error stream of a failed request.
	        urlConnection.disconnect();
	    }
	}

	private static byte[] streamToByteArray(InputStream stream) throws IOException
	{
	    // A null stream yields null, which the caller treats as no data.
	    if(stream == null) return null;

		try 
		{
            byte[] buffer = new byte[4096];
            ByteArrayOutputStream output = new ByteArrayOutputStream();

	        int read;
	        while ((read = stream.read(buffer)) != -1)
	            output.write(buffer, 0, read);

	        return output.toByteArray();
		}
		finally
		{
			try
			{
	        // Errors on close are ignored so they cannot replace the returned bytes or an
	        // exception already in flight.
	        stream.close();
			}
			catch (IOException e) {		
			}
		}
	}
	/**
	 * Polling view over mResult. Until the task completes, every getter returns its empty default:
	 * null data, not cached, code 0 and an empty message.
	 */
	public static abstract class Task extends AsyncTask<Void, Void, Result>
	{
		protected Result mResult;

		public boolean isBusy()
		{
			// Stays true until onPostExecute or onCancelled stores a result.
			return mResult == null;
		}

		public byte[] getData()
		{
			return (mResult != null) ? mResult.data : null;
		}

		public boolean hasData()
		{
			return getData() != null;
		}

		public boolean isCached()
		{
			return (mResult != null) ? mResult.cached : false;
		}

		public int getStatusCode()
		{
			return (mResult != null) ? mResult.code : 0;
		}

		public String getMessage()
		{
			return (mResult != null) ? mResult.message : "";
		}
	}

	/**
	 * The success constructor sets data and code 200. The failure constructors set error and a
	 * status code, and cancellation sets only message.
	 */
	private static class Result
	{
		public byte[] data;
		public boolean cached;
		public int code;
		public String message;
		public Exception error;

		/**
		 * Any failure that is not an HTTP error maps to 502; for example, an exception with
		 * message "timeout" gives "Bad gateway - timeout".
		 */
		public Result(Exception e)
		{
			error = e;
			code = HttpURLConnection.HTTP_BAD_GATEWAY;
			message = "Bad gateway - " + e.getMessage();
		}

		public Result(HttpException e)
		{
			error = e;
			code = e.code;
			message = e.message;
		}

		public Result(byte[] data, boolean cached)
		{
			this.data = data;
			this.cached = cached;
			this.code = HttpURLConnection.HTTP_OK;
			this.message = "OK";
		}

		public Result(String message){
			this.message = message;
		}
	}

	/**
	 * Called on the UI thread from onPostExecute or onCancelled.
	 */
	public static abstract class OnComplete
	{
		public abstract void onComplete(Result result);
	}

	/**
	 * Extends IOException so readResponseBody can throw it under its IOException signature. It
	 * carries the server's status code and response message.
	 */
	public static class HttpException extends IOException
	{
		private static final long serialVersionUID = 1L;
		public int code;
		public String message;

		HttpException(IOException e, int code, String message) 
		{
			super(e);
			this.code = code;
			this.message = message;
		}
	}
}
