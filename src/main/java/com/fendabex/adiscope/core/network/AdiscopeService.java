/*
 * Declares the ad server's endpoints as annotated methods, each returning an Executor typed with
 * its response body. @Path fills a placeholder such as {unitId} in the route, and @Field supplies
 * the request parameters. The offerwall v2 calls run in order: entry check, then top carousel and
 * tab pages, then item detail, join, complete and done, all keyed by groupId, campaignKey and
 * network.
 */
package com.fendabex.adiscope.core.network;

import com.fendabex.adiscope.core.model.RewardedInterstitialMediaInfo;
import com.fendabex.adiscope.core.model.RewardedInterstitialUnitInfo;
import com.fendabex.adiscope.core.model.SessionInit;
import com.fendabex.adiscope.core.model.SponsorshipValidateItem;
import com.fendabex.adiscope.core.model.adv.CompleteOffer;
import com.fendabex.adiscope.core.model.adv.OfferwallLandingInfo;
import com.fendabex.adiscope.core.model.adv.OfferwallEntryValidationResult;
import com.fendabex.adiscope.core.model.adv.OfferwallUnitInfo;
import com.fendabex.adiscope.core.model.offerwallv2.response.CampaignDoneResult;
import com.fendabex.adiscope.core.model.offerwallv2.response.OfferwallItemDetail;
import com.fendabex.adiscope.core.model.offerwallv2.response.TabItems;
import com.fendabex.adiscope.core.model.offerwallv2.response.TopCarousel;
import com.fendabex.adiscope.model.UnitStatus;
import com.fendabex.adiscope.util.nrest.Executor;
import com.fendabex.adiscope.util.nrest.Http.Field;
import com.fendabex.adiscope.util.nrest.Http.GET;
import com.fendabex.adiscope.util.nrest.Http.POST;
import com.fendabex.adiscope.util.nrest.Http.Path;

/**
 * The ad server's API, implemented by NRest. Every call but sessionInit carries the session's
 * Authorization header.
 */
public interface AdiscopeService {

    /**
     * Every parameter is a String, so callers format sessionTime and compute the signature before
     * the call.
     */
    @POST("/v2/session/init")
    Executor<SessionInit> sessionInit(@Field("mediaId") String mediaId, @Field("udid") String udid,
                                      @Field("adid") String adid, @Field("sessionTime") String sessionTime,
                                      @Field("signature") String signature, @Field("packageName") String packageName);

    /**
     * The video, offerwall and rewarded-interstitial status calls share the UnitStatus body and
     * differ only in the route segment.
     */
    @GET("/v2/unit/video/{unitId}/status")
    Executor<UnitStatus> getVideoUnitStatus(@Path("unitId") String unitId, @Field("mediaId") String mediaId);

    @GET("/v2/unit/offerwall/{unitId}/status")
    Executor<UnitStatus> getOfferwallUnitStatus(@Path("unitId") String unitId, @Field("mediaId") String mediaId);

    /**
     * A Void body means the caller only learns whether the reward request succeeded or failed.
     */
    @POST("/v2/reward/rewarded-interstitial")
    Executor<Void> postRequestRewardedInterstitialReward(@Field("unitId") String unitId, @Field("network") String network,
                                                         @Field("instanceName") String instanceName,
                                                         @Field("videoToken") String videoToken, @Field("userId") String userId);

    /**
     * Unlike the rewarded-interstitial reward call, this one also sends ui, referrer and ms, plus
     * nativeFlag as a boolean and reportable as an int.
     */
    @POST("/v2/reward/video")
    Executor<Void> postRequestVideoReward(@Field("unitId") String unitId, @Field("network") String network,
                                          @Field("instanceName") String instanceName, @Field("videoToken") String videoToken,
                                          @Field("userId") String userId, @Field("ui") String ui,
                                          @Field("referrer") String referrer, @Field("ms") String ms,
                                          @Field("nativeFlag") boolean nativeFlag, @Field("reportable") int reportable);

    /**
     * mediaId is an int here, while the status calls take it as a String; data is sent as one text
     * field.
     */
    @POST("/v2/event")
    Executor<Void> postEvent(@Field("mediaId") int mediaId, @Field("name") String name, @Field("data") String data);

    /**
     * Same UnitStatus body as the video and offerwall status calls.
     */
    @GET("/v2/unit/rewarded-interstitial/{unitId}/status")
    Executor<UnitStatus> getRewardedInterstitialUnitStatus(@Path("unitId") String unitId, @Field("mediaId") String mediaId);

    /**
     * Takes no parameters, so the session's Authorization header alone identifies the media.
     */
    @GET("/v2/rewarded-interstitial/media")
    Executor<RewardedInterstitialMediaInfo> getRewardedInterstitialMediaInfo();

