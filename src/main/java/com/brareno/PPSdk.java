/*
 * Static entry point to the SDK. initialize sets up the base layer, applies an optional config and
 * checks the manifest components once per process. Each accessor fetches its module's Factory
 * instance on every call. The listener setters cast those instances to their implementation
 * classes to attach callbacks.
 */
package com.brareno;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.brareno.analytics.PPTracking;
import com.brareno.app.PPApp;
import com.brareno.auth.PPAuth;
import com.brareno.badge.PPBadge;
import com.brareno.banner.PPBanner;
import com.brareno.base.PPBase;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.config.PPOptionConfig;
import com.brareno.base.exception.PPInitException;
import com.brareno.country.PPCountry;
import com.brareno.customercenter.PPCustomerCenter;
import com.brareno.device.PPDevice;
import com.brareno.eula.PPEula;
import com.brareno.eventLogger.NeoEventLogger;
import com.brareno.eventLogger.internal.NeoEventLoggerImpl;
import com.brareno.eventLogger.model.NeoEventResult;
import com.brareno.external.PPExternal;
import com.brareno.member.PPGMember;
import com.brareno.member.PPMember;
import com.brareno.network.PPNetwork;
import com.brareno.network.model.PPApiServer;
import com.brareno.purchase.PPPurchase;
import com.brareno.purchase.api.model.IAPResult;
import com.brareno.purchase.internal.PPPurchaseImpl;
import com.brareno.push.PPPush;
import com.brareno.push.PPPushLocal;
import com.brareno.push.PPPushRemote;
import com.brareno.push.internal.PPPushImpl;
import com.brareno.referrer.PPReferrer;

import java.util.List;
import java.util.Map;

public class PPSdk
{
    /**
     * Set only after every validation step has returned, so a call that throws partway leaves it
     * false and a later call runs the full setup again.
     */
    private static boolean initialized;

    public static void initialize(Context context)
    {
        initialize(context, null, null);
    }

    public static void initialize(Context context, PPConfig config)
    {
        initialize(context, config, null);
    }

    private PPSdk()
    {

    }

    /**
     * Synchronized so concurrent callers cannot both pass the initialized check.
     */
    public static synchronized void initialize(Context context, PPConfig config, PPCallback<Void> callback)
    {
        // A repeat call reports success at once and ignores the new config; use setConfig to
        // change config later.
        if (initialized)
        {
            if (callback != null)
            {
                callback.onSuccess(null);
            }

            return;
        }

        if (context == null)
        {
            throw new PPInitException("Argument 'Context' cannot be null");
        }

        // The base layer is initialized before the config is applied, because initPostProcess
        // reads the app context from it.
        PPBase.Factory.getInstance().initialize(context);

        setConfig(config);

        PPValidate.checkApplicationInfo();
        // These checks look for the SDK's activity, provider and receiver; they run after the
        // config is applied.
        PPValidate.hasPPActivity(context);
        PPValidate.hasPPProvider(context);
        PPValidate.hasPPReceiver(context);

        initialized = true;

        if (callback != null)
        {
            callback.onSuccess(null);
        }
    }

    /**
     * A null config does nothing. Each non-null call applies the config and schedules another
     * post-process run.
     */
    public static void setConfig(PPConfig config)
    {
        if (config == null)
        {
            return;
        }

        config.apply();

        initPostProcess();
    }

    private static void initPostProcess()
    {
        // Runs 300 ms later on the main thread. On any server other than REAL it shows the
        // environment name as a toast and skips the crack check.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Context context = PPBase.Factory.getInstance().getAppContext();

            if (context != null)
            {
                final PPApiServer server = PPNetwork.getApiServer();

                if (server != PPApiServer.REAL)
                {
                    String env = String.format("P+ SDK Environment : %s", server.name());
                    Toast.makeText(context, env, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (PPOptionConfig.checkCrackApp())
                {
                    PPApp.checkCrackApp(context);
                }
            }
        }, 300);

        // Runs immediately, not inside the delayed task.
        PPReferrer.registerReferrer(PPBase.Factory.getInstance().getAppContext());
    }

    /**
     * Each accessor returns whatever its Factory gives; nothing is cached here.
     */
    public static PPDevice Device()
    {
        return PPDevice.Factory.getInstance();
    }

    public static PPEula Eula()
    {
        return PPEula.Factory.getInstance();
    }

    public static PPAuth Auth()
    {
        return PPAuth.Factory.getInstance();
    }

    public static PPBanner Banner()
    {
        return PPBanner.Factory.getInstance();
    }

    public static PPCustomerCenter CustomerCenter()
    {
        return PPCustomerCenter.Factory.getInstance();
    }

    public static PPPush Push()
    {
        return PPPush.Factory.getInstance();
    }

    public static PPBadge Badge()
    {
        return PPBadge.Factory.getInstance();
    }

    public static PPPushRemote PushRemote()
    {
        return PPPushRemote.Factory.getInstance();
    }

    public static PPPushLocal PushLocal()
    {
        return PPPushLocal.Factory.getInstance();
    }

    public static PPPurchase Purchase()
    {
        return PPPurchase.Factory.getInstance();
    }

    public static NeoEventLogger EventLogger()
    {
        return NeoEventLogger.Factory.getInstance();
    }

    public static PPTracking Tracking()
    {
        return PPTracking.Factory.getInstance();
    }

    public static PPMember Member()
    {
        return PPMember.Factory.getInstance();
    }

    public static PPGMember MemberGlobal()
    {
        return PPGMember.Factory.getInstance();
    }

    public static PPExternal ExternalKakao()
    {
        return PPExternal.KakaoFactory.getInstance();
    }

    public static PPCountry Country()
    {
        return PPCountry.Factory.getInstance();
    }
    /**
     * Casts to the implementation class, so it relies on the Factory returning PPPushImpl.
     */
    public static void setOnPushReceivedListener(PPCallback<String> callback)
    {
        ((PPPushImpl) Push()).setOnReceivedListener(callback);
    }

    public static void setOnPushClickedListener(PPCallback<Void> callback)
    {
        ((PPPushImpl) Push()).setOnClickedListener(callback);
    }

    public static void setOnNewbieListener(PPCallback<Map<String, Object>> callback)
    {
        PPReferrer.setOnNewbieListener(callback);
    }

    /**
     * Receives the results that retryUnfinishedPurchase produces, including the retry started on
     * login.
     */
    public static void setOnRetryPurchaseListener(PPCallback<List<IAPResult>> callback)
    {
        ((PPPurchaseImpl) Purchase()).setOnRetryPurchaseListener(callback);
    }

    public static void setOnEventLoggerListener(PPCallback<NeoEventResult> callback)
    {
        ((NeoEventLoggerImpl) EventLogger()).setOnLoggerListener(callback);
    }
}
