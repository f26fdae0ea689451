/*
 * Entry point that opens the offerwall screen. It keeps the calling activity, a user id and the
 * configuration JSON, and show() passes the last two to NPSOfferwallActivity as intent extras.
 * Listeners live in the static NPSOfferwallCallback, so any constructor or show overload that
 * takes one replaces the listener registered before, even with null.
 */
package com.tortara.games.npsofferwall;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public final class NPSOfferwall
{
    private static String LOGTAG = "NPSOfferwall";
    private String VERSION = "v1.3";
    /**
     * Each constructor overwrites this field, so getInstace returns the most recently built object
     * and ignores its Activity argument once one exists.
     */
    static   NPSOfferwall s_instance = null;
    Activity mActivity;
    String mUserId;
    String mConfiguration;

    public NPSOfferwall(Activity act, String config, NPSOfferwallListener callback)
    {
        mActivity = act;
        mConfiguration = config;
        NPSOfferwallCallback.setCallback(callback);
        s_instance = this;
    }

    public NPSOfferwall(Activity act)
    {
        this(act, null, null);
    }

    public NPSOfferwall(Activity act, NPSOfferwallListener callback)
    {
        this(act, null, callback);
    }

    public static NPSOfferwall getInstace(Activity act)
    {
        if (s_instance == null )
            s_instance = new NPSOfferwall(act);
        return s_instance;
    }

    public void setUserId(String UserId)
    {
        mUserId = UserId;
    }

    public void setConfiguration(String config)
    {
        Log.i(LOGTAG, "NPSOfferwallPlugin setConfiguration : "+config);
        mConfiguration  = config;
    }

    public void setListener(NPSOfferwallListener callback)
    {
        NPSOfferwallCallback.setCallback(callback);
    }

    /**
     * The user id and configuration are null unless they were set; a null configuration leads the
     * activity to show its no-ad panel.
     */
    public void show()
    {
        Log.i(LOGTAG, "NPSOfferwallPlugin show ("+VERSION+")");
        Intent intent       = new Intent(mActivity, NPSOfferwallActivity.class);
        intent.putExtra(NPSOfferwallActivity.USER_ID, mUserId);
        intent.putExtra(NPSOfferwallActivity.CONFIG, mConfiguration);
        mActivity.startActivity(intent);
    }

    public void show(NPSOfferwallListener callback)
    {
        NPSOfferwallCallback.setCallback(callback);
        show();
    }

    public void show(String userId, NPSOfferwallListener callback)
    {
        NPSOfferwallCallback.setCallback(callback);
        setUserId(userId);
        show();
    }
}
