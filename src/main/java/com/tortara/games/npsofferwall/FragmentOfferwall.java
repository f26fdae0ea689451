/*
 * Builds one offerwall page for the single ad network named by the AD_TYPE stored in its
 * arguments. makeInstance puts the type into a Bundle, and onCreateView reads it back, inflates
 * the shared frame and mounts that network's view into it: an IGAW layout, a TNK list view that
 * starts loading at once, or an embedded APPANG layout. onHiddenChanged and onResume report the
 * page as shown to the listener held by NPSOfferwallCallback. onResume and onDestroy also pass
 * lifecycle events to the IGAW and APPANG views. isHidden, set by the activity's hide and show
 * transactions, stops a hidden page from reporting itself or resuming its view.
 */
package com.tortara.games.npsofferwall;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.igaworks.adpopcorn.IgawAdpopcornExtension;
import com.igaworks.adpopcorn.activity.layout.ApOfferWallLayout;
import com.igaworks.adpopcorn.style.ApStyleManager;
import com.nextapps.naswall.NASWall;
import com.tnkfactory.ad.AdListView;
import com.tnkfactory.ad.TnkAdListener;
import com.tnkfactory.ad.TnkSession;
import com.tnkfactory.ad.TnkStyle;

public class FragmentOfferwall extends Fragment
{
    /**
     * Prefix joined with mTypeStr or "tnkad" to give each page its own log tag.
     */
    private static String LOGTAG = "NPSOfferwall_";
    private static String BUNDLE_AD_TYPE = "AD_TYPE";
    /**
     * Set in onCreateView and null before it; for a TNK page it is "test_TNK", so the log tag
     * becomes "NPSOfferwall_test_TNK".
     */
    String mTypeStr;

    AdListView tnkAd;
    ApOfferWallLayout adpopcorn;
    ViewGroup vg;
    /**
     * Changed only by onHiddenChanged, so a newly added page counts as visible.
     */
    boolean isHidden = false;
    /**
     * Stays NONE_AD_TYPE until arguments are read; with that type no branch matches and the frame
     * stays empty.
     */
    NPSOfferwallActivity.AD_TYPE mType = NPSOfferwallActivity.AD_TYPE.NONE_AD_TYPE;

    /**
     * The type travels in the arguments Bundle rather than a field, so it survives when the
     * fragment manager recreates the page through the no-argument constructor.
     */
    public static FragmentOfferwall makeInstance(NPSOfferwallActivity.AD_TYPE type)
    {
        FragmentOfferwall fragment = new FragmentOfferwall();
        Bundle                  param = new Bundle();
        param.putSerializable(BUNDLE_AD_TYPE, type);
        fragment.setArguments(param);
        return fragment;
    }

    /**
     * Needed by the framework to recreate the fragment; all state comes from the arguments.
     */
    public FragmentOfferwall()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Bundle bundle = getArguments();
        if (bundle != null) {

            mType = (NPSOfferwallActivity.AD_TYPE)bundle.getSerializable(BUNDLE_AD_TYPE);
        }

        View     view    = inflater.inflate(R.layout.nps_offerwall_fragment, container, false);
        vg           = view.findViewById(R.id.offerwallFrame);
        // Built after mType is read, so the tag reflects the real network.
        mTypeStr  = "test_"+NPSOfferwallActivity.getTagByType(mType);

