package com.brareno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.android.vending.billing.InAppBillingService;
import com.brareno.auth.PPAuth;
import com.brareno.auth.internal.PPAuthImpl;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.PPBase;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPException;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.network.PPNetwork;
import com.brareno.network.model.PPApiServer;
import com.brareno.payment.google.util.IabHelper;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import platform.PlatformServer;

/** What the SDK's tests share: the server stand-in, a logged-in member, waiting and page links. */
public final class SdkTests {
    private SdkTests() {}

    /**
     * Starts the server stand-in, points the SDK at it and starts the SDK's base; the store's
     * billing service stand-in answers the billing bind intent, as the store app does on a device.
     */
    public static Context start() {
        PlatformServer.start();
        PPApiServer.DEV.setAddress(PlatformServer.address());
        PPNetwork.setApiServer(PPApiServer.DEV);
        Application app = RuntimeEnvironment.getApplication();
        // Each test starts from the new application's empty cache, not the one of an earlier test.
        try {
            java.lang.reflect.Field prefs = PPDataCacheManager.class.getDeclaredField("prefs");
            prefs.setAccessible(true);
            prefs.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        PPDataCacheManager.initialize(app);
        PPBase.Factory.getInstance().initialize(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IabHelper.SERVICE_ACTION).setPackage(IabHelper.STORE_PACKAGE),
                new ComponentName(IabHelper.STORE_PACKAGE, InAppBillingService.class.getName()), new InAppBillingService(app));
        return app;
    }

    /** A callback that adds each result, or the failure, to the list. */
    public static <T> PPCallback<T> record(List<Object> results) {
        return new PPCallback<T>() {
            @Override
            public void onSuccess(T result) {
                results.add(result);
            }

            @Override
            public void onFail(PPException e) {
                results.add(e);
            }
        };
    }

    /** Logs a member in as a login would: a server session and the stored login result. */
    public static LoginResult login(long memberId) {
        String json = "{\"accessToken\":\"" + PlatformServer.session(memberId) + "\",\"newbie\":true,"
                + "\"member\":{\"memberId\":" + memberId + ",\"nickname\":\"맞고왕\",\"email\":\"m" + memberId
                + "@example.com\",\"regPath\":\"PMANG\",\"anonymousYn\":\"N\",\"adultAuthYn\":\"N\"},"
                + "\"personCert\":{\"regYn\":\"Y\",\"ciYn\":\"N\"}}";
        LoginResult result = PPGsonManager.getInstance().fromJson(json, LoginResult.class);
        ((PPAuthImpl) PPAuth.Factory.getInstance()).setLoginResult(result);
        return result;
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** What a browser gets for the URL (POST when form is not null). */
    public static String fetch(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    /** The href of the page's link with that text. */
    public static String link(String html, String text) {
        Matcher m = Pattern.compile("<a href=\"([^\"]*)\">" + Pattern.quote(text) + "</a>").matcher(html);
        if (!m.find()) {
            throw new AssertionError("no link '" + text + "' in " + html);
        }
        return m.group(1);
    }

    /** The page's link, followed in the screen's web view; true when the screen handled it. */
    public static boolean follow(Activity screen, String url) {
        WebView webView = screen.findViewById(R.id.pp_webView);
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }
}
