package com.brareno.sns.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.brareno.app.util.PPAppUtil;
import com.brareno.base.exception.PPException;
import com.brareno.base.fragment.PPFragment;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.sns.model.SnsProvider;

/**
 * Invisible screen that runs one provider's sign-in and closes with its result: the SnsLoginInfo
 * JSON under "value", the failure, or a cancel. The result methods may be called from any thread.
 */
public abstract class PPSnsFragment extends PPFragment {

    protected static PPLogger logger = PPLoggerFactory.getLogger(PPSnsFragment.class);

    /**
     * The app's id at the provider, read from the string resource getResourceAppId() names.
     */
    protected String mSnsAppId;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public abstract SnsProvider getSnsProvider();

    protected abstract String getResourceAppId();

    protected abstract void initialize();

    /**
     * Starts the sign-in; false when it could not start (the failure is already reported).
     */
    protected abstract boolean run();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSnsAppId = PPAppUtil.getString(context, getResourceAppId());
        initialize();

        // Only on first creation: after a recreation the sign-in is already under way.
        if (savedInstanceState == null && !run()) {
            logger.w("%s sign-in did not start", getSnsProvider());
        }
    }

    protected void onSuccess(String json) {
        mainHandler.post(() -> {
            setResult(Activity.RESULT_OK, new Intent().putExtra("value", json));
            finish();
        });
    }

    @Override
    protected void onFail(PPException exception) {
        mainHandler.post(() -> super.onFail(exception));
    }

    protected void onCancel() {
        onFail(null);
    }

    @Override
    protected int getMainLayout() {
        return 0;
    }

    @Override
    protected int getContentLayout() {
        return 0;
    }
}