        if ( mType == NPSOfferwallActivity.AD_TYPE.IGAW )
        {
            ApStyleManager.setThemeColor(getResources().getColor(R.color.nps_bgcolor));
            adpopcorn       = new ApOfferWallLayout(getActivity());
            vg.addView(adpopcorn);
            IgawAdpopcornExtension.setCustomOfferwallLayout(getActivity(), adpopcorn, true);
            IgawAdpopcornExtension.setOfferwallImpressions(getActivity());
        } else if ( mType == NPSOfferwallActivity.AD_TYPE.TNK )
        {
            // These TnkStyle fields are set through the class, so they are global and affect every
            // TNK list view created afterwards; they must be set before createAdListView.
            TnkStyle.AdWall.Header.height = 0;

            // One 70 by 30 size is shared by the list item tag and the detail tag.
            int tnk_btn_width = 70;
            int tnk_btn_height = 30;
            TnkStyle.AdWall.Item.Tag.width = tnk_btn_width;
            TnkStyle.AdWall.Item.Tag.height = tnk_btn_height;

            TnkStyle.AdWall.Item.Tag.pointLabelFormat = "{point}{unit}";
            TnkStyle.AdWall.Item.Tag.confirmLabelFormat = "설치확인";

            TnkStyle.AdWall.Detail.Body.Tag.width = tnk_btn_width;
            TnkStyle.AdWall.Detail.Body.Tag.height = tnk_btn_height;
            TnkStyle.AdWall.Detail.Body.Tag.pointLabelFormat = "{point}{unit}";

            tnkAd           = TnkSession.createAdListView(getActivity(), false);
            // The listener is attached before the view is added and loaded, so the load's own
            // callbacks are logged.
            setTnkListener();
            vg.addView(tnkAd);
            tnkAd.loadAdList();

        } else if ( mType == NPSOfferwallActivity.AD_TYPE.APPANG )
        {
            LayoutInflater li = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with vg as root attaches the layout inside vg and returns vg, so the
            // lookup below searches the attached views.
            View appang_view = li.inflate(R.layout.appang_layout, vg);

            RelativeLayout appang_offerwall = appang_view.findViewById(R.id.appangOfferwall);
            // USER_ID is the static value the activity wrote through
            // NPSOfferwallProperties.setUserId before any page was created.
            NASWall.embed(appang_offerwall, NPSOfferwallProperties.USER_ID);

        }

        return view;
    }

    /**
     * Needs tnkAd to be non-null, so it is called only from the TNK branch after createAdListView.
     */
    public void setTnkListener()
    {
        tnkAd.setListener(new TnkAdListener()
        {
            @Override
            public void onFailure(int errorCode)
            {
                Log.d(LOGTAG+"tnkad", "#### onFailure "+errorCode);
            }

            @Override
            public void onClose(int type)
            {
                Log.d(LOGTAG+"tnkad", "#### onClose "+type);
            }

            @Override
            public void onShow()
            {
                Log.d(LOGTAG+"tnkad", "#### onShow ");
            }

            @Override
            public void onLoad()
            {
                Log.d(LOGTAG+"tnkad", "#### onLoad ");
            }
        });
    }

    /**
     * Called when the activity's clickedTab hides or shows this page; showing it again reports
     * onShow with this page's type.
     */
    @Override
    public void onHiddenChanged(boolean hidden)
    {
        Log.d(LOGTAG+mTypeStr, ">>> hidden : " + hidden);
        isHidden    = hidden;
        if (isHidden == false && NPSOfferwallCallback.getCallback() != null)
            NPSOfferwallCallback.getCallback().onShow(mType);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.d(LOGTAG+mTypeStr, ">>> onPause");
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Log.d(LOGTAG+mTypeStr, ">>> onStop");
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        Log.d(LOGTAG+mTypeStr, ">>> onDestroyView");
    }

    /**
     * Only IGAW pages have a teardown call here; the other networks' views are released with the
     * view hierarchy.
     */
    @Override
    public void onDestroy()
    {
        Log.d(LOGTAG+mTypeStr, ">>> onDestroy");
        super.onDestroy();
        if ( mType == NPSOfferwallActivity.AD_TYPE.IGAW && adpopcorn != null )
        {
            adpopcorn.destroy();
        }
    }

    /**
     * Reports onShow on every resume of a visible page, for example when it first opens and again
     * when the app returns to the foreground, so the listener can get repeated onShow calls for
     * the same type. Hidden tabs skip both the report and the network resume.
     */
    @Override
    public void onResume()
    {
        Log.d(LOGTAG+mTypeStr, ">>> onResume "+NPSOfferwallActivity.getTagByType(mType));
        super.onResume();
        if ( !isHidden )
        {
            if ( NPSOfferwallCallback.getCallback() !=null)
                NPSOfferwallCallback.getCallback().onShow(mType);
            Log.d(LOGTAG+mTypeStr, ">>> is show ");

            if ( mType == NPSOfferwallActivity.AD_TYPE.IGAW && adpopcorn != null )
            {
                adpopcorn.resume(false);
            }

            if ( mType == NPSOfferwallActivity.AD_TYPE.APPANG )
            {
                NASWall.embedOnResume();
            }
        }
    }
}
