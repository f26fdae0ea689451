/*
 * Hosts a WebView that loads a stored address, routes navigation, page and error callbacks through
 * overridable hooks, and changes the host window's flags for the fragment's lifetime. onCreate
 * records the window flags (and, below Android R, the system UI visibility) before changing them,
 * and onDetach writes them back. onViewCreated configures the view, installs the chrome and page
 * clients, then either restores saved WebView state or calls onLoad. Certificate errors are queued
 * behind one confirmation dialog whose answer settles every queued handler. The loaded address is
 * tracked through visited-history updates, so the saved state reflects the latest page.
 */
package com.brareno.base.fragment;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.brareno.PPActivity;
import com.brareno.R;
import com.brareno.app.util.PPAppUtil;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.logger.PPLoggerImpl;
import com.brareno.base.util.PPDateUtil;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.base.util.PPWebUtil;
import com.brareno.device.util.PPDeviceUtil;
import com.brareno.network.util.PPUriUtil;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * WebView fragment
 */
public class PPWebFragment extends PPFragment {
    /**
     * Shared by all instances; subclasses log through the same logger.
     */
    protected static final PPLogger logger = PPLoggerFactory.getLogger(PPWebFragment.class);

    /**
     * Read from the arguments bundle in onCreate and overwritten on every visited-history update,
     * so it holds the latest URL rather than the first one.
     */
    protected String address;
    protected WebView webView;
    /**
     * When non-null, onLoad sends this body as a POST to address instead of a GET with custom
     * headers.
     */
    protected byte[] postData = null;
    protected ProgressBar progressBar;
    private View llFail;
    /**
     * When true, setGoBack unwinds the whole history instead of one step.
     */
    protected boolean redirectHome;
    /**
     * Set only by the certificate dialog; true means a refusal was given and later errors are
     * cancelled without asking.
     */
    private boolean sslErrorHandled = false;
    private boolean useHttp = false;
    /**
     * Handlers of certificate errors that arrive while the dialog is open; all are resolved
     * together and the list is emptied when the user answers.
     */
    private final List<SslErrorHandler> sslErrorHandlerList = new ArrayList<>();
    private int savedFlags;
    private int savedSystemUiVisibility;

    @Override
    protected int getMainLayout() {
        return R.layout.pp_fragment_noscroll;
    }

