/*
 * Stand-in for the ad SDK's Pangle rewarded-interstitial adapter and the Pangle ad network behind it
 * (an outside ad service, not rebuilt here). AdapterClassResolver maps the network "pangle" to this
 * class. The network needs the "app_id" of the instance's server parameters to start; it "loads" an
 * ad for the instance's "placement_id" and shows it as a plain full-screen view naming the network
 * and the placement. The ad plays for PLAY_MILLIS, then grants its reward and can be closed; a tap
 * on it is a click. Its inventory: placements in NO_FILL answer no fill, placements in SILENT never
 * answer.
 */
package com.fendabex.adiscope.adapter.pangle;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendabex.adiscope.AdiscopeDescription;
import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.core.model.RewardedInterstitialUnitInfo.NetworkMeta;
import com.fendabex.adiscope.mediation.rewardedinterstitial.IMediationRewardedInterstitialAdAdapter;
import com.fendabex.adiscope.mediation.rewardedinterstitial.IMediationRewardedInterstitialAdListener;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PangleAdapter implements IMediationRewardedInterstitialAdAdapter {
    public static final long PLAY_MILLIS = 5000;
    public static final Set<String> NO_FILL = ConcurrentHashMap.newKeySet();
    public static final Set<String> SILENT = ConcurrentHashMap.newKeySet();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<String> loaded = new HashSet<>();
    private IMediationRewardedInterstitialAdListener listener;
    private boolean riInitialized;
    private Dialog showing;

    @Override
    public boolean isInitializedAdapter() {
        return listener != null;
    }

    @Override
    public void initializeAdapter(Activity activity, IMediationRewardedInterstitialAdListener listener, Bundle bundle) {
        this.listener = listener;
    }

    @Override
    public String getName() {
        return "pangle";
    }

    @Override
    public String getVersionName() {
        return "3.9.0.0";
    }

    @Override
    public boolean isInitializedRewardedInterstitial() {
        return riInitialized;
    }

    @Override
    public void initializeRewardedInterstitial(NetworkMeta meta) {
        handler.post(() -> {
            riInitialized = !TextUtils.isEmpty(meta.getServerParameters().get("app_id"));
            if (riInitialized) {
                listener.onInitializationSucceeded(this, meta);
            } else {
                listener.onInitializationFailed(this, AdiscopeError.MEDIATION_ERROR, meta);
            }
        });
    }

    @Override
    public void loadRewardedInterstitial(NetworkMeta meta) {
        String placement = meta.getServerParameters().get(getRewardedInterstitialPlacementId());
        handler.post(() -> {
            if (SILENT.contains(placement)) {
                return;
            }
            if (TextUtils.isEmpty(placement) || NO_FILL.contains(placement)) {
                Bundle bundle = new Bundle();
                bundle.putString("desc", TextUtils.isEmpty(placement)
                        ? AdiscopeDescription.NETWORK_LOAD_PLACEMENT_EMPTY : AdiscopeDescription.LOAD_FAILED);
                listener.onFailedToLoad(meta, AdiscopeError.NO_FILL, bundle);
                return;
            }
            loaded.add(placement);
            listener.onLoaded(meta);
        });
    }

    @Override
    public void showRewardedInterstitial(String unitId, Activity activity, NetworkMeta meta) {
        String placement = meta.getServerParameters().get(getRewardedInterstitialPlacementId());
        if (!loaded.remove(placement)) {
            Bundle bundle = new Bundle();
            bundle.putString("desc", AdiscopeDescription.NOT_LOADED_ITEM);
            listener.onAdFailedToShow(unitId, meta, AdiscopeError.SHOW_CALLED_BEFORE_LOAD, bundle);
            return;
        }
        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.rgb(20, 40, 90));
        TextView ad = new TextView(activity);
        ad.setText("Pangle ad\n" + placement);
        ad.setTextColor(Color.WHITE);
        ad.setTextSize(28);
        ad.setGravity(Gravity.CENTER);
        ad.setOnClickListener(v -> listener.onAdClicked(unitId, meta));
        TextView close = new TextView(activity);
        close.setText("Close");
        close.setTextSize(22);
        close.setPadding(40, 40, 40, 40);
        close.setTextColor(Color.GRAY);
        close.setGravity(Gravity.CENTER);
        close.setEnabled(false);
        view.addView(ad);
        view.addView(close);
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setCancelable(false);
        dialog.setContentView(view);
        close.setOnClickListener(v -> {
            dialog.dismiss();
            showing = null;
            listener.onAdClosed(unitId, meta);
        });
        dialog.show();
        showing = dialog;
        listener.onAdOpened(unitId, meta);
        handler.postDelayed(() -> {
            // The SDK takes the reward's type and amount from its own unit info.
            listener.onRewarded(unitId, meta, null);
            close.setTextColor(Color.WHITE);
            close.setEnabled(true);
        }, PLAY_MILLIS);
    }

    @Override
    public String getRewardedInterstitialPlacementId() {
        return "placement_id";
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        loaded.clear();
        if (showing != null) {
            showing.dismiss();
            showing = null;
        }
    }
}
