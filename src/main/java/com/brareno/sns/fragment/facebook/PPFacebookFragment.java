/*
 * Gives PPSnsFragment the Facebook provider and its app ID resource key, and sets up the Facebook
 * SDK only while it is not yet initialized, using the app ID and the 'pp_facebook_client_token'
 * string.
 */
package com.brareno.sns.fragment.facebook;

import com.facebook.FacebookSdk;
import com.brareno.app.util.PPAppUtil;
import com.brareno.sns.fragment.PPSnsFragment;
import com.brareno.sns.model.SnsProvider;

abstract class PPFacebookFragment extends PPSnsFragment {

    @Override
    public SnsProvider getSnsProvider() {
        return SnsProvider.FACEBOOK;
    }

    @Override
    protected String getResourceAppId() {
        return "pp_facebook_app_id";
    }

    @Override
    protected void initialize() {
        if (!FacebookSdk.isInitialized()) {
            // An 'fb' or 'FB' prefix is cut off, so "fb1234" becomes "1234"; mSnsAppId keeps the
            // stripped value afterwards, and the client token gets the same treatment.
            if (mSnsAppId.startsWith("fb") || mSnsAppId.startsWith("FB")) {
                mSnsAppId = mSnsAppId.substring(2);
            }

            String appClientToken = PPAppUtil.getString(requireContext(), "pp_facebook_client_token");
            if (appClientToken.startsWith("fb") || appClientToken.startsWith("FB")) {
                appClientToken = appClientToken.substring(2);
            }

            FacebookSdk.setApplicationId(mSnsAppId);
            FacebookSdk.setClientToken(appClientToken);

            // An init failure is only logged, so the fragment carries on without reporting it.
            try {
                FacebookSdk.sdkInitialize(requireContext().getApplicationContext());
            } catch (Exception e) {
                logger.e("FacebookSdk.sdkInitialize() failed", e);
            }
        }
    }
}
