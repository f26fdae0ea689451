/*
 * Base fragment for screens hosted by PPActivity. It sets the host title from a "title" argument
 * and inflates a shared frame layout, then inflates the subclass content layout into that frame's
 * pp_content container. Result, finish and navigation calls are mapped onto the host activity.
 * Before inflating, it may request a different activity orientation and inflate with a context
 * configured for that orientation. The context field is set in onCreate, so methods that cast it
 * depend on onCreate having run.
 */
package com.brareno.base.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.brareno.PPActivity;
import com.brareno.R;
import com.brareno.base.config.PPScreenConfig;
import com.brareno.base.exception.PPException;
import com.brareno.base.util.PPWebUtil;

public abstract class PPFragment extends Fragment implements View.OnClickListener {

    /**
     * Holds the host activity from onCreate onward; the casts to Activity and PPActivity below
     * rely on it.
     */
    protected Context context;

    public PPFragment() {}

    protected String getTitle() {
        return requireArguments().getString("title", null);
    }

    protected abstract int getContentLayout();

    protected int getMainLayout() {
        return R.layout.pp_fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = requireActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String title = getTitle();
        // A non-empty title casts context to PPActivity without a check, so a title argument
        // requires a PPActivity host. The empty-title branch checks first.
        if (!TextUtils.isEmpty(title)) {
            ((Activity)context).setTitle(title);
            ((PPActivity)context).getBarTitle().setVisibility(View.VISIBLE);
        } else {
            if (context instanceof PPActivity) {
                ((PPActivity)context).getBarTitle().setVisibility(View.GONE);
            }
        }
        // The returned inflater may carry the target orientation, so the frame and the content are
        // both inflated with the same configuration.
        LayoutInflater layoutInflater = resolveOrientationInflater(inflater);

        try {
            // A getMainLayout of zero or less skips the frame and falls through to the base
            // Fragment view.
            if (getMainLayout() > 0) {
                View view = layoutInflater.inflate(getMainLayout(), container, false);
                ViewGroup llContent = view.findViewById(R.id.pp_content);
                if (llContent instanceof LinearLayout) {
                    // Horizontal padding is 55dp on API 28 and up and 15dp below that, while the
                    // top and bottom padding keep their layout values. For example, at density
                    // 2.0, 55dp becomes 110px.
                    float paddingSize;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        paddingSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, context.getResources().getDisplayMetrics());
                    } else {
                        paddingSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics());
                    }
                    llContent.setPadding((int) paddingSize, llContent.getPaddingTop(), (int) paddingSize, llContent.getPaddingBottom());
                }
                    // content
                if (getContentLayout() > 0) {
                    layoutInflater.inflate(getContentLayout(), llContent);
                }
                return view;
            }
        } catch (Exception e) {
            // Errors mentioning WebView or inflating are treated as a missing WebView when none is
            // installed: the install popup opens, and the method then returns the default view.
            // Any other exception, or any exception while a WebView is installed, is rethrown.
            if (e.getMessage() != null &&
                    ((e.getMessage().contains("WebView")) || e.getMessage().contains("inflating"))) {
                // WebView가 설치되어 있지 않으면 설치를 유도한다.
                if (!PPWebUtil.checkWebViewInstalled()) {
                    PPWebUtil.openWebViewInstallPopup(context, this::finish);
                } else {
                    throw e;
                }
            } else {
                throw e;
            }
        }

        // This line is reached when getMainLayout is not positive or after the WebView install
        // popup. For a Fragment built with the no-argument constructor, the base implementation
        // returns null.
        return super.onCreateView(layoutInflater, container, savedInstanceState);
    }

    /**
     * Uses getPreferredOrientation first. When that is unspecified, it reads the host intent's
     * "orientation" extra, falling back to PPScreenConfig, and hosts that are not a PPActivity
     * keep the given inflater. If the current configuration differs from the target, it requests
     * that orientation on the activity. It then clones the inflater into a context whose
     * configuration already has the new orientation, so resources resolve for it before the
     * rotation arrives.
     */
    private LayoutInflater resolveOrientationInflater(LayoutInflater inflater) {
        int orientation = getPreferredOrientation();
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            if (!(context instanceof PPActivity)) {
                return inflater;
            }
            orientation = ((Activity)context).getIntent().getIntExtra("orientation", PPScreenConfig.getOrientation());
        }

        // Only the three portrait constants count as portrait; any other value, such as
        // SCREEN_ORIENTATION_SENSOR, is treated as landscape.
        int configOrientation = isPortraitOrientation(orientation)
                ? Configuration.ORIENTATION_PORTRAIT
                : Configuration.ORIENTATION_LANDSCAPE;

        if (getResources().getConfiguration().orientation != configOrientation) {
            requireActivity().setRequestedOrientation(orientation);

            Configuration newConfig = new Configuration(getResources().getConfiguration());
            newConfig.orientation = configOrientation;
            inflater = inflater.cloneInContext(requireContext().createConfigurationContext(newConfig));
        }

        return inflater;
    }

    protected void setContent(String fragmentName, Bundle params) {
        if (context instanceof PPActivity) {
            ((PPActivity)context).setContent(fragmentName, params);
        }
    }

    protected void addContent(String fragmentName, Bundle params) {
        if (context instanceof PPActivity) {
            ((PPActivity)context).addContent(fragmentName, params);
        }
    }

    @Override
    public void onClick(View v) {}

    protected void onBackPressed() {
        if (context instanceof PPActivity) {
            ((PPActivity)context).handleOnBackPressed();
        }
    }

    public int getPreferredOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    public boolean isBackPressed() {
        return true;
    }

    /**
     * A null exception finishes with RESULT_CANCELED and no data. A non-null exception finishes
     * with RESULT_OK and carries the exception under "exception", so callers must check that extra
     * and not only the result code.
     */
    protected void onFail(PPException exception) {
        if (exception == null) {
            setResult(Activity.RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            data.putExtra("exception", exception);
            setResult(Activity.RESULT_OK, data);
        }
        finish();
    }

    protected void finish() {
        ((Activity)context).finish();
    }

    protected void setResult(int resultCode) {
        setResult(resultCode, null);
    }

    protected void setResult(int resultCode, Intent data) {
        // setResult does nothing while context is still null, that is before onCreate, whereas
        // finish has no such guard.
        if (context != null) {
            ((Activity)context).setResult(resultCode, data);
        }
    }

    public boolean isCloseButtonVisible() {
        return requireArguments().getBoolean("isCloseButton", false);
    }

    private static boolean isPortraitOrientation(int orientation) {
        return orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
                orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT ||
                orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
    }
}
