/*
 * Tests PPWebFragment and its PPFragment base inside a PPActivity started the way the SDK starts
 * screens: the fragment class name goes in the CONTENT extra and its arguments in the BUNDLE
 * extra. One test checks that a layout failing to inflate throws out of setup when a WebView
 * package is reported present. The other loads a page from the local platform server, then calls
 * the fragment's WebViewClient directly for load errors, SSL errors and link handling. request
 * builds the minimal main-frame GET those client callbacks receive.
 */
package com.brareno.base.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.view.InflateException;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brareno.PPActivity;
import com.brareno.R;
import com.brareno.base.model.PPArguBundle;
import com.brareno.network.util.PPUriUtil;
import com.brareno.network.PPNetwork;
import com.brareno.network.model.PPApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PPWebFragmentTest {
    /**
     * Fakes a main-frame GET with a user gesture for the given url. Only getUrl varies, while the
     * other answers stay fixed so every link test goes through the same path.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** A screen whose content is not a layout. */
    public static class BrokenScreen extends PPFragment {
        @Override
        protected int getContentLayout() {
            return R.drawable.pp_notification_icon;
        }
    }

    @Test
    public void aLayoutThatFailsToInflateIsNotHiddenWhileAWebViewIsInstalled() {
        // Reports an installed WebView package, so setup cannot treat the failure as a missing
        // WebView; the exception must propagate out of setup.
        ShadowWebView.setCurrentWebViewPackage(new PackageInfo());
        Intent intent = new Intent().setClassName("com.tortara.games.newmatgo", PPActivity.class.getName())
                .putExtra(PPActivity.CONTENT, BrokenScreen.class.getName());
        assertThrows(InflateException.class, () -> Robolectric.buildActivity(PPActivity.class, intent).setup());
    }

    @Test
    public void loadsServerPageAndHandlesErrorsAndLinks() {
        PlatformServer.start();
        // Points the DEV server at the local platform server, so makeApiUrl builds the page
        // address on it.
        PPApiServer.DEV.setAddress(PlatformServer.address());
        PPNetwork.setApiServer(PPApiServer.DEV);
        String address = PPUriUtil.makeApiUrl("/page/notice");
        Intent intent = new Intent().setClassName("com.tortara.games.newmatgo", PPActivity.class.getName())
                .putExtra(PPActivity.CONTENT, PPWebFragment.class.getName())
                .putExtra(PPActivity.BUNDLE, new PPArguBundle().putString("address", address).getBundle());
        PPActivity activity = Robolectric.buildActivity(PPActivity.class, intent).setup().get();
        // Lets the fragment's posted load run before the WebView is read.
        shadowOf(Looper.getMainLooper()).idle();

        WebView webView = activity.findViewById(R.id.pp_webView);
        assertEquals(PlatformServer.start() + "/page/notice", shadowOf(webView).getLastLoadedUrl());
        // The page is loaded with extra headers, and the language header is among them.
        assertTrue(shadowOf(webView).getLastAdditionalHttpHeaders().containsKey("Accept-Language"));
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A load error shows the fail view; retry hides it and reloads.
        client.onReceivedError(webView, request(address), new android.webkit.WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "refused"; }
        });
        View fail = activity.findViewById(R.id.pp_ll_fail);
        assertEquals(View.VISIBLE, fail.getVisibility());
        activity.findViewById(R.id.pp_btn_retry).performClick();
        assertEquals(View.GONE, fail.getVisibility());
        // Retry hides the fail layout and calls reload exactly once.
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // SSL error: the dialog names the problem; "continue" lets the page go on.
        boolean[] proceeded = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() { proceeded[0] = true; }
        };
        // An untrusted-certificate error. The dialog's message starts with the string resource for
        // that error type.
        client.onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED, new android.net.http.SslCertificate("self", "self", (java.util.Date) null, null), address));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(activity.getString(R.string.pp_ssl_error_untrusted_message)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work may be posted, so the looper runs before proceed is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(proceeded[0]);
        // Another host's certificate error asks again; closing the dialog with back stops that page.
        boolean[] later = {false, false};
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void proceed() { later[0] = true; }
            @Override
            public void cancel() { later[1] = true; }
        }, new SslError(SslError.SSL_EXPIRED, new android.net.http.SslCertificate("other", "other", (java.util.Date) null, null), "https://other.example/"));
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // A different dialog appears, and its message matches the expired-certificate resource, so
        // the text follows the error type.
        assertTrue(again != dialog && shadowOf(again).getMessage().toString().startsWith(activity.getString(R.string.pp_ssl_error_expired_message)));
        assertFalse(later[0]);
        // Cancelling the dialog, as back does, must call the handler's cancel and never proceed.
        again.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(later[0]);
        assertTrue(later[1]);

        // Outside links go to other apps; the server's own pages stay here.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("market://details?id=com.example.game")));
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.example.game", market.getDataString());
        // A mailto link is sent out as ACTION_SENDTO.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:help@example.com")));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        // On a device without a mail, SMS or store app such links do nothing.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:help@example.com")));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("sms:0100000000")));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("market://details?id=com.example.game")));
        assertFalse(activity.isFinishing());
        // Restored so later starts resolve again.
        shadowOf(activity.getApplication()).checkActivities(false);
        // A popup=y query on the server's own address opens that URL in another activity instead
        // of the WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(address + "?popup=y")));
        assertEquals(address + "?popup=y", shadowOf(activity).getNextStartedActivity().getDataString());
        // Other pages on the server's address return false, so the WebView loads them in place.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(address + "?page=2")));
        assertFalse(activity.isFinishing());
        // A close=true query finishes the hosting activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(address + "?close=true")));
        assertTrue(activity.isFinishing());
    }
}
