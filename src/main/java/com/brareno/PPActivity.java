/*
 * Hosts one full-screen content fragment at a time and routes back navigation, orientation,
 * display-cutout mode and the title bar's prev/close buttons from whichever fragment is on top.
 * Content comes from the launching intent through createContent, or from setContent and
 * addContent. Those two post to the main looper and replace the fragment in pp_content under the
 * shared PP_STACK_TAG, pushing a back-stack entry each time. onBackStackChanged reads the tagged
 * fragment back into contentFrag. The back callback, onSaveInstanceState and onActivityResult all
 * act on that field.
 */
package com.brareno;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brareno.base.config.PPScreenConfig;
import com.brareno.base.fragment.PPFragment;
import com.brareno.base.fragment.PPWebFragment;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.manager.PPCallbackManager;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.util.PPFragmentUtil;
import com.brareno.base.widget.PPBarTitle;
import com.brareno.device.util.PPDeviceUtil;

import java.util.Locale;

public class PPActivity extends FragmentActivity implements View.OnClickListener, FragmentManager.OnBackStackChangedListener
{
    public static final String CONTENT = "content";
    public static final String BUNDLE  = "bundle";

    /**
     * Shared by every instance of the activity, since it is static.
     */
    private static final PPLogger logger       = PPLoggerFactory.getLogger(PPActivity.class);
    /**
     * Every content fragment is added under this one tag, so findFragmentByTag returns the
     * fragment currently shown in pp_content.
     */
    private static final String   PP_STACK_TAG = "PP_STACK";

