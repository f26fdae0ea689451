/*
 * Manifest and resource checks made while the SDK starts: each static method returns quietly or
 * throws PPInitException with a message naming what to declare. The activity and receiver checks
 * share hasComponent, which asks the PackageManager for the component's info and turns a
 * NameNotFoundException into that exception. The provider check resolves its authority instead and
 * compares the owning package.
 */
package com.brareno;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.text.TextUtils;

import com.brareno.app.PPApp;
import com.brareno.base.exception.PPInitException;

/**
 * The checks PPSdk.initialize makes before the SDK counts as started. Each failure throws
 * PPInitException.
 */
class PPValidate
{
    /**
     * Holds only static checks, so no instance is ever made.
     */
    private PPValidate()
    {

    }

    /**
     * The app's id, key and secret (the string resources pp_app_id, pp_app_key, pp_app_secret).
     */
    static void checkApplicationInfo()
    {
        // An app id of 0 counts as unset, as does a null or empty key or secret; any one of the
        // three fails the whole check.
        if (PPApp.getAppId() == 0 || TextUtils.isEmpty(PPApp.getAppKey()) || TextUtils.isEmpty(PPApp.getAppSecret()))
        {
            throw new PPInitException("Set 'pp_app_id', 'pp_app_key' and 'pp_app_secret' in the string resources");
        }
    }

    static void hasPPActivity(Context context)
    {
        // Both the standard and the singleTask screen must be declared; the first one missing
        // throws, so the second is then not checked.
        hasComponent(context, PPActivity.class, false);
        hasComponent(context, PPSingleTaskActivity.class, false);
    }

    static void hasPPReceiver(Context context)
    {
        hasComponent(context, PPReceiver.class, true);
    }

    /**
     * The SDK's file provider: a provider whose authority is "<package>.pp.fileprovider".
     */
    static void hasPPProvider(Context context)
    {
        String authority = context.getPackageName() + ".pp.fileprovider";
        // With flags 0 this is null when no provider on the device has this authority.
        ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, 0);
        // A provider with this authority that belongs to another package also fails, so the
        // declaration must be in this app.
        if (info == null || !context.getPackageName().equals(info.packageName))
        {
            throw new PPInitException("Declare the provider '" + authority + "' in the AndroidManifest.xml");
        }
    }

    private static void hasComponent(Context context, Class<?> cls, boolean receiver)
    {
        ComponentName name = new ComponentName(context, cls);
        try
        {
            // Receivers and activities are looked up by separate PackageManager calls; the
            // returned info is not used, only whether the lookup throws.
            if (receiver)
            {
                context.getPackageManager().getReceiverInfo(name, 0);
            }
            else
            {
                context.getPackageManager().getActivityInfo(name, 0);
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new PPInitException("Declare '" + cls.getName() + "' in the AndroidManifest.xml");
        }
    }
}
