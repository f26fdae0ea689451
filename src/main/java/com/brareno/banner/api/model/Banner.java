/*
 * Gson model of one banner from the banner endpoints. Each field is filled from the JSON key in
 * its SerializedName and is read through getters only. PPBannerImpl uses the banner id as the key
 * under which the user's hiding of a banner is stored.
 */
package com.brareno.banner.api.model;

import com.brareno.network.api.model.YN;
import com.google.gson.annotations.SerializedName;

/**
 * One banner: an image ("IMG") or an HTML page, with the days the user may hide it for (0: no
 * hiding).
 */
public class Banner {
    @SerializedName("app_banner_id")
    private long appBannerId;

    @SerializedName("app_banner_cd")
    private String appBannerCd;

    @SerializedName("html_url")
    private String htmlUrl;

    @SerializedName("img_url")
    private String imgUrl;

    @SerializedName("link_url")
    private String linkUrl;

    @SerializedName("inner_web_view_yn")
    private YN innerWebViewYn;

    /**
     * When the JSON has no such key this stays 0, Gson's default for a long.
     */
    @SerializedName("hide_days")
    private long hideDays;

    public long getAppBannerId() {
        return appBannerId;
    }

    public String getAppBannerCd() {
        return appBannerCd;
    }

    public String getHtmlUrl() {
        return htmlUrl;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public YN getInnerWebViewYn() {
        return innerWebViewYn;
    }

    public long getHideDays() {
        return hideDays;
    }
}