    /**
     * Bound to the main looper, so the posted fragment transactions in setContent and addContent
     * run on the UI thread after the calling code returns.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    protected Context     context  = this;

    protected PPBarTitle barTitle;
    protected Fragment   contentFrag;

    /**
     * Registered as enabled and never disabled in this class, so the default system back never
     * runs. When contentFrag is not a PPFragment, or its isBackPressed() returns false, the press
     * is consumed and nothing happens.
     */
    protected OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed()
        {
            logger.d("handleOnBackPressed");
            
            // Checks run in this order: web history first, then the fragment back stack, then
            // closing the activity. For example, with two back-stack entries the top one is
            // popped, and with one entry the activity finishes.
            if (contentFrag instanceof PPFragment && ((PPFragment) contentFrag).isBackPressed())
            {
                if (contentFrag instanceof PPWebFragment && ((PPWebFragment) contentFrag).canGoBack())
                {
                    ((PPWebFragment) contentFrag).setGoBack();
                }
                else if (getSupportFragmentManager().getBackStackEntryCount() > 1)
                {
                    getSupportFragmentManager().popBackStackImmediate();
                }
                else
                {
                    finish();
                }
            }
        }
    };

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);

        // Overrides the resource configuration with the app's chosen locale before any resources
        // load. It also sets the JVM default, so Locale-dependent formatting matches.
        Locale appLocale = PPDeviceUtil.getAppLocale();

        Configuration config = new Configuration();
        config.setLocale(appLocale);

        // applyOverrideConfiguration is only allowed before the activity's resources are first
        // used, which is why this runs in attachBaseContext.
        applyOverrideConfiguration(config);
        Locale.setDefault(appLocale);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        // putFragment only accepts a fragment currently held by this FragmentManager, so a
        // fragment that was never added or was already removed is not saved.
        if (contentFrag != null && contentFrag.isAdded())
        {
            getSupportFragmentManager().putFragment(outState, "contentFrag", contentFrag);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // onCreate's restore path already sets contentFrag through onBackStackChanged, so the
        // saved reference is only used when that found no tagged fragment.
        if (contentFrag == null)
        {
            contentFrag = getSupportFragmentManager().getFragment(savedInstanceState, "contentFrag");
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState)
    {
        // These window settings are made before super.onCreate and setContentView so the decor is
        // laid out edge to edge from the start. The cutout mode is set again below according to
        // orientation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            if (getWindow() != null)
            {
                getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            }
        }

        // requestWindowFeature must come before any content is set, so it precedes setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        super.onCreate(savedInstanceState);

        PPDataCacheManager.initialize(this);

        // The intent's "orientation" extra wins; without it, the configured default from
        // PPScreenConfig is used.
        doRotateScreen(getIntent().getIntExtra("orientation", PPScreenConfig.getOrientation()));
        setContentView(R.layout.pp_activity);

        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        barTitle = findViewById(R.id.pp_bar_title);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            WindowInsetsController insetsController = getWindow().getInsetsController();

            if (insetsController != null)
            {
                insetsController.hide(WindowInsets.Type.statusBars());
            }
        }
        else
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        
        // In portrait the content stays out of the cutout area, and in landscape it may extend
        // into the short edges. onConfigurationChanged repeats this mapping.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
            }
            else
            {
                getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
        }
        
        Window window = getWindow();
        
        if (window != null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                WindowInsetsController insetsController = getWindow().getInsetsController();

                if (insetsController != null)
                {
                    insetsController.hide(WindowInsetsCompat.Type.navigationBars());
                }
            }
            else
            {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        }

        // On a fresh start the fragment comes from the intent. On recreation the FragmentManager
        // restores the fragments itself, and onBackStackChanged is called directly to resync
        // contentFrag, orientation and the bar buttons.
        if (savedInstanceState == null)
        {
            createContent(getIntent());
        }
        else
        {
            onBackStackChanged();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Changing the object returned by getAttributes does not take effect by itself.
        // setAttributes below pushes the new cutout mode to the window after rotation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
            }
            else
            {
                getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            getWindow().setAttributes(getWindow().getAttributes());
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Its extras (orientation, appKill) now count, as the first intent's did.
        setIntent(intent);
        // Replaces the current top fragment through setContent, or finishes the activity if the
        // new intent yields no fragment.
        createContent(intent);
    }

    public PPBarTitle getBarTitle()
    {
        return barTitle;
    }

    @Override
    public void setTitle(CharSequence title)
    {
        super.setTitle(title);
        // barTitle is only assigned in onCreate, so this works only after onCreate has looked it
        // up.
        barTitle.setTitle(title);
    }

    protected void createContent(Intent intent)
    {
        // A null result means the intent names no usable fragment; the activity then closes
        // instead of showing an empty container.
        Fragment fragment = PPFragmentUtil.instantiate(this, intent);

        if (fragment != null)
        {
            setContent(fragment);
        }
        else
        {
            finish();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Detaches the callback from the dispatcher so it no longer holds on to this destroyed
        // activity.
        if (onBackPressedCallback.isEnabled())
        {
            onBackPressedCallback.remove();
        }

        Intent intent = getIntent();
        
        // When the launching intent carried appKill=true, the whole process ends here, so nothing
        // after this runs in that case.
        if (intent != null && intent.getBooleanExtra("appKill", false))
        {
            logger.d("SampleApp was killed because of 'appKill flag'");
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        getSupportFragmentManager().removeOnBackStackChangedListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // The toolbar home item goes through the same back logic as the system back button.
            // The super result is still returned.
            handleOnBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v)
    {
        // Both bar buttons share one back path. The handler decides whether that means web back,
        // popping a fragment, or finishing.
        if (v.getId() == R.id.pp_btn_prev || v.getId() == R.id.pp_btn_close)
        {
            handleOnBackPressed();
        }
    }

    /**
     * Public entry point for back navigation, also used by the menu and the bar buttons. It does
     * nothing if the callback has been disabled.
     */
    public void handleOnBackPressed()
    {
        if (onBackPressedCallback.isEnabled())
        {
            onBackPressedCallback.handleOnBackPressed();
        }
    }

    @Override
    public void onBackStackChanged()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();

        logger.d("stack count : %d", fragmentManager.getBackStackEntryCount());

        // Re-reads the shown fragment after every push or pop, so contentFrag always follows the
        // top of the stack.
        contentFrag = fragmentManager.findFragmentByTag(PP_STACK_TAG);

        if (contentFrag instanceof PPFragment)
        {
            int preferred = ((PPFragment) contentFrag).getPreferredOrientation();

            // -1: the fragment has no preferred orientation
            if (preferred == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
            {
                // Falls back to the same source as onCreate: the intent extra, else
                // PPScreenConfig.
                preferred = getIntent().getIntExtra("orientation", PPScreenConfig.getOrientation());
            }

            // Only requests a change when it differs, which avoids redundant orientation requests
            // on each stack change.
            if (getRequestedOrientation() != preferred)
            {
                doRotateScreen(preferred);
            }

            // Prev is shown when there is somewhere to go back to, inside the web view or in the
            // fragment stack. For example, with a stack count of 2, prev gets this listener and
            // close is cleared. With a count of 1 and no web history, close shows only if the
            // fragment asks for it.
            if ((contentFrag instanceof PPWebFragment && ((PPWebFragment) contentFrag).canGoBack()) || fragmentManager.getBackStackEntryCount() > 1)
            {
                barTitle.setPrevButtonListener(this);
                barTitle.setCloseButtonListener(null);
            }
            else
            {
                barTitle.setPrevButtonListener(null);
                barTitle.setCloseButtonListener(((PPFragment) contentFrag).isCloseButtonVisible() ? this : null);
            }
        }
    }

    public void setContent(String className, Bundle args)
    {
        setContent(PPFragmentUtil.instantiate(this, className, args));
    }

    /**
     * Swaps the top fragment instead of stacking. It pops at most one entry, then adds, so a stack
     * of 3 stays at 3 and an empty stack becomes 1. Any exception is logged and not rethrown.
     */
    private void setContent(final Fragment fragment)
    {
        if (fragment == null)
        {
            return;
        }

        logger.d("setContent : " + fragment.getClass().getName());

        mHandler.post(() -> {
            try
            {
                if (getSupportFragmentManager().getBackStackEntryCount() != 0)
                {
                    getSupportFragmentManager().popBackStackImmediate();
                }

                // addContent posts its own transaction, so the add runs one main-loop turn after
                // the pop.
                addContent(fragment);
            }
            catch (Exception e)
            {
                logger.e("setContent error : %s", e.getMessage());
            }
        });
    }

    public void addContent(String className, Bundle args)
    {
        addContent(PPFragmentUtil.instantiate(this, className, args));
    }

    private void addContent(final Fragment fragment)
    {
        if (fragment == null)
        {
            return;
        }

        logger.d("addContent : " + fragment.getClass().getName());

        // Arguments are set before posting, so the fragment never sees null from getArguments().
        if (fragment.getArguments() == null)
        {
            fragment.setArguments(new Bundle());
        }

        mHandler.post(() -> {
            if (fragment instanceof PPFragment)
            {
                int preferredOrientation = ((PPFragment) fragment).getPreferredOrientation();

                if (preferredOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                {
                    // Here the fragment's own orientation is applied only when it states one;
                    // otherwise the current orientation is kept. onBackStackChanged later applies
                    // the intent/config fallback.
                    doRotateScreen(preferredOrientation);
                }
            }

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Set before committing so contentFrag points at the new fragment immediately.
            // onBackStackChanged reassigns it once the commit lands.
            contentFrag = fragment;
            ft.replace(R.id.pp_content, contentFrag, PP_STACK_TAG);
            // Each added fragment gets its own back-stack entry, which the back callback pops one
            // at a time.
            ft.addToBackStack(null);
            // Allows the commit even after state has been saved, instead of throwing, at the cost
            // of possibly losing this transaction on recreation.
            ft.commitAllowingStateLoss();
        });
    }

    protected void doRotateScreen(int orientation)
    {
        // Every branch passes the same value to setRequestedOrientation, so the result equals
        // setRequestedOrientation(orientation) for any input.
        switch (orientation)
        {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;

            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;

            default:
                setRequestedOrientation(orientation);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // PPCallbackManager gets the result first. The current fragment only receives it when the
        // manager returns false.
        if (!PPCallbackManager.onActivityResult(requestCode, resultCode, data) && contentFrag != null)
        {
            contentFrag.onActivityResult(requestCode, resultCode, data);
        }
    }
}
