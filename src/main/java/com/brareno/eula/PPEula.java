package com.brareno.eula;

import android.app.Activity;

import com.brareno.base.callback.PPCallback;
import com.brareno.eula.internal.PPEulaImpl;

/**
 * The platform's policies: the publisher policy the user must agree to, and the consent to
 * advertising pushes (by day and at night).
 */
public interface PPEula {
    class Factory {
        private static final class InstanceHolder {
            static final PPEula instance = new PPEulaImpl();
        }

        private Factory() { }

        public static PPEula getInstance() {
            return InstanceHolder.instance;
        }
    }

    /**
     * Succeeds at once when the user agreed to every policy; otherwise opens the policy page,
     * which succeeds once the user agrees.
     */
    static void checkPublisherPolicy(Activity activity, PPCallback<Void> callback) {
        impl().checkPublisherPolicy(activity, callback);
    }

    static void setAgreeAllPolicy(boolean agree) {
        impl().setAgreeAllPolicy(agree);
    }

    static void registerAgreeAdvertise(boolean adTermsAgree, boolean adNightAgree) {
        impl().registerAgreeAdvertise(adTermsAgree, adNightAgree);
    }

    static boolean isAdvertiseTerm() {
        return impl().isAdvertiseTerm();
    }

    static boolean isAdvertiseNightTerm() {
        return impl().isAdvertiseNightTerm();
    }

    static void openTermsAndPolicy(Activity activity, PPCallback<Void> callback) {
        impl().openTermsAndPolicy(activity, callback);
    }

    private static PPEulaImpl impl() {
        return (PPEulaImpl) Factory.getInstance();
    }
}
