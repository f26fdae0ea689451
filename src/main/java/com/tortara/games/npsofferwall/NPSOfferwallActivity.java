/*
 * Hosts the offerwall screen: a close button, a tab row with one button per configured network,
 * and a frame that holds one FragmentOfferwall per network. onCreate reads the user id and
 * configuration from the intent into NPSOfferwallProperties, builds the tabs, starts the network
 * SDKs and adds the main network's page. A tab click updates the button states through
 * selectedTabBtn, then clickedTab hides the current page and shows or creates the chosen one,
 * found by the fragment tag from getTagByType. mPrevType tracks the visible page and is saved
 * across recreation, and destroying the activity reports onClose to the registered listener.
 */
package com.tortara.games.npsofferwall;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.igaworks.IgawCommon;
import com.nextapps.naswall.NASWall;
import com.tnkfactory.ad.TnkSession;

public class NPSOfferwallActivity extends FragmentActivity
{
    private static  String LOGTAG       = "NPSOfferwall";
    public  static  String USER_ID      = "UserId";
    public  static  String CONFIG       = "Configuration";
    private static  String IGAW_TAG     = "IGAW";
    private static  String TNK_TAG      = "TNK";
    private static  String APPANG_TAG   = "APPANG";
    private static  String PREV_TYPE    = "PrevType";

    /**
     * Maps a type to both the fragment tag and the log label, for example TNK to "TNK";
     * NONE_AD_TYPE or null gives "NONE".
     */
    public static String getTagByType(AD_TYPE type )
    {
        return type==AD_TYPE.TNK?TNK_TAG:
               type==AD_TYPE.IGAW?IGAW_TAG:
               type==AD_TYPE.APPANG?APPANG_TAG:"NONE";
    }

    /**
     * NONE_AD_TYPE marks an unknown company code and the state where no main type is chosen yet.
     */
    public enum AD_TYPE
    {
        NONE_AD_TYPE, 
        IGAW, 
        TNK,
        APPANG
    }

    /**
     * Starts as IGAW, but onCreate replaces it with the configured main type whenever any entry
     * exists.
     */
    AD_TYPE mDefault = AD_TYPE.IGAW;
    /**
     * Type of the page now visible; clickedTab compares against it and hides its fragment.
     */
    AD_TYPE mPrevType;

    private NPSOfferwallProperties mConfig;
    private LinearLayout mContentsLayout;
    private String mUserId;
    private FragmentManager fm;
    /**
     * Number of map entries: 0 shows the no-ad panel, and 1 hides the tab row while still showing
     * that single page.
     */
    private int mAdListCount = 0;

    private Button mAdpopcornTab = null;
    private Button mTnkTab = null;
    private Button mAppangTab = null;

    /**
     * Must run before setLayout, which reads mConfig. mConfig.setUserId also writes the static
     * USER_ID that APPANG pages read.
     */
    private void setConfigurations(Intent i)
    {
        mUserId = i.getStringExtra(USER_ID);
        mConfig = new NPSOfferwallProperties(i.getStringExtra(CONFIG));
        mConfig.setUserId(mUserId);
    }

