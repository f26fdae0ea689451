/*
 * Shows a queue of banners one at a time, each either as an HTML page in the inherited web view or
 * as an image, and closes the screen with RESULT_OK once the queue is empty. The list arrives as
 * JSON under the "banners" argument key, which onCreate parses. onViewCreated then calls
 * showBanner, which always displays index 0 of the list. Back presses and the image-failure dialog
 * go through isBackPressed, which may record a hide period, drops the head and calls showBanner
 * again. Links are sent to an inner or outer viewer according to the banner's flag.
 */
package com.brareno.banner.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;
import com.brareno.R;
import com.brareno.banner.PPBanner;
import com.brareno.banner.api.model.Banner;
import com.brareno.banner.internal.PPBannerImpl;
import com.brareno.base.fragment.PPWebCloseFragment;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.base.util.PPDateUtil;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.base.util.PPImageUtil;
import com.brareno.base.util.PPWebUtil;
import com.brareno.network.api.model.YN;

import java.util.ArrayList;

public class PPBannerFragment extends PPWebCloseFragment {
    private static final PPLogger logger = PPLoggerFactory.getLogger(PPBannerFragment.class);

    private ImageView imageView;
    private CheckBox cbTodayHide;

    /**
     * Banners still to show; index 0 is the one on screen. Null when the arguments carried no
     * "banners" key.
     */
    private ArrayList<Banner> bannerList;
    /**
     * Banner currently shown, taken from the head of bannerList; read by the back, click and link
     * handlers.
     */
    private Banner banner;

    @Override
    public int getContentLayout() {
        return R.layout.pp_frag_banner;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written into the arguments, not outState, so after recreation onCreate parses the list
        // as trimmed by earlier back presses and dismissed banners are not shown again.
        requireArguments().putString("banners", PPGsonManager.getInstance().toJson(bannerList));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the key the list stays null and the screen closes with RESULT_OK straight away.
        if(requireArguments().containsKey("banners")) {
            logger.d("banners : %s", requireArguments().getString("banners"));

            bannerList = PPGsonManager.getInstance().fromJson(requireArguments().getString("banners"),
                    new TypeToken<ArrayList<Banner>>(){}.getType());
        } else {
            onSuccess();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imageView = view.findViewById(R.id.pp_image);
        cbTodayHide = view.findViewById(R.id.pp_cb_today_hide);

        // showBanner clears this listener and, for image banners, puts its own link handler in its
        // place.
        imageView.setOnClickListener(this);

        // Also runs on a restored instance, which shows the head of the restored list again.
        showBanner();
    }

    private void showBanner() {
        banner = getBanner();
        if(banner == null) {
            onSuccess();
            return;
        }

        // Both views are reset before the next banner so that a previous page, its history and
        // address, or a previous image and click handler do not carry over. The null address also
        // matters to the check in shouldOverrideUrlLoading.
        webView.setVisibility(View.GONE);
        webView.clearHistory();
        address = null;
        webView.loadUrl("");

        imageView.setVisibility(View.GONE);
        imageView.setImageDrawable(null);
        imageView.setOnClickListener(null);

        // A hide period of 0 hides the checkbox, and INVISIBLE keeps its layout space. A period of
        // 1 uses the today text; any other value, such as 3, is formatted into the n-days text.
        if(banner.getHideDays() == 0) {
            cbTodayHide.setVisibility(View.INVISIBLE);
        } else {
            cbTodayHide.setVisibility(View.VISIBLE);
            cbTodayHide.setChecked(false);

            long hideDays = banner.getHideDays();
            if(hideDays == 1) {
                cbTodayHide.setText(getString(R.string.pp_banner_hide_today));
            } else {
                cbTodayHide.setText(getString(R.string.pp_banner_hide_n_day, hideDays));
            }
        }

        // Every code other than "IMG" is treated as an HTML banner and loaded from its URL.
        if(!banner.getAppBannerCd().equals("IMG")) {
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(banner.getHtmlUrl());
        } else {
            progressBar.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);
            PPImageUtil.displayImageBanner(banner.getImgUrl(), imageView, new PPImageUtil.ImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, Exception error) {
                    // Confirming the dialog acts like a back press, so this banner is dropped and
                    // the next one is shown.
                    PPDialogUtil.makeConfirmDialog(context, getString(R.string.pp_banner_error_image), (dialog, which) -> isBackPressed());
                }
            });

            imageView.setOnClickListener(view -> {
                String url = banner.getLinkUrl();
                if(!TextUtils.isEmpty(url)) {
                    // The link goes through the same handler as web links, so the banner's
                    // inner-view flag decides where it opens.
                    shouldOverrideUrlLoading(webView, url);
                }
            });
        }
    }

    @Override
    public boolean isBackPressed() {
        if(banner != null) {
            // The banner id is stored with the date from PPDateUtil.getNextNDay only when the
            // banner allows hiding and the box is ticked.
            if(banner.getHideDays() != 0 && cbTodayHide.isChecked()) {
                long nextDay = PPDateUtil.getNextNDay(banner.getHideDays());
                ((PPBannerImpl) PPBanner.Factory.getInstance()).addBannerTodayHide(banner.getAppBannerId(), nextDay);
            }

            // banner came from index 0, so this drops the head. showBanner then shows the next
            // banner, or finishes once the list is empty.
            bannerList.remove(banner);
        }

        showBanner();
        return false;
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The base class handles the URL first; only URLs it declines reach the banner rules
        // below.
        if(super.shouldOverrideUrlLoading(view, url)) {
            return true;
        }

        if(this.address != null) {
            // The current address itself (in its https form) keeps loading in this web view
            if(url.equals(this.address.replaceFirst("http://", "https://"))) {
                return false;
            }
        }

        // Any other URL is handed off with true returned: to the inner viewer when the flag is Y,
        // and to openUrlView otherwise.
        if(banner.getInnerWebViewYn() == YN.Y) {
            PPWebUtil.openUrlInnerView(context, url);
            return true;
        }

        PPWebUtil.openUrlView(context, url);
        return true;
    }


    private void onSuccess() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    private Banner getBanner() {
        // A null list and an empty list both give null, which showBanner turns into finishing with
        // RESULT_OK.
        if(bannerList != null && !bannerList.isEmpty()) {
            return bannerList.get(0);
        }

        return null;
    }
}
