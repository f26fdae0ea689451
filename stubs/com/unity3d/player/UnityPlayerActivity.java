/*
 * Stand-in for Unity's player activity, the app's launcher (Unity is not rebuilt here). It sets
 * UnityPlayer.currentActivity and does the host's part in one short example: each button calls a
 * plugin the way the game's scripts do.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.core.CoreManager;
import com.fendabex.adiscope.reward.RewardItem;
import com.fendabex.adiscope.rewardedinterstitial.RewardedInterstitialAd;
import com.fendabex.adiscope.rewardedinterstitial.RewardedInterstitialAdShowListener;
import com.brareno.PPConfig;
import com.brareno.PPSdk;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPException;
import com.brareno.base.manager.PPCallbackManager;
import com.brareno.customercenter.PPCustomerCenter;
import com.brareno.eula.PPEula;
import com.brareno.core.internal.model.LoginResult;
import com.brareno.global.PPGlobal;
import com.brareno.ui.PP;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.PPImpl;
import com.fendabex.adiscope.model.AdiscopeUserType;
import com.fendabex.adiscope.offerwall.OfferwallAd;
import com.fendabex.adiscope.offerwall.OfferwallAdListener;
import com.tortara.games.NwAndroidPlugin.NwWebViewActivity;
import com.tortara.games.npsofferwall.NPSOfferwall;
import com.tortara.games.npsofferwall.NPSOfferwallActivity;
import com.tortara.games.npsofferwall.NPSOfferwallListener;

import platform.PlatformServer;

public class UnityPlayerActivity extends Activity {
    /** The offerwall companies the game configures, the first one shown. */
    public static String offerwallConfig =
            "[{ad_company_name:AD, main:true}, {ad_company_name:TN, main:false}, {ad_company_name:AP, main:false}]";
    public static String eventUrl = "about:blank";
    /** The game's rewarded-interstitial unit of the ad SDK. */
    public static String rewardedUnitId = "MATGO_REWARD";
    /** The ad SDK's offerwall unit the game shows. */
    public static String adiscopeOfferwallUnit = "OFFERWALL";
    /** Base URL of the platform server stand-in, started before any SDK call. */
    public static String platformUrl;
    /** The product the purchase button buys. */
    public static String productId = "gold_100";

    /** The platform's facade, as the game's scripts hold it. */
    private PP pp;

    private TextView log;
    private LinearLayout buttons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        platformUrl = PlatformServer.start();
        // The game starts the platform's facade with its properties: the development server
        // (target_server 0) is the stand-in.
        pp = PPImpl.initialize(this, new Handler(Looper.getMainLooper()));
        pp.setMainDelegate(delegate);
        String[] host = PlatformServer.address().split(":");
        pp.setProperties("{\"app_id\":1, \"app_key\":\"test_app_key\", \"app_secret\":\"test_app_secret\","
                + " \"target_server\":0, \"log_level\":0, \"android_screen_orientation\":0, \"android_target_market\":0,"
                + " \"develop_env_server_host\":\"" + host[0] + "\", \"develop_env_server_port\":" + host[1] + "}");
        PPSdk.initialize(this, new PPConfig(), null);
        UnityPlayer.currentActivity = this;
        buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        log = new TextView(this);
        log.setText("Unity host stand-in");
        buttons.addView(log);
        // The game's scripts start the ad SDK first, with the media from the manifest.
        CoreManager.getInstance().initialize(this, ok -> log.setText("ad SDK initialized: " + ok));

        addButton("NPS offerwall", v -> showOfferwall());
        addButton("Adiscope offerwall", v -> showAdiscopeOfferwall(null));
        // An offerwall link the game received (sponsorship 7 of the unit), as the scripts pass it on.
        addButton("Adiscope offerwall link", v -> showAdiscopeOfferwall("adiscope://offerwall/1001/" + adiscopeOfferwallUnit + "/0/7"));
        addButton("Event page", v -> startActivity(new Intent(this, NwWebViewActivity.class)
                .putExtra("URL", eventUrl)
                .putExtra("GAMENAME", "Matgo")
                .putExtra("LAYOUT", "kEvent")
                .putExtra("RELOAD", "Lobby")
                .putExtra("ORIENTATION", "l")));
        addButton("Rewarded ad", v -> showRewardedAd());
        addButton("Terms and policy", v -> PPEula.Factory.getInstance().openTermsAndPolicy(this, report("terms")));
        addButton("Customer centre", v -> PPCustomerCenter.Factory.getInstance().openCustomerCenter(this, report("customer centre")));
        addButton("Pmang login", v -> PPSdk.Member().login(this, report("login")));
        addButton("Account dashboard", v -> PPSdk.Member().openDashboard(this, report("dashboard")));
        addButton("Google login", v -> PPGlobal.loginBySns(this, "google", report("Google login")));
        addButton("Login", v -> pp.login(this, report("login")));
        addButton("Purchase", v -> log.setText(pp.purchase(this, productId) ? "purchase of " + productId : "log in first"));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(buttons);
        // The content here is the scrolling button column, where Unity's activity shows its
        // UnityPlayer view, so no game is drawn.
        setContentView(scroll);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Unity's own activity does not forward results to the platform's callback manager; this
        // stub does, for the screens its buttons start.
        PPCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private <T> PPCallback<T> report(String what) {
        return new PPCallback<T>() {
            @Override
            public void onSuccess(T result) {
                log.setText(what + " closed");
            }

            @Override
            public void onFail(PPException e) {
                log.setText(what + " failed: " + e.getMessage());
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Unity's activity resumes its player here; this stub has no player, so it only sets
        // currentActivity again.
        UnityPlayer.currentActivity = this;
    }

    /** The game's delegate: each event goes to the game object "PPManager". */
    private final PPDelegate delegate = new PPDelegate() {
        @Override
        public void onLogin(LoginResult result) {
            toGame("PPManager", "onLogin", String.valueOf(result.getMember().getMemberId()));
        }

        @Override
        public void onLogout(boolean intentional) {
            toGame("PPManager", "onLogout", String.valueOf(intentional));
        }

        @Override
        public void onPurchase(String json) {
            toGame("PPManager", "onPurchase", json);
        }

        @Override
        public void onPurchaseFail(String json) {
            toGame("PPManager", "onPurchaseFail", json);
        }

        @Override
        public void onRetryPurchase(String json) {
            toGame("PPManager", "onRetryPurchase", json);
        }

        @Override
        public void onUnfinishedPurchaseItemCount(long count) {
            toGame("PPManager", "onUnfinishedPurchaseItemCount", String.valueOf(count));
        }

        @Override
        public void onRetryUnfinishedPurchaseStart() {
            toGame("PPManager", "onRetryUnfinishedPurchaseStart", "");
        }

        @Override
        public void onRetryUnfinishedPurchaseEnd() {
            toGame("PPManager", "onRetryUnfinishedPurchaseEnd", "");
        }
    };

    private void showOfferwall() {
        NPSOfferwall offerwall = new NPSOfferwall(this, offerwallConfig, new NPSOfferwallListener() {
            @Override
            public void onClose() {
                log.setText("offerwall closed");
            }

            @Override
            public void onShow(NPSOfferwallActivity.AD_TYPE type) {
                log.setText("offerwall shows " + type);
            }
        });
        offerwall.setUserId("unity-user-1");
        offerwall.show();
    }

    /**
     * The game's rewarded ad: loads the unit, shows it with the intro popup once loaded, and hands
     * every callback to the game object "Adiscope".
     */
    private void showRewardedAd() {
        RewardedInterstitialAd ad = CoreManager.getInstance().getRewardedInterstitialAd(this);
        ad.setRewardedInterstitialAdListener(new RewardedInterstitialAdShowListener() {
            @Override
            public void onRewardedInterstitialAdLoaded(String unitId) {
                toGame("onRewardedInterstitialAdLoaded", unitId);
                ad.showWithPopup(unitId);
            }

            @Override
            public void onRewardedInterstitialAdFailedToLoad(String unitId, AdiscopeError error) {
                toGame("onRewardedInterstitialAdFailedToLoad", unitId + "," + error.getCode());
            }

            @Override
            public void onRewardedInterstitialAdOpened(String unitId) {
                toGame("onRewardedInterstitialAdOpened", unitId);
            }

            @Override
            public void onRewardedInterstitialAdClosed(String unitId) {
                toGame("onRewardedInterstitialAdClosed", unitId);
            }

            @Override
            public void onRewardedInterstitialAdFailedToShow(String unitId, AdiscopeError error) {
                toGame("onRewardedInterstitialAdFailedToShow", unitId + "," + error.getCode());
            }

            @Override
            public void onRewardedInterstitialAdSkipped(String unitId) {
                toGame("onRewardedInterstitialAdSkipped", unitId);
            }

            @Override
            public void onRewardedInterstitialAdRewarded(String unitId, RewardItem item) {
                toGame("onRewardedInterstitialAdRewarded", unitId + "," + item.getType() + "," + item.getAmount());
            }
        });
        ad.load(rewardedUnitId);
    }

    private void toGame(String method, String message) {
        toGame("Adiscope", method, message);
    }

    private void toGame(String gameObject, String method, String message) {
        log.setText(method + " " + message);
        // No script receives this: the stub UnityPlayer only logs and records the call, where
        // Unity would run the named method on that game object.
        UnityPlayer.UnitySendMessage(gameObject, method, message);
    }

    private void showAdiscopeOfferwall(String link) {
        CoreManager.getInstance().setUserType("unity-user-1", AdiscopeUserType.ADULT);
        OfferwallAd offerwall = CoreManager.getInstance().getOfferwallAd(this);
        offerwall.setOfferwallAdListener(new OfferwallAdListener() {
            @Override
            public void onOfferwallAdOpened(String unitId) {
                log.setText("offerwall opened: " + unitId);
            }

            @Override
            public void onOfferwallAdClosed(String unitId) {
                log.setText("offerwall closed: " + unitId);
            }

            @Override
            public void onOfferwallAdFailedToShow(String unitId, AdiscopeError error) {
                log.setText("offerwall failed: " + unitId + " " + error);
            }
        });
        if (link == null) {
            offerwall.show(this, adiscopeOfferwallUnit, new String[0]);
        } else {
            offerwall.showDetail(this, link);
        }
    }

    private void addButton(String text, View.OnClickListener click) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(click);
        buttons.addView(button);
    }
}
