/*
 * Sends URLs to other apps through an ACTION_VIEW intent, or to PPActivity hosting PPWebFragment.
 * When no system WebView is present, it guides the user to it in the market. Both launches add
 * FLAG_ACTIVITY_NEW_TASK, which lets a non-activity context start them.
 */
package com.brareno.base.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.brareno.PPActivity;
import com.brareno.R;
import com.brareno.base.config.PPScreenConfig;
import com.brareno.base.fragment.PPWebFragment;
import com.brareno.base.model.PPArguBundle;

/**
 * Opens web pages: in another app, or in the SDK's web screen.
 */
public class PPWebUtil {
    private static final String WEBVIEW_PACKAGE = "com.google.android.webview";

    private PPWebUtil() {}

    public static boolean checkWebViewInstalled() {
        // getCurrentWebViewPackage returns null when no WebView provider is set; it is a static
        // WebView method from API 26.
        return WebView.getCurrentWebViewPackage() != null;
    }

    /**
     * Asks the user to install the system WebView from the market, then runs onClose.
     */
    public static void openWebViewInstallPopup(Context context, Runnable onClose) {
        PPDialogUtil.makeConfirmDialog(context, context.getString(R.string.pp_webview_error), (dialog, which) -> {
            // The market URL names the WebView package; if no app handles it, openUrlView shows
            // the URL in a dialog instead.
            openUrlView(context, "market://details?id=" + WEBVIEW_PACKAGE);
            onClose.run();
        });
    }

    public static void openUrlView(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            PPDialogUtil.makeConfirmDialog(context, url);
        }
    }

    public static void openUrlInnerView(Context context, String url) {
        // The orientation defaults to PPScreenConfig's.
        openUrlInnerView(context, url, PPScreenConfig.getOrientation());
    }

    public static void openUrlInnerView(Context context, String url, int orientation) {
        Intent intent = new Intent(context, PPActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(PPActivity.CONTENT, PPWebFragment.class.getName());
        // Passes the page as address and isCloseButton true in the fragment arguments, and the
        // orientation as a separate intent extra.
        intent.putExtra(PPActivity.BUNDLE, new PPArguBundle().putString("address", url).putBoolean("isCloseButton", true).getBundle());
        intent.putExtra("orientation", orientation);
        context.startActivity(intent);
    }
}
