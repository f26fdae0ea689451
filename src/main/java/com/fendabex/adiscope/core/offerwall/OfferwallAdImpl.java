/*
 * Shows the offerwall screen for a unit, either handing each call to DelegateAds when the session
 * is delegated or running its own flow. That flow goes from show or showDetail through lockedShow,
 * a GAID fetch with a family-policy check, a unit-info request and a permission check. It then
 * starts AdiscopeOfferwallActivity, or first PermissionMgmtActivity, whose answer comes back as a
 * broadcast to OfferwallReceiver. The showing flag lets only one show run at a time and is cleared
 * only by the closed or failed callbacks, which run on the stored activity's UI thread. An
 * Application lifecycle callback detects that the offerwall activity was destroyed, logs its
 * runtime and reports the close.
 */
package com.fendabex.adiscope.core.offerwall;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.core.CoreManager;
import com.fendabex.adiscope.core.adtype.AdTypeConverter;
import com.fendabex.adiscope.core.delegate.DelegateAds;
import com.fendabex.adiscope.core.device.ExceptionReporter;
import com.fendabex.adiscope.core.device.Logger;
import com.fendabex.adiscope.core.device.PermissionChecker;
import com.fendabex.adiscope.core.event.EventTracker;
import com.fendabex.adiscope.core.model.adv.OfferwallUnitInfo;
import com.fendabex.adiscope.core.offerwall.PermissionMgmtActivity;
import com.fendabex.adiscope.core.offerwallv2.ui.main.AdiscopeOfferwallActivity;
import com.fendabex.adiscope.core.session.AdiscopeSession;
import com.fendabex.adiscope.core.session.InitCallback;
import com.fendabex.adiscope.core.theme.ThemeConfig;
import com.fendabex.adiscope.offerwall.OfferwallAd;
import com.fendabex.adiscope.offerwall.OfferwallAdListener;
import com.fendabex.adiscope.util.nrest.Callback;
import com.fendabex.adiscope.util.nrest.Executor;
import com.fendabex.adiscope.util.nrest.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class OfferwallAdImpl implements OfferwallAd {

    /**
     * Null until setOfferwallAdListener is first called, which is why every callback checks it
     * before use.
     */
    private OfferwallAdListener listener;
    /**
     * Set from a successful unit-info response; openOfferwall reads its tab and theme values, so
     * it must be filled before the offerwall opens.
     */
    private OfferwallUnitInfo unitInfo;

    /**
     * True from the point lockedShow accepts a call until fireOfferwallAdClosed or
     * fireOfferwallAdFailedToShow clears it; while true, further shows are rejected, and while
     * false those two methods skip the listener.
     */
    private boolean showing = false;
    private ArrayList excludeAdTypes = new ArrayList();
    private String[] permissions = {};
    /**
     * Unit id of the last opened offerwall, logged when the offerwall activity is destroyed.
     */
    private String unitId;
    /**
     * -1 means no sponsorship detail; any other value is put on the next offerwall intent once and
     * then reset, and the unit-id, family-policy, unit-info and network failures reset it as well.
     */
    private int sponsorshipId = -1;

    private OfferwallReceiver receiver = new OfferwallReceiver();
    private Activity activity;
    /**
     * Time in milliseconds when openOfferwall last started the offerwall; the close event
     * subtracts it from the destroy time, so an open at 1,000 and a destroy at 46,000 logs an
     * offerwallRuntime of 45,000.
     */
    private long lastOpenTime;
    private static OfferwallAdImpl instance;

    /**
     * Registered by showPermissionDialog just before the permission screen starts; it unregisters
     * itself first so each registration handles one broadcast, then retries the open with the unit
     * id from the BUNDLE_UNIT_ID extra.
     */
    public class OfferwallReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            unregisterReceiver();

            if (activity == null) {
                return;
            }
            String unitId = intent.getStringExtra("BUNDLE_UNIT_ID");
            openOfferwall(unitId);
        }
    }

    /**
     * Creates the instance on first use by asking CoreManager for the offerwall ad bound to its
     * main activity, and casts the result to this class.
     */
    public static OfferwallAdImpl getInstance() {
        if (instance == null) {
            instance = (OfferwallAdImpl) CoreManager.getInstance().getOfferwallAd(CoreManager.getInstance().getMainActivity());
        }
        return instance;
    }

    /**
     * Registers on the activity stored by lockedShow, so it must follow a show that set that
     * field; the action filter is this class's name.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(OfferwallAdImpl.class.getName());
        activity.registerReceiver(receiver, filter);
    }

    private void unregisterReceiver() {
        activity.unregisterReceiver(receiver);
    }

    /**
     * Permissions are checked again here because the receiver path arrives after the permission
     * screen; if they are still missing, the show fails with NO_FILL instead of opening. On
     * success it records the open time and unit id that the destroy callback reads later.
     */
    private void openOfferwall(String unitId) {
        if (PermissionChecker.hasPermissions(activity, permissions)) {
            Intent intent = new Intent(activity, AdiscopeOfferwallActivity.class);
            intent.putExtra("TAB_CUSTOM", unitInfo.getTabCustom());
            intent.putExtra("THEME", unitInfo.getTheme());
            intent.putExtra("UNIT_ID", unitId);
            // The sponsorship id is consumed by this one intent, so a later plain show opens the
            // normal offerwall.
            if (sponsorshipId != -1) {
                intent.putExtra("SHOW_DETAIL_SPONSORSHIP_ID", sponsorshipId);
                sponsorshipId = -1;
            }
            activity.startActivity(intent);
            fireOfferwallAdOpened(unitId);
            this.lastOpenTime = System.currentTimeMillis();
            this.unitId = unitId;

        } else {
            fireOfferwallAdFailedToShow(unitId, AdiscopeError.NO_FILL);
        }
    }

    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Registered on the Application in the constructor, so this sees
            // AdiscopeOfferwallActivity being destroyed whichever activity launched it.
            if (activity.getClass() == AdiscopeOfferwallActivity.class) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("userId", CoreManager.getInstance().getUserIdWithGaid());
                    // Runtime is measured from the last openOfferwall call; logging failures are
                    // swallowed so the close callback below still runs.
                    bundle.putLong("offerwallRuntime", (System.currentTimeMillis() - lastOpenTime));
                    bundle.putString("unitId", unitId);

                    EventTracker.getInstance().logEvent("offerwallViewClose", bundle);
                } catch (Exception ignore) {

                }
                // The unit id comes from the destroyed activity's own UNIT_ID extra, set by
                // openOfferwall, so an intent without it reports no close.
                if (activity.getIntent() != null && activity.getIntent().getExtras() != null) {
                    String unitId = activity.getIntent().getStringExtra("UNIT_ID");
                    if (!TextUtils.isEmpty(unitId)) {
                        fireOfferwallAdClosed(unitId);
                    }
                }
            }
        }
    };

    /**
     * The activity is only used to reach the Application and is not stored; the show methods set
     * the working activity later.
     */
    public OfferwallAdImpl(Activity activity) {
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    @Override
    public void setOfferwallAdListener(OfferwallAdListener listener) {
        if (AdiscopeSession.getInstance().isDelegated()) {
            DelegateAds.Offerwall.getInstance().setOfferwallAdListener(listener);
        } else {
            Logger.d("input.setOfferwallAdListener");
            // Null is replaced by noOpListener, so after this call the callbacks always have a
            // target.
            if (listener != null) {
                this.listener = listener;
            } else {
                this.listener = noOpListener;
            }
        }
    }

    private OfferwallAdListener noOpListener = new OfferwallAdListener() {
        @Override
        public void onOfferwallAdOpened(String unitId) {

        }

        @Override
        public void onOfferwallAdClosed(String unitId) {

        }

        @Override
        public void onOfferwallAdFailedToShow(String unitId, AdiscopeError error) {

        }
    };

    /**
     * Returns false at once when the core is not initialized, reporting NOT_INITIALIZED on the
     * activity's UI thread only if an activity was given; otherwise the delegate or lockedShow
     * decides.
     */
    @Override
    public boolean show(Activity activity, final String unitId, String[] excludeTypes) {
        Logger.d("input.offerwall.show : " + unitId);
        if (!CoreManager.getInstance().isInitialized()) {
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    if (listener != null) {
                        listener.onOfferwallAdFailedToShow(unitId, AdiscopeError.NOT_INITIALIZED);
                    }
                });
            }
            return false;
        }

        if (AdiscopeSession.getInstance().isDelegated()) {
            return DelegateAds.Offerwall.getInstance().show(activity, unitId, excludeTypes);

        } else {
            return lockedShow(activity, unitId, excludeTypes);
        }
    }

    private boolean lockedShow(Activity activity, final String unitId, String[] excludeTypes) {
        // A rejected call leaves the sponsorship id alone: it belongs to the show in progress.
        if (showing) {
            return false;
        }

        // Fails before showing is set, so the listener hears nothing; the error goes only to the
        // log and the exception reporter.
        if (activity == null) {
            Logger.error("activity is null");
            ExceptionReporter.of(Thread.getDefaultUncaughtExceptionHandler()).report(Thread.currentThread(), new Exception("OfferwallAdImpl.lockedShow : activity is null"));
            return false;
        }
        this.activity = activity;

        // Set before the unit-id check so the INVALID_REQUEST failure below passes the showing
        // guard in fireOfferwallAdFailedToShow and reaches the listener.
        showing = true;

        // The exclude list is replaced on every show, not merged with the previous one; null
        // excludes nothing.
        excludeAdTypes.clear();
        if (excludeTypes != null) {
            Collections.addAll(excludeAdTypes, excludeTypes);
        }

        if (TextUtils.isEmpty(unitId)) {
            sponsorshipId = -1;
            fireOfferwallAdFailedToShow(unitId, AdiscopeError.INVALID_REQUEST);
            return false;
        }

        // A true return only means the request began; opening or failing is reported later through
        // the listener.
        CoreManager.getInstance().fetchGaid(new InitCallback() {
            @Override
            public void onComplete() {
                // When the family policy applies, any child flag other than exactly "NO", null
                // included, blocks the show.
                if (AdiscopeSession.getInstance().isFamilyPolicyRequired() && !"NO".equals(CoreManager.getInstance().getChildYN())) {
                    sponsorshipId = -1;
                    fireOfferwallAdFailedToShow(unitId, AdiscopeError.GOOGLE_FAMILY_ERROR);
                    return;
                }

                requestUnitInfo(unitId);
            }
        });

        return true;
    }

    @Override
    public boolean showDetail(Activity activity, String uri) {
        // Not-initialized failures here call the listener directly, on the caller's thread, with a
        // null unit id.
        if (!CoreManager.getInstance().isInitialized()) {
            if (listener != null) {
                listener.onOfferwallAdFailedToShow(null, AdiscopeError.NOT_INITIALIZED);
            }
            return false;
        }

        if (AdiscopeSession.getInstance().isDelegated()) {
            return DelegateAds.Offerwall.getInstance().showDetail(activity, uri);

        } else {
            Uri parseUri = Uri.parse(uri);
            // The leading slash is stripped so the split does not yield an empty first segment; a
            // path "/k/u/3/7" gives appkey "k", unit "u", type code 3 and sponsorship id 7. A link
            // without a path, or with one segment, has no unit and fails below as invalid.
            String[] paths = (parseUri.getPath() == null ? "" : parseUri.getPath()).replaceFirst("/", "").split("/");
            String appkey = paths[0];
            String unitId = paths.length > 1 ? paths[1] : null;
            ArrayList excludeAdTypes = new ArrayList();

            // A missing or non-numeric third segment is ignored and nothing is excluded.
            try {
                excludeAdTypes.addAll(AdTypeConverter.getInstance().toAdTypeList(Integer.parseInt(paths[2])));
            } catch (Exception ignore) {

            }

            int sponsorshipId = -1;
            // Unlike the type code, the fourth segment is required: without a numeric sponsorship
            // id the link is rejected.
            try {
                sponsorshipId = Integer.parseInt(paths[3]);

            } catch (Exception invalidEx) {
                // showing and activity are set first so fireOfferwallAdFailedToShow has a UI
                // thread to post to and passes its showing guard.
                showing = true;
                this.activity = activity;
                fireOfferwallAdFailedToShow(unitId, AdiscopeError.INVALID_REQUEST);
                return false;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, parseUri);
            // The link must also resolve to some activity for ACTION_VIEW on this device, or it is
            // rejected.
            if (intent.resolveActivity(activity.getPackageManager()) == null) {
                showing = true;
                this.activity = activity;
                fireOfferwallAdFailedToShow(unitId, AdiscopeError.INVALID_REQUEST);
                return false;
            }

            return showDetail(activity, unitId, (String[]) excludeAdTypes.toArray(new String[0]), sponsorshipId);
        }
    }

    @Override
    public boolean showDetail(Activity activity, final String unitId, String[] excludeTypes, int sponsorshipId) {
        if (AdiscopeSession.getInstance().isDelegated()) {
            return DelegateAds.Offerwall.getInstance().showDetail(activity, unitId, excludeTypes, sponsorshipId);

        } else {
            // A show in progress keeps its own sponsorship id; this call is then rejected.
            if (!showing) {
                this.sponsorshipId = sponsorshipId;
            }
            // From here the normal show path runs, including the initialization check and the
            // delegation check.
            return show(activity, unitId, excludeTypes);
        }

    }

    /**
     * Passes every configured permission, not only the missing ones, and registers the receiver
     * first so the result broadcast is caught.
     */
    private void showPermissionDialog(String unitId, ArrayList permissions) {
        registerReceiver();

        Intent intent = new Intent(activity, PermissionMgmtActivity.class);
        intent.putStringArrayListExtra("Permission", permissions);
        intent.putExtra("BUNDLE_UNIT_ID", unitId);
        activity.startActivityForResult(intent, 0);
    }

    /**
     * Unlike the closed and failed callbacks, this one does not look at showing, so the flag stays
     * set until the offerwall is closed.
     */
    public void fireOfferwallAdOpened(final String unitId) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        Logger.d("output.onOfferwallAdOpened : " + unitId);
                        listener.onOfferwallAdOpened(unitId);
                    }
                }
            });
        }
    }

    public void fireOfferwallAdClosed(final String unitId) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clearing showing only inside the guard means repeated closes report once;
                    // since this runs on the UI thread, a new show is still rejected until the
                    // runnable has run.
                    if (showing) {
                        if (listener != null) {
                            Logger.d("output.onOfferwallAdClosed : " + unitId);
                            listener.onOfferwallAdClosed(unitId);
                        }
                        showing = false;
                    }
                }
            });
        }
    }

    public void fireOfferwallAdFailedToShow(final String unitId, final AdiscopeError error) {
        // The error is logged even when no listener call follows; nothing is delivered if activity
        // is null or showing is already false.
        Logger.error("fireOfferwallAdFailedToShow. error:" + error);
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (showing) {
                        if (listener != null) {
                            Logger.d("output.onOfferwallAdFailedToShow : " + unitId + ", " + error);
                            listener.onOfferwallAdFailedToShow(unitId, error);
                        }
                        showing = false;
                    }
                }
            });
        }
    }

    private void requestUnitInfo(String unitId) {
        String fullUserId = CoreManager.getInstance().getEncodedFullUserIdWith(unitId);
        // The unit id is sent with the child flag and an encoded full user id; the response
        // decides between the failures below and the open.
        Executor<OfferwallUnitInfo> call = AdiscopeSession.getApiService().getOfferwallUnitInfo(unitId, CoreManager.getInstance().getChildYN(), fullUserId);
        AdiscopeSession.getInstance().execute(call, new Callback<OfferwallUnitInfo>() {
            @Override
            public void onResponse(Executor<OfferwallUnitInfo> call, Response<OfferwallUnitInfo> response) {
                // A successful response with an empty body counts as INTERNAL_ERROR, like an
                // unsuccessful one.
                if (response.isSuccessful() && response.body() != null) {

                    // The active check runs before the family check, so an inactive unit reports
                    // SERVER_SETTING_ERROR even if the family policy would also fail.
                    if (!response.body().isUnitActive()) {
                        sponsorshipId = -1;
                        fireOfferwallAdFailedToShow(unitId, AdiscopeError.SERVER_SETTING_ERROR);
                        return;
                    }
                    if (!response.body().isAllowedFamilyPolicy()) {
                        sponsorshipId = -1;
                        fireOfferwallAdFailedToShow(unitId, AdiscopeError.GOOGLE_FAMILY_ERROR);
                        return;
                    }

                    // unitInfo must be stored before checkPermissionAndOpen because openOfferwall
                    // reads its tab and theme; the ad id and theme type are set globally from it
                    // first.
                    unitInfo = response.body();
                    CoreManager.getInstance().setAdId(unitInfo.getGuid());
                    ThemeConfig.setThemeType(unitInfo.getApiOfferwallThemeType());
                    checkPermissionAndOpen(unitId);

                } else {
                    sponsorshipId = -1;
                    fireOfferwallAdFailedToShow(unitId, AdiscopeError.INTERNAL_ERROR);
                }

            }

            @Override
            public void onFailure(Executor<OfferwallUnitInfo> call, Throwable t) {
                // Transport failures are NETWORK_ERROR; the sponsorship id is dropped so a retry
                // without showDetail opens the plain offerwall.
                sponsorshipId = -1;
                fireOfferwallAdFailedToShow(unitId, AdiscopeError.NETWORK_ERROR);
            }
        });

    }

    private void checkPermissionAndOpen(String unitId) {
        checkAndOpen(unitId);
    }

    /**
     * With the permissions granted the offerwall opens at once; otherwise the permission screen
     * runs and the receiver retries openOfferwall afterwards.
     */
    private void checkAndOpen(String unitId) {
        if (PermissionChecker.hasPermissions(activity, permissions)) {
            openOfferwall(unitId);
        } else {
            showPermissionDialog(unitId, new ArrayList(Arrays.asList(permissions)));
        }
    }
}
