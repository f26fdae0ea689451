/*
 * Provides app-wide identity values and a startup check against a server-supplied list of
 * packages. The app id, key and secret are read lazily. A value cached in PPDataCacheManager is
 * returned when present; otherwise the string resource of the same name is read through PPAppUtil
 * and, if non-empty, written back to the cache. App name and version name are memoized in static
 * fields, and the cloud project number is held in memory only and is set from inside the package.
 * checkCrackApp runs on its own and acts when the server's package list arrives.
 */
package com.brareno.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.brareno.R;
import com.brareno.app.request.api.PPAppApi;
import com.brareno.app.util.PPAppUtil;
import com.brareno.base.PPBase;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.util.PPDialogUtil;

import java.util.List;

public class PPApp {
	private static final PPLogger logger = PPLoggerFactory.getLogger(PPApp.class);
	private static final PPBase base = PPBase.Factory.getInstance();

	/**
	 * Asks the server for package names, and for each one that has a launch intent on this device,
	 * shows a warning and ends the process. With an Activity context, the first match shows a
	 * dialog whose button kills the process, and the loop stops. With any other context, every
	 * match shows its own toast and schedules its own kill 5000 ms later on the main looper. A
	 * null list does nothing.
	 */
	public static void checkCrackApp(final Context context) {
		PPAppApi.requestCrackApps(new PPCallback<List<String>>() {
			@Override
			public void onSuccess(List<String> packages) {
				if (packages == null) {
					return;
				}

				PackageManager packageManager = context.getPackageManager();
				for (final String packageName : packages) {
					Intent intent = packageManager.getLaunchIntentForPackage(packageName);
					if (intent != null) {
						if (context instanceof Activity) {
							PPDialogUtil.makeConfirmDialog(context, context.getString(R.string.pp_error_crack_app, packageName), (dialog, which) -> {
								logger.d("SampleApp was killed because of 'crackApp'");
								android.os.Process.killProcess(android.os.Process.myPid());
							});
							break;
						} else {
							Toast.makeText(context, context.getString(R.string.pp_error_crack_app, packageName), Toast.LENGTH_LONG).show();

							final Handler handler = new Handler(Looper.getMainLooper());
							handler.postDelayed(() -> {
								logger.d("SampleApp was killed because of 'crackApp'");
								android.os.Process.killProcess(android.os.Process.myPid());
							}, 5000);
						}
					}
				}
			}
		});
	}

	private static String appName = null;
	private static String appVerName = null;

	private PPApp() { }

	private static final String KEY_STRING_APP_ID = "pp_app_id";
	private static final String KEY_STRING_APP_KEY = "pp_app_key";
	private static final String KEY_STRING_APP_SECRET = "pp_app_secret";

	/**
	 * Zero means "not loaded yet". When the resource is missing or empty, the method returns 0 and
	 * reads the resource again on every call. A non-numeric resource makes Long.parseLong throw
	 * NumberFormatException.
	 */
	public static long getAppId() {
		long appId = PPDataCacheManager.getLong(KEY_STRING_APP_ID, 0);
		if (appId == 0) {// 0이 디폴트 값 = app id를 아직 읽지 않음
			String strId = PPAppUtil.getString(base.getAppContext(), KEY_STRING_APP_ID);
			if (strId != null && !TextUtils.isEmpty(strId)) {
				appId = Long.parseLong(strId);
				setAppId(appId);
			}
		}
		return appId;
	}

	public static void setAppId(long appId) {
		PPDataCacheManager.putLong(KEY_STRING_APP_ID, appId);
	}

	/**
	 * An empty cached key counts as unset too. If the resource is also empty, that null or empty
	 * value is returned without being cached, so the next call reads the resource again.
	 */
	public static String getAppKey() {
		String appKey = PPDataCacheManager.getString(KEY_STRING_APP_KEY, null);
		if (TextUtils.isEmpty(appKey)) {// null이 디폴트 값 = app key를 아직 읽지 않음
			String key = PPAppUtil.getString(base.getAppContext(), KEY_STRING_APP_KEY);
			appKey = key;
			if (key != null && !TextUtils.isEmpty(key)) {
				setAppKey(appKey);
			}
		}
		return appKey;
	}

	public static void setAppKey(String appKey) {
		PPDataCacheManager.putString(KEY_STRING_APP_KEY, appKey);
	}

	public static String getAppSecret() {
		String appSecret = PPDataCacheManager.getString(KEY_STRING_APP_SECRET, null);
		if (TextUtils.isEmpty(appSecret)) {// null이 디폴트 값 = app secret을 아직 읽지 않음
			String secret = PPAppUtil.getString(base.getAppContext(), KEY_STRING_APP_SECRET);
			appSecret = secret;
			if (secret != null && !TextUtils.isEmpty(secret)) {
				setAppSecret(appSecret);
			}
		}
		return appSecret;
	}

	public static void setAppSecret(String appSecret) {
		PPDataCacheManager.putString(KEY_STRING_APP_SECRET, appSecret);
	}

	private static Long cloudProjectNumber;

	public static Long getCloudProjectNumber() {
		return cloudProjectNumber;
	}

	static void setCloudProjectNumber(Long cloudProjectNumber) {
		PPApp.cloudProjectNumber = cloudProjectNumber;
	}

	public static String getAppName() {
		if (appName == null) {
			appName = PPAppUtil.getAppName(base.getAppContext());
		}
		return appName;
	}

	public static String getAppVersionName() {
		if (appVerName == null) {
			appVerName = PPAppUtil.getAppVerName(base.getAppContext());
		}
		return appVerName;
	}
}