    private void setLayout()
    {
        LinearLayout closeBtn = findViewById(R.id.offerwall_close_btn_layout);

        closeBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOGTAG, "click closed btn");
                finish();
            }
        });

        // Counts map keys, and these can include a NONE_AD_TYPE key from an unknown code; for
        // example, entries AD and XX give 2 and show a tab row with only the IGAW tab.
        mAdListCount = mConfig.getAdListCount();

        mContentsLayout = findViewById(R.id.offerwall_contents_layout);

        // With the tab row gone, the tab button fields stay null and setSelected skips them.
        if ( mAdListCount < 2 ) {
            mContentsLayout.setVisibility(View.GONE);
        }
        else {
            setAdpopcornTab();
            setTnkTab();
            setAppangTab();
            // The entry marked main, or else the first known one, so a tab is always selected.
            mDefault = mConfig.getMainItemType();

            selectedTabBtn(mDefault);
        }
    }

    private void setPaddingVisible(int id, int visible) {
        RelativeLayout sep_layout = findViewById(id);
        sep_layout.setVisibility(visible);
    }

    private boolean setAdpopcornTab() {
        boolean ret = false;
        RelativeLayout adpopcorn_layout = findViewById(R.id.layout_adpopcorn);
        NPSOfferwallProperties.AdItem item = mConfig.getAdItem(AD_TYPE.IGAW);

        if (item == null) {
            adpopcorn_layout.setVisibility(View.GONE);
            // The first separator goes with the IGAW tab, so it is hidden whenever IGAW is absent.
            setPaddingVisible(R.id.layout_seperator1, View.GONE);
        } else {
            setPaddingVisible(R.id.layout_seperator1, View.VISIBLE);

            mAdpopcornTab = findViewById(R.id.btn_tab_adpopcorn);
            mAdpopcornTab.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedTabBtn(AD_TYPE.IGAW);
                    clickedTab(AD_TYPE.IGAW);
                }
            });

            ret = true;
        }

        return ret;
    }

    private boolean setTnkTab() {
        boolean ret = false;
        RelativeLayout tnk_layout = findViewById(R.id.layout_tnk);
        NPSOfferwallProperties.AdItem item = mConfig.getAdItem(AD_TYPE.TNK);

        if (item == null) {
            tnk_layout.setVisibility(View.GONE);
        } else {
            // The second separator sits between the TNK and APPANG tabs, so it is shown only when
            // both are configured.
            if (mConfig.existAdType(AD_TYPE.APPANG)) {
                setPaddingVisible(R.id.layout_seperator2, View.VISIBLE);
            }

            mTnkTab = findViewById(R.id.btn_tab_tnk);
            mTnkTab.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedTabBtn(AD_TYPE.TNK);
                    clickedTab(AD_TYPE.TNK);
                }
            });

            ret = true;
        }

        return ret;
    }

    private boolean setAppangTab() {
        boolean ret = false;
        RelativeLayout appang_layout = findViewById(R.id.layout_appang);
        NPSOfferwallProperties.AdItem item = mConfig.getAdItem(AD_TYPE.APPANG);

        if (item == null) {
            appang_layout.setVisibility(View.GONE);
        }
        else {
            mAppangTab = findViewById(R.id.btn_tab_appang);

            mAppangTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedTabBtn(AD_TYPE.APPANG);
                    clickedTab(AD_TYPE.APPANG);
                }
            });

            ret = true;
        }

        return ret;
    }

    /**
     * The selected button is also disabled, so clicking the current tab again does nothing. Null
     * buttons for networks that are not configured are skipped.
     */
    private void setSelected(boolean isSelected, Button btn) {
        if (btn != null) {
            btn.setSelected(isSelected);
            btn.setEnabled(!isSelected);
        }
    }

    /**
     * NONE_AD_TYPE or null matches no branch and leaves every button unchanged.
     */
    private void selectedTabBtn(AD_TYPE type) {
        if (type == AD_TYPE.IGAW) {
            setSelected(true, mAdpopcornTab);
            setSelected(false, mTnkTab);
            setSelected(false, mAppangTab);
        } else if (type == AD_TYPE.TNK) {
            setSelected(false, mAdpopcornTab);
            setSelected(true, mTnkTab);
            setSelected(false, mAppangTab);
        } else if (type == AD_TYPE.APPANG) {
            setSelected(false, mAdpopcornTab);
            setSelected(false, mTnkTab);
            setSelected(true, mAppangTab);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.npsofferwall);
        // Order matters: setLayout and the count check below both depend on mConfig built here.
        setConfigurations(getIntent());
        setLayout();

        // A null configuration or one that fails before its first entry leaves the map empty, so
        // only the no-ad panel is shown and no SDK is started.
        if ( mAdListCount == 0 )
        {
            LinearLayout noAdLayout = findViewById(R.id.no_ad_offerwall);
            FrameLayout fraLayout   = findViewById(R.id.fragment_place);
            fraLayout.setVisibility(View.GONE);
            noAdLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            // Repeated here because setLayout sets mDefault only when there are 2 or more entries;
            // with a single entry this is where that type becomes the default.
            mDefault = mConfig.getMainItemType();
            mPrevType   = mDefault;
            Log.d(LOGTAG, "default type : "+getTagByType(mDefault)+", prev:"+mPrevType);
            IgawCommon.startApplication(this);
            TnkSession.applicationStarted(this);

            boolean TestMode = false;

            NASWall.init(this, TestMode);

            // The user id is passed to IGAW and TNK only when it is non-empty; APPANG gets it
            // through the static USER_ID instead.
            if( mUserId != null && !mUserId.isEmpty() ) {
                IgawCommon.setUserId(mUserId);
                TnkSession.setUserName(this, mUserId);
            }
            fm = getSupportFragmentManager();
            // When recreated, the manager restores the fragments itself; only the type that was
            // showing is read back.
            if ( savedInstanceState != null ) {
                mPrevType = (AD_TYPE)savedInstanceState.getSerializable(PREV_TYPE);
                selectedTabBtn(mPrevType);
            } else {
                // On first creation only the main page is built; the other pages are created the
                // first time their tab is clicked.
                Fragment nowView = FragmentOfferwall.makeInstance(mDefault);
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.add(R.id.fragment_place, nowView, NPSOfferwallActivity.getTagByType(mDefault));
                fragmentTransaction.commitAllowingStateLoss();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Restored in onCreate so the right tab is selected again after recreation.
        outState.putSerializable(PREV_TYPE, mPrevType);
    }

    /**
     * Example: with IGAW visible, a first click on TNK hides the IGAW fragment, finds no "TNK"
     * fragment and adds a new one. A later click on IGAW hides TNK and shows the existing IGAW
     * fragment, whose onHiddenChanged(false) reports onShow(IGAW). fm is always set here, because
     * tabs exist only when entries were configured.
     */
    public void clickedTab(AD_TYPE clicked)
    {
        if ( clicked == mPrevType )
            return;
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        Log.d(LOGTAG, ">> clickedTab << prevType:"+mPrevType+", clickType:"+clicked);
        Fragment hide = fm.findFragmentByTag(getTagByType(mPrevType));
        if ( hide != null )
            fragmentTransaction.hide(hide);
        Fragment show = fm.findFragmentByTag(getTagByType(clicked));
        if ( show == null )
        {
            show = FragmentOfferwall.makeInstance(clicked);
            fragmentTransaction.add(R.id.fragment_place, show, getTagByType(clicked));
        }
        else
        {
            fragmentTransaction.show(show);
        }
        fragmentTransaction.commit();
        // Updated after the commit so the next click hides this page.
        mPrevType = clicked;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d(LOGTAG, "onResume");
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.d(LOGTAG, "onPause");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.d(LOGTAG, "onDestroy");
        // Runs on every destroy, whether from the close button, back navigation or recreation.
        if ( NPSOfferwallCallback.getCallback() != null )
            NPSOfferwallCallback.getCallback().onClose();
    }
}
