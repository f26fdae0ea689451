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
    void checkPublisherPolicy(Activity activity, PPCallback<Void> callback);

    void setAgreeAllPolicy(boolean agree);

    void registerAgreeAdvertise(boolean adTermsAgree, boolean adNightAgree);

    boolean isAdvertiseTerm();

    boolean isAdvertiseNightTerm();

    void openTermsAndPolicy(Activity activity, PPCallback<Void> callback);
}