    @Override
    protected int getContentLayout() {
        return R.layout.pp_frag_web;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the current address back into the arguments so a recreated fragment's onCreate
        // picks up the latest page, not the one it was opened with.
        requireArguments().putString("address", address);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this key address stays null and onLoad loads nothing.
        if (requireArguments().containsKey("address")) {
            address = requireArguments().getString("address");
            logger.d("address : %s", address);
        }

        // Save current flags using window attributes
        savedFlags = requireActivity().getWindow().getAttributes().flags;

        // Apply new flags
        Window window = requireActivity().getWindow();
        // Clears the no-limits layout flag so content stays inside the system bars while the
        // fragment is shown; onDetach puts the saved flags back.
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // Below Android R the legacy system UI flags are used to hide the navigation bar; newer
        // versions skip this block entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Apply immersive mode with hidden navigation bar
            View decorView = window.getDecorView();
            // Kept so onDetach can restore exactly the visibility that was in place before the
            // navigation bar was hidden.
            savedSystemUiVisibility = decorView.getSystemUiVisibility();
            int uiOptions = savedSystemUiVisibility
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
            // Sticky immersive mode can still reveal the bar; whenever the hide flag drops out,
            // the same options are applied again.
            decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    // Navigation bar is visible, re-hide it
                    decorView.setSystemUiVisibility(uiOptions);
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView = view.findViewById(R.id.pp_webView);
        // A layout without the WebView leaves the fragment inert: no clients are set and nothing
        // is loaded.
        if (webView == null) {
            return;
        }

        llFail = view.findViewById(R.id.pp_ll_fail);
        progressBar = view.findViewById(R.id.pp_progress);
        // Retry hides the failure panel and reloads; onPageStarted would hide it too, but this
        // gives immediate feedback.
        view.findViewById(R.id.pp_btn_retry).setOnClickListener(v -> {
            llFail.setVisibility(View.GONE);
            webView.reload();
        });

        setWebView(webView);
        setupKeyboardHandling(view);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Returning true tells the WebView the alert is handled here, so the JsResult must
                // be confirmed or cancelled or the page's script stays blocked.
                PPDialogUtil.makeConfirmDialog(context, message, (dialog, which) -> {
                    if (dialog != null) {
                        dialog.dismiss();
                        result.confirm();
                    }
                }).setOnCancelListener(dialog -> result.cancel());
                return true;
            }

            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                // A script closing its window closes this fragment as well.
                finish();
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The base hook returns false, so no child window is created unless a subclass
                // overrides it.
                return PPWebFragment.this.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The view tag is an error flag: false at page start, set true by onReceivedError,
                // and checked in onPageFinished to decide whether the failure panel stays visible.
                view.setTag(false);
                super.onPageStarted(view, url, favicon);
                logger.d("onPageStarted : %s", url);
                llFail.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                // Lets the host activity refresh its back-navigation state, since the WebView's
                // history just changed.
                if (context instanceof PPActivity) {
                    ((PPActivity) context).onBackStackChanged();
                }
                PPWebFragment.this.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                view.setTag(false);
                logger.d("shouldOverrideUrlLoading : %s", request.getUrl().toString());
                // Returning true stops the WebView from loading the URL; false lets it load
                // normally.
                return PPWebFragment.this.shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // For example, a load that fails sets the tag to true, so on finish the failure
                // panel stays shown while the progress bar is still hidden.
                if (view.getTag() == null || !(boolean) view.getTag()) {
                    llFail.setVisibility(View.GONE);
                }
                progressBar.setVisibility(View.GONE);
                if (context instanceof PPActivity) {
                    ((PPActivity) context).onBackStackChanged();
                }
                PPWebFragment.this.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Flattens the request-based error into code, text and URL so subclasses override
                // one simple signature.
                PPWebFragment.this.onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                logger.w("onReceivedSslError : %s", error.toString());
                // Once a refusal has been recorded, later errors are settled at once without a
                // dialog.
                if (sslErrorHandled) {
                    if (useHttp) {
                        handler.proceed();
                    } else {
                        handler.cancel();
                    }
                } else {
                    // Only the first error opens a dialog; its WebView is cleared so cached
                    // content and earlier certificate decisions do not linger.
                    if (sslErrorHandlerList.isEmpty()) {
                        sslErrorHandlerList.add(handler);
                        clearWebView(view);
                        showSSLErrorPopup(error, (dialog, which) -> {
                            useHttp = (which == DialogInterface.BUTTON_POSITIVE);
                            // Only a refusal holds for later errors; after "continue" the next
                            // certificate error asks again.
                            sslErrorHandled = !useHttp;
                            for (SslErrorHandler h : sslErrorHandlerList) {
                                if (useHttp) {
                                    h.proceed();
                                } else {
                                    h.cancel();
                                }
                            }
                            sslErrorHandlerList.clear();
                        });
                    } else {
                        // Errors arriving while the dialog is open wait in the list and receive
                        // the same answer as the first.
                        sslErrorHandlerList.add(handler);
                    }
                }
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                logger.d("doUpdateVisitedHistory url: %s, isReload: %b", url, isReload);
                // Tracking the URL here, rather than in onPageStarted, also catches history
                // changes that do not start a new page load.
                address = url;
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                // Form resubmission is always resent, with no prompt to the user.
                resend.sendToTarget();
            }
        });

        // Restoring state keeps the back history and the current page after recreation; only a
        // fresh fragment triggers a new load.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            onLoad();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarding resume and pause keeps the WebView's own processing in step with the
        // fragment.
        if(webView != null) {
            webView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Window window = requireActivity().getWindow();
        // Passing the saved flags as both value and mask turns every originally set bit back on,
        // including the cleared no-limits flag, while bits outside that set are left as they are.
        window.setFlags(savedFlags, savedFlags);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // The listener goes first so restoring the old visibility does not trigger the re-hide
            // logic.
            window.getDecorView().setOnSystemUiVisibilityChangeListener(null);
            window.getDecorView().setSystemUiVisibility(savedSystemUiVisibility);
        }
    }

    @Override
    public void onDestroy() {
        if (this.webView != null) {
            // Destroyed before super so the WebView is released while the fragment is still valid.
            this.webView.destroy();
        }
        super.onDestroy();
    }

    public void onLoad() {
        // A null address leaves the page blank; postUrl sends the body without the custom headers
        // from makeHeaders.
        if (address != null) {
            if (postData != null) {
                webView.postUrl(address, postData);
            } else {
                webView.loadUrl(address, makeHeaders());
            }
        }
    }

    /**
     * Handles new window request
     */
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // Subclasses override this to open a child window; false reports that none was created.
        return false;
    }

    /**
     * Used when an intent: link cannot be opened; it tries the link's fallback URL first, then the
     * store page of the intent's package.
     */
    private boolean intentURIFallback(WebView view, Intent intent) {
        // Null when parsing the link failed, so there is nothing to fall back on and the caller
        // continues with its other checks.
        if (intent == null) {
            return false;
        }
        String uri = intent.getStringExtra("browser_fallback_url");
        if (uri != null) {
            view.loadUrl(uri);
            return true;
        }
        String packageName = intent.getPackage();
        if (packageName != null) {
            try {
                // A missing store app is ignored, but the method still reports the link as
                // handled.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException e) {
                // no market is there
            }
            return true;
        }
        return false;
    }

    protected boolean shouldOverrideUrlLoading(WebView view, String urlString) {
        // Lowercased only for scheme checks; the run: check and parameter parsing below use the
        // original string, so "RUN:" is not matched there.
        String protocol = urlString.toLowerCase(Locale.getDefault());
        // Handle intent:// protocol first
        if (protocol.startsWith("intent:")) {
            Intent intent = null;
            try {
                // BROWSABLE plus a null component and selector restrict the launch to activities
                // that accept links from a browser, whatever target the link names.
                intent = Intent.parseUri(urlString, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                startActivity(intent);
                return true;
            } catch (ActivityNotFoundException | URISyntaxException e) {
                // If neither a fallback URL nor a package is available, control falls through to
                // the checks below.
                if (intentURIFallback(view, intent)) {
                    return true;
                }
            }
        }

        // Handle other special protocols; without an app for them the link does nothing
        try {
            if (protocol.startsWith("market:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                startActivity(intent);
                return true;
            }

            if (protocol.startsWith("sms:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(urlString));
                startActivity(intent);
                return true;
            }
            if (protocol.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(urlString));
                startActivity(intent);
                return true;
            }
        } catch (ActivityNotFoundException e) {
            return true;
        }

        // Parsed once and shared by the run:, close and popup checks.
        Map<String, String> params = PPUriUtil.parseUrlParams(urlString);

        // Handle run: protocol
        if (urlString.startsWith("run:")) {
            int q = urlString.indexOf("?");
            String packageName = urlString.substring(6, q == -1 ? urlString.length() : q);
            PPAppUtil.runOtherApp(context, packageName, params);
            return true;
        }

        // Handle close parameter
        if ("true".equalsIgnoreCase(params.get("close"))) {
            finish();
            return true;
        }

        // Handle popup parameter
        if ("y".equalsIgnoreCase(params.get("popup"))) {
            PPWebUtil.openUrlView(context, urlString);
            return true;
        }

        return false;
    }

    /**
     * Empty hooks; the private client calls them after its own progress and failure-panel
     * handling.
     */
    protected void onPageFinished(WebView view, String url) {}
    protected void onPageStarted(WebView view, String url, Bitmap favicon) {}

    protected void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Marks the view as failed so the following onPageFinished leaves the failure panel
        // visible.
        view.setTag(true);
        logger.w("errorCode:%d,  description:%s, failingUrl:%s", errorCode, description, failingUrl);
        llFail.setVisibility(View.VISIBLE);
    }

    /**
     * Configures WebView settings
     */
    private void setWebView(final WebView webView) {
        // Applied once per view before the clients are set, so later subclass changes to these
        // settings win.
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setBackgroundColor(Color.rgb(255, 255, 255));
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setBuiltInZoomControls(false);
        // Form-data saving is only switched off below Android O; newer versions do not use this
        // setting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            webSetting.setSaveFormData(false);
        }
        webSetting.setSupportZoom(false);
        webSetting.setLoadsImagesAutomatically(true);
        // Every load bypasses the cache, and mixed content on an HTTPS page is always blocked.
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Enable debugging when DEBUG level is loggable
        if (PPLoggerImpl.isLoggableLevel(Log.DEBUG)) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * A fresh map is built on each call, so the date headers carry the moment of the load; only
     * the GET in onLoad sends them.
     */
    private Map<String, String> makeHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "*/*");
        headers.put("Accept-Charset", "utf-8");
        headers.put("Accept-Encoding", "gzip");
        headers.put("Accept-Language", PPDeviceUtil.getAcceptLanguage());
        headers.put("Date", PPDateUtil.generateRfc7231GmtDate());
        headers.put("Device-Date", PPDateUtil.generateRfc7231Date());
        headers.put("locale", PPDeviceUtil.getAppLocale().toString());
        return headers;
    }

    /**
     * Called before the certificate dialog appears; clearing SSL preferences drops earlier proceed
     * or cancel choices the WebView has stored.
     */
    private void clearWebView(WebView view) {
        view.clearCache(true);
        view.clearHistory();
        view.clearSslPreferences();
        view.clearDisappearingChildren();
        view.clearFocus();
        view.clearFormData();
        view.clearMatches();
    }

    private void showSSLErrorPopup(SslError error, DialogInterface.OnClickListener listener) {
        // The default message covers SSL_INVALID and any primary error code not listed below.
        String errorDesc = getString(R.string.pp_ssl_error_default_message);
        switch  (error.getPrimaryError()) {
            case SslError.SSL_IDMISMATCH:
                errorDesc = getString(R.string.pp_ssl_error_id_miss_match_message);
                break;
            case SslError.SSL_UNTRUSTED:
                errorDesc = getString(R.string.pp_ssl_error_untrusted_message);
                break;
            case SslError.SSL_DATE_INVALID:
                errorDesc = getString(R.string.pp_ssl_error_not_date_message);
                break;
            case SslError.SSL_INVALID:
                errorDesc = getString(R.string.pp_ssl_error_default_message);
                break;
            case SslError.SSL_NOTYETVALID:
                errorDesc = getString(R.string.pp_ssl_error_not_yet_valid_message);
                break;
            case SslError.SSL_EXPIRED:
                errorDesc = getString(R.string.pp_ssl_error_expired_message);
                break;
        }

        // The question about continuing is appended to whichever error text was chosen.
        errorDesc += getString(R.string.pp_ssl_error_continue_message);

        // Dismissing the dialog without a button is reported to the listener as BUTTON_NEGATIVE,
        // so the queued handlers are cancelled rather than left waiting.
        PPDialogUtil.makeConfirmWithCancelDialog(context,
                R.string.pp_ssl_error_title,
                errorDesc,
                R.string.pp_btn_continue,
                listener).setOnCancelListener(dialog -> listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE));
    }

    /**
     * Check if WebView can navigate back
     */
    public boolean canGoBack() {
        // Null-safe, so it returns false when the layout had no WebView.
        return webView != null && webView.canGoBack();
    }

    /**
     * Navigates back; goes back to the first page when redirectHome is set
     */
    public void setGoBack() {
        if (canGoBack()) {
            if (redirectHome) {
                // Steps back repeatedly while history remains, returning toward the first page.
                while (webView.canGoBack()) {
                    webView.goBack();
                }
            } else {
                webView.goBack();
            }
        }
    }

    /**
     * Sets up keyboard handling
     */
    private void setupKeyboardHandling(View rootView) {
        // Android 15+ uses WindowInsets for keyboard handling
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            setupAndroid15KeyboardHandling(rootView);
        }
    }

    /**
     * Sets up keyboard handling for Android 15+
     */
    private void setupAndroid15KeyboardHandling(View rootView) {
        // With fitsSystemWindows off, the keyboard inset is handled only by the bottom margin
        // below.
        webView.setFitsSystemWindows(false);
        
        // Replaces any inset listener already on the root view.
        rootView.setOnApplyWindowInsetsListener(this::handleWindowInsets);    
    }
   
    /**
     * Handles WindowInsets for keyboard adjustments
     */
    private WindowInsets handleWindowInsets(View view, WindowInsets insets) {
        Insets imeInsets = insets.getInsets(WindowInsets.Type.ime());
        // The IME bottom inset equals the keyboard height and is 0 when the keyboard is hidden,
        // which resets the margin.
        int keyboardHeight = imeInsets.bottom;
        adjustWebViewMargin(keyboardHeight);
        // The insets are returned untouched, so the framework keeps applying them to the rest of
        // the view tree.
        return insets;
    }

    /**
     * Adjusts WebView bottom margin based on keyboard height
     */
    private void adjustWebViewMargin(int keyboardHeight) {
        ViewGroup.LayoutParams params = webView.getLayoutParams();

        // If the parent uses layout params without margins, the keyboard height is ignored and the
        // WebView is not resized.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
            marginParams.bottomMargin = keyboardHeight;
            webView.setLayoutParams(marginParams);
        }
    }
}
