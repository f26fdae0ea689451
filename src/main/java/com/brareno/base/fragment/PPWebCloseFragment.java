package com.brareno.base.fragment;

import android.app.Activity;
import android.webkit.WebView;

import com.brareno.network.util.PPUriUtil;

/**
 * A web screen that is done when the user leaves it: its close button, the back key on its first
 * page and a page's "close=true" link all finish it with RESULT_OK.
 */
public class PPWebCloseFragment extends PPWebFragment {

    @Override
    public boolean isCloseButtonVisible() {
        return true;
    }

    @Override
    public boolean isBackPressed() {
        if (webView == null || !webView.canGoBack()) {
            setResult(Activity.RESULT_OK);
        }
        return true;
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        if ("true".equalsIgnoreCase(PPUriUtil.parseUrlParams(url).get("close"))) {
            setResult(Activity.RESULT_OK);
            finish();
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }
}
