/*
 * Turns the policy page's custom-scheme link into a result for the caller of PPEula. The link is
 * consumed by returning true, so the web view never tries to load it, and its agreement params are
 * saved through the PPEula singleton. Any other URL is left to the base web fragment.
 */
package com.brareno.eula.fragment;

import android.app.Activity;
import android.webkit.WebView;

import com.brareno.base.fragment.PPWebFragment;
import com.brareno.eula.PPEula;
import com.brareno.network.api.model.YN;
import com.brareno.network.util.PPUriUtil;

import java.util.Map;

/**
 * The publisher policy page. Its agree link (brareno://eula?agree=Y&ad_yn=..&ad_night_yn=..)
 * stores the agreements and finishes with RESULT_OK; leaving the page otherwise cancels.
 */
public class PPEulaFragment extends PPWebFragment {

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("brareno://eula")) {
            Map<String, String> params = PPUriUtil.parseUrlParams(url);
            if (YN.Y.name().equals(params.get("agree"))) {
                PPEula.Factory.getInstance().setAgreeAllPolicy(true);
                // A missing ad_yn or ad_night_yn counts as N.
                PPEula.Factory.getInstance().registerAgreeAdvertise(YN.Y.name().equals(params.get("ad_yn")), YN.Y.name().equals(params.get("ad_night_yn")));
                setResult(Activity.RESULT_OK);
            }
            finish();
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }
}