    /**
     * userId is marked encoded, so the caller must pass an id that is already encoded; checkParam
     * goes through unchanged.
     */
    @GET("/v2/rewarded-interstitial/unit/{unitId}")
    Executor<RewardedInterstitialUnitInfo> getRewardedInterstitialUnitInfo(@Path("unitId") String unitId, @Field("version") String version,
                                                                           @Field("childYN") String childYN, @Field(value = "userId", encoded = true) String userId,
                                                                           @Field("checkParam") String checkParam);

    /**
     * traceId links this view report to the impression being counted.
     */
    @POST("/v2/rewarded-interstitial/stats/view")
    Executor<Void> postRewardedInterstitialStatsView(@Field("unitId") String unitId, @Field("network") String network,
                                                     @Field("instanceName") String instanceName,
                                                     @Field(value = "userId", encoded = true) String userId,
                                                     @Field("traceId") String traceId);

    /**
     * Here userId is not marked encoded, unlike the offerwall v2 detail, join, complete and done
     * calls.
     */
    @GET("/v2/offerwall/unit/{unitId}")
    Executor<OfferwallUnitInfo> getOfferwallUnitInfo(@Path("unitId") String unitId, @Field("childYN") String childYN,
                                                     @Field("userId") String userId);

    // The offerwall list screen (core.carousel.OfferwallViewModel).
    @POST("/v2/offerwall/{unitId}/entry")
    Executor<OfferwallEntryValidationResult> postOfferwallV2EntryValidation(@Path("unitId") String unitId, @Field("userId") String userId,
                                                                            @Field("restricted") boolean restricted, @Field("model") String model,
                                                                            @Field("installer") String installer);

    /**
     * The TopCarousel response gives the layout type name, the auto-paging flag and interval, and
     * the campaigns; missing values fall back to the model's defaults.
     */
    @GET("/v2/offerwall/{unitId}/carousel")
    Executor<TopCarousel> getOfferwallV2TopCarousel(@Path("unitId") String unitId, @Field("userId") String userId);

    /** One page of a tab in the given order; the first page also carries the tab's curation. */
    @GET("/v2/offerwall/{unitId}/tab/{tabName}")
    Executor<TabItems> getOfferwallV2TabItems(@Path("unitId") String unitId, @Path("tabName") String tabName, @Field("sort") String sort,
                                              @Field("page") int page, @Field("size") int size, @Field("userId") String userId,
                                              @Field("itemKey") String itemKey);

    // The offerwall detail (core.offerwall2.OfferwallViewModel); userId is the encoded full user id.
    @POST("/v2/offerwall/item/detail")
    Executor<OfferwallItemDetail> postOfferwallV2ItemDetail(@Field("groupId") int groupId, @Field("campaignKey") String campaignKey,
                                                            @Field(value = "userId", encoded = true) String userId, @Field("network") String network);

    /**
     * itemCategory is sent as an int alongside the sponsorship's groupId.
     */
    @POST("/v2/offerwall/sponsorship/validate")
    Executor<SponsorshipValidateItem> sponsorshipValidateItemV2(@Field("groupId") int groupId, @Field("itemCategory") int itemCategory,
                                                                @Field(value = "userId", encoded = true) String userId);

    /**
     * type is an int code that tells the server which kind of completion is being reported.
     */
    @POST("/v2/offerwall/complete")
    Executor<CompleteOffer> requestComplete(@Field(value = "userId", encoded = true) String userId, @Field("network") String network,
                                            @Field("campaignKey") String campaignKey, @Field("type") int type);

    /**
     * The Java parameter rewardedCheckParam is sent under the field name checkParam; sub4 is the
     * only int among the sub fields.
     */
    @POST("/v2/offerwall/join")
    Executor<OfferwallLandingInfo> getRequestJoin(@Field(value = "userId", encoded = true) String userId, @Field("campaignKey") String campaignKey,
                                                  @Field("network") String network, @Field("groupId") int groupId,
                                                  @Field("autoComplete") boolean autoComplete, @Field("checkParam") String rewardedCheckParam,
                                                  @Field("version") String version, @Field("sub1") String sub1, @Field("sub2") String sub2,
                                                  @Field("sub3") String sub3, @Field("sub4") int sub4, @Field("sub5") String sub5,
                                                  @Field("sub6") String sub6);

    /**
     * Takes the same four keys as the item detail call and returns the CampaignDoneResult type
     * that OfferwallItemDetail carries as doneInfo.
     */
    @POST("/v2/offerwall/done")
    Executor<CampaignDoneResult> postCampaignDoneResult(@Field("groupId") int groupId, @Field("campaignKey") String campaignKey,
                                                        @Field(value = "userId", encoded = true) String userId, @Field("network") String network);
}
