/*
 * Parses the offerwall configuration, a JSON array of objects with ad_company_name and main
 * fields, into a map from AD_TYPE to AdItem, and picks a main type. The activity builds one
 * instance per launch and asks it which tabs to show, how many entries exist and which page opens
 * first. The user id is kept in a static field, so fragments can read it without a reference to
 * this object.
 */
package com.tortara.games.npsofferwall;

import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NPSOfferwallProperties
{
    private static String LOGTAG = "NPSOfferwall";
    /**
     * Shared by all instances: the last setUserId call wins, and the value is "" until one is
     * made.
     */
    public static String USER_ID = "";

    private final String AD_COMPANY_KEY = "ad_company_name";
    private final String AD_MAIN_KEY    = "main";
    private HashMap<NPSOfferwallActivity.AD_TYPE, AdItem> mAdMaps;
    private String mOrigProperties;
    private NPSOfferwallActivity.AD_TYPE mMainType = NPSOfferwallActivity.AD_TYPE.NONE_AD_TYPE;

    public class AdItem {
        public NPSOfferwallActivity.AD_TYPE mType;
        public String mTypeStr;
        public boolean mFlagMain;

        /**
         * Exact, case-sensitive codes: "AD" maps to IGAW, "TN" to TNK and "AP" to APPANG. Any
         * other code gives NONE_AD_TYPE, and then mTypeStr stays null and mFlagMain stays false.
         */
        AdItem(String typeStr, boolean main)
        {
            if ( typeStr.compareTo("AD")==0 )
                mType = NPSOfferwallActivity.AD_TYPE.IGAW;
            else
            if ( typeStr.compareTo("TN")==0 )
                mType = NPSOfferwallActivity.AD_TYPE.TNK;
            else
            if ( typeStr.compareTo("AP")==0)
                mType = NPSOfferwallActivity.AD_TYPE.APPANG;
            else
                mType = NPSOfferwallActivity.AD_TYPE.NONE_AD_TYPE;

            if ( mType != NPSOfferwallActivity.AD_TYPE.NONE_AD_TYPE ) {
                mTypeStr = typeStr;
                mFlagMain = main;
            }
        }

        @Override
        public String toString() {
            return "{" + AD_COMPANY_KEY + ":" + mTypeStr + ", " + AD_MAIN_KEY + ":" + mFlagMain + "}";
        }
    }

    NPSOfferwallProperties(String jsonString)
    {
        mOrigProperties = jsonString;

        mAdMaps      = new HashMap<NPSOfferwallActivity.AD_TYPE, AdItem>();

        if (  jsonString != null )
        {
            try {
                // "[{ad_company_name:AD , main:false},{ad_company_name:TN , main:false},{ad_company_name:AP , main:false}]";
                JSONArray arr = new JSONArray(jsonString);

                for (int i = 0; i < arr.length(); i++) {
                    JSONObject jsonItem = arr.getJSONObject(i);
                    AdItem item = new AdItem(jsonItem.getString(AD_COMPANY_KEY), jsonItem.getBoolean(AD_MAIN_KEY));

                    // Keyed by type, so a repeated code replaces the earlier item, and an unknown
                    // code is stored under NONE_AD_TYPE. Example: AD false, then TN true gives
                    // IGAW as main after the first entry and TNK after the second.
                    mAdMaps.put(item.mType, item);

                    // If several entries are marked main, the last one wins; until one is, the
                    // first known entry is the main one.
                    if ( jsonItem.getBoolean(AD_MAIN_KEY) == true || mMainType == NPSOfferwallActivity.AD_TYPE.NONE_AD_TYPE )
                    {
                        mMainType   = item.mType;
                    }
                }

            } catch (Exception e) {
                // A parse error or a missing key ends the loop; entries parsed before the failure
                // stay in the map.
                e.printStackTrace();
            }

            Log.d(LOGTAG, "list count : " + mAdMaps.size()+", mainType:"+mMainType);
        }
    }

    public NPSOfferwallActivity.AD_TYPE getMainItemType()
    {
        return mMainType;
    }

    public boolean existAdType(NPSOfferwallActivity.AD_TYPE type) {
        return (mAdMaps.get(type) != null);
    }
    /**
     * Returns null for a type absent from the configuration, which the activity uses to hide that
     * tab.
     */
    public AdItem getAdItem(NPSOfferwallActivity.AD_TYPE type)
    {
        return mAdMaps.get(type);
    }

    public AdItem getMainItem()
    {
        return mAdMaps.get(mMainType);
    }

    public int getAdListCount() {
        return mAdMaps.size();
    }

    public void setUserId(String userId) {
        USER_ID = userId;
    }

    public String getUserId() {
        return USER_ID;
    }
}
