/*
 * Base for Google sign-in fragments: names the GOOGLE provider and the 'pp_google_app_id' resource
 * key. On initialize it checks Google Play services, creating a CredentialManager only when the
 * check returns SUCCESS.
 */
package com.brareno.sns.fragment.google;

import androidx.credentials.CredentialManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.sns.fragment.PPSnsFragment;
import com.brareno.sns.model.SnsProvider;

abstract class PPGoogleFragment extends PPSnsFragment {

    protected static PPLogger logger = PPLoggerFactory.getLogger(PPGoogleFragment.class);

    /**
     * Stays null when Play services is unavailable, even for a user-resolvable error, so any
     * reader of it must handle null.
     */
    protected CredentialManager credentialManager;

    @Override
    public SnsProvider getSnsProvider() {
        logger.d("getSnsProvider");
        return SnsProvider.GOOGLE;
    }

    @Override
    protected String getResourceAppId() {
        logger.d("getResourceAppId");
        return "pp_google_app_id";
    }

    @Override
    protected void initialize() {
        logger.d("initialize");
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(requireContext());
        boolean isAvailable = result == ConnectionResult.SUCCESS;
        logger.d("isAvailable" + isAvailable);

        if (isAvailable) {
            credentialManager = CredentialManager.create(requireActivity());
        } else {
            // Both unavailable branches only log a warning; the failure is not passed on from
            // here.
            if (googleAPI.isUserResolvableError(result)) {
                logger.w("check GooglePlayService resultCode : %d", result);
            } else {
                logger.w("check GooglePlayService This device is not supported.");
            }
        }
    }

}
