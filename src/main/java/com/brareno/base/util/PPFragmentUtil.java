/*
 * Turns the class name and argument bundle that PPActivity intents carry into a Fragment through
 * the activity's FragmentFactory. Any failure, such as an unknown class, is logged and gives null
 * instead of throwing.
 */
package com.brareno.base.util;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brareno.PPActivity;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;

/**
 * Creates a screen's fragment from its class name; null when there is none or it cannot be made.
 */
public class PPFragmentUtil {
    private static final PPLogger logger = PPLoggerFactory.getLogger(PPFragmentUtil.class);

    private PPFragmentUtil() {}

    public static Fragment instantiate(FragmentActivity activity, Intent intent) {
        // A missing intent and a missing CONTENT extra both end as null.
        String className = intent == null ? null : intent.getStringExtra(PPActivity.CONTENT);
        if (className == null) {
            return null;
        }
        return instantiate(activity, className, intent.getBundleExtra(PPActivity.BUNDLE));
    }

    public static Fragment instantiate(FragmentActivity activity, String className, Bundle args) {
        try {
            Fragment fragment = activity.getSupportFragmentManager().getFragmentFactory()
                    .instantiate(activity.getClassLoader(), className);
            // Arguments are set right after creation; a null bundle from the intent leaves the
            // fragment without arguments.
            fragment.setArguments(args);
            return fragment;
        } catch (Exception e) {
            logger.e("instantiate %s : %s", className, e.getMessage());
            return null;
        }
    }
}
