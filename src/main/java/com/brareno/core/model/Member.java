/*
 * A serializable member record that adds profile, authentication, contact and status fields to
 * BasicMember, exposed through plain getters and setters. Java serialization goes through custom
 * writeObject and readObject methods. Default serialization carries the fields declared here
 * except extraInfos, which is written after them as JSON text and parsed back on read. Writing and
 * reading must keep the same order: the default fields first, then exactly one String or null.
 * toString prints every field declared in this class but none inherited from BasicMember.
 */
package com.brareno.core.model;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brareno.auth.request.api.model.Contact;
import com.brareno.network.api.model.YN;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * Default serialization also writes options, contact and the Date and YN fields. A write therefore
 * succeeds only when the Contact instance and every value in the options map are themselves
 * serializable; otherwise a NotSerializableException is thrown.
 */
public class Member extends BasicMember implements Serializable {

    private String email;
    private YN isEmailAuth;
    /**
     * A primitive, so a member whose app id was never set reports 0 rather than null.
     */
    private int recentAppId;
    private Date lastMsgDt;
    private YN adultAuthYn;
    private String recentAppTitle;
    private Date recentLoginDt;
    private Date adultAuthDt;
    private String feeling;
    /**
     * Kept as a Gson JsonObject, so its keys are untyped and a reader has to check that a key
     * exists before using it. JsonObject is not Serializable, so writeObject and readObject carry
     * it as its JSON text.
     */
    private JsonObject extraInfos;
    private YN anonymousYn;
    private String friendAcceptCd;
    /**
     * The setter keeps the caller's map and the getter returns that same instance. A change made
     * through either reference is seen by this member and is serialized with it.
     */
    private Map<String, Object> options;
    private String regPath;
    private Date crtDt;
    private Date updDt;
    private String statusCd;
    private YN newMsgYn;
    /**
     * This and the next three flags are primitives, so they default to false until set.
     */
    private boolean contactRequirePhoneAuth;
    private boolean contactRequireImport;
    private boolean contactFriendMapping;
    private boolean contactRequirePhoneAuthConfirm;
    private Contact contact;
    private String pmangUsn;
    private String ci;
    private String snsUserSrl;
    private boolean sanction;
    private String profileImgUrlRaw;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public YN getIsEmailAuth() {
        return isEmailAuth;
    }

    public void setIsEmailAuth(YN isEmailAuth) {
        this.isEmailAuth = isEmailAuth;
    }

    public int getRecentAppId() {
        return recentAppId;
    }

    public void setRecentAppId(int recentAppId) {
        this.recentAppId = recentAppId;
    }

    public Date getLastMsgDt() {
        return lastMsgDt;
    }

    public void setLastMsgDt(Date lastMsgDt) {
        this.lastMsgDt = lastMsgDt;
    }

    public YN getAdultAuthYn() {
        return adultAuthYn;
    }

    public void setAdultAuthYn(YN adultAuthYn) {
        this.adultAuthYn = adultAuthYn;
    }

    public String getRecentAppTitle() {
        return recentAppTitle;
    }

    public void setRecentAppTitle(String recentAppTitle) {
        this.recentAppTitle = recentAppTitle;
    }

    public Date getRecentLoginDt() {
        return recentLoginDt;
    }

    public void setRecentLoginDt(Date recentLoginDt) {
        this.recentLoginDt = recentLoginDt;
    }

    public Date getAdultAuthDt() {
        return adultAuthDt;
    }

    public void setAdultAuthDt(Date adultAuthDt) {
        this.adultAuthDt = adultAuthDt;
    }

    public String getFeeling() {
        return feeling;
    }

    public void setFeeling(String feeling) {
        this.feeling = feeling;
    }

    /**
     * Returns the live JsonObject, not a copy, so adding keys to it changes this member.
     */
    public JsonObject getExtraInfos() {
        return extraInfos;
    }

    public void setExtraInfos(JsonObject extraInfos) {
        this.extraInfos = extraInfos;
    }

    public YN getAnonymousYn() {
        return anonymousYn;
    }

    public void setAnonymousYn(YN anonymousYn) {
        this.anonymousYn = anonymousYn;
    }

    public String getFriendAcceptCd() {
        return friendAcceptCd;
    }

    public void setFriendAcceptCd(String friendAcceptCd) {
        this.friendAcceptCd = friendAcceptCd;
    }

    public Map<String, Object> getOptions() {
        return options;
    }

    public void setOptions(Map<String, Object> options) {
        this.options = options;
    }

    public String getRegPath() {
        return regPath;
    }

    public void setRegPath(String regPath) {
        this.regPath = regPath;
    }

    public Date getCrtDt() {
        return crtDt;
    }

    public void setCrtDt(Date crtDt) {
        this.crtDt = crtDt;
    }

    public Date getUpdDt() {
        return updDt;
    }

    public void setUpdDt(Date updDt) {
        this.updDt = updDt;
    }

    public String getStatusCd() {
        return statusCd;
    }

    public void setStatusCd(String statusCd) {
        this.statusCd = statusCd;
    }

    public YN getNewMsgYn() {
        return newMsgYn;
    }

    public void setNewMsgYn(YN newMsgYn) {
        this.newMsgYn = newMsgYn;
    }

    public boolean isContactRequirePhoneAuth() {
        return contactRequirePhoneAuth;
    }

    public void setContactRequirePhoneAuth(boolean contactRequirePhoneAuth) {
        this.contactRequirePhoneAuth = contactRequirePhoneAuth;
    }

    public boolean isContactRequireImport() {
        return contactRequireImport;
    }

    public void setContactRequireImport(boolean contactRequireImport) {
        this.contactRequireImport = contactRequireImport;
    }

    public boolean isContactFriendMapping() {
        return contactFriendMapping;
    }

    public void setContactFriendMapping(boolean contactFriendMapping) {
        this.contactFriendMapping = contactFriendMapping;
    }

    public boolean isContactRequirePhoneAuthConfirm() {
        return contactRequirePhoneAuthConfirm;
    }

    public void setContactRequirePhoneAuthConfirm(boolean contactRequirePhoneAuthConfirm) {
        this.contactRequirePhoneAuthConfirm = contactRequirePhoneAuthConfirm;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public String getPmangUsn() {
        return pmangUsn;
    }

    public void setPmangUsn(String pmangUsn) {
        this.pmangUsn = pmangUsn;
    }

    public String getCi() {
        return ci;
    }

    public void setCi(String ci) {
        this.ci = ci;
    }

    public String getSnsUserSrl() {
        return snsUserSrl;
    }

    public void setSnsUserSrl(String snsUserSrl) {
        this.snsUserSrl = snsUserSrl;
    }

    public boolean isSanction() {
        return sanction;
    }

    public void setSanction(boolean sanction) {
        this.sanction = sanction;
    }

    public String getProfileImgUrlRaw() {
        return profileImgUrlRaw;
    }

    public void setProfileImgUrlRaw(String profileImgUrlRaw) {
        this.profileImgUrlRaw = profileImgUrlRaw;
    }

    /**
     * defaultWriteObject would try to write extraInfos as an object field and fail on it. The
     * field is therefore nulled for that call and its JSON text is written afterwards.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // The other fields are written as usual, without the JsonObject, which follows as text.
        JsonObject extra = extraInfos;
        // With the field null, the default write records null for it instead of the JsonObject.
        extraInfos = null;
        try {
            out.defaultWriteObject();
        } finally {
            // Runs in finally, so the in-memory member gets its extras back even when
            // defaultWriteObject throws.
            extraInfos = extra;
        }
        // Null stays null, so a member with no extras reads back with no extras. An empty object
        // is written as "{}" and reads back as an empty JsonObject, so the two cases stay
        // distinct.
        out.writeObject(extra == null ? null : extra.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Restores the default fields. extraInfos comes back as the null that writeObject stored,
        // and the next two lines replace it.
        in.defaultReadObject();
        // The stream must hold a String or null at this position, matching the single writeObject
        // call that follows defaultWriteObject.
        String extra = (String) in.readObject();
        // Text such as {"a":1} becomes a JsonObject with key a. Text that parses to something
        // other than an object, such as [1], makes getAsJsonObject throw IllegalStateException.
        extraInfos = extra == null ? null : JsonParser.parseString(extra).getAsJsonObject();
    }

    @Override
    public String toString() {
        // Most String fields are wrapped in single quotes, while the other values are printed via
        // their own toString. extraInfos therefore appears as compact JSON and options in the
        // map's own format.
        return "Member{" +
                "email='" + email + '\'' +
                ", isEmailAuth=" + isEmailAuth +
                ", recentAppId=" + recentAppId +
                ", lastMsgDt=" + lastMsgDt +
                ", adultAuthYn=" + adultAuthYn +
                ", recentAppTitle='" + recentAppTitle + '\'' +
                ", recentLoginDt=" + recentLoginDt +
                ", adultAuthDt=" + adultAuthDt +
                ", feeling='" + feeling + '\'' +
                ", extraInfos=" + extraInfos +
                ", anonymousYn=" + anonymousYn +
                ", friendAcceptCd='" + friendAcceptCd + '\'' +
                ", options=" + options +
                ", regPath='" + regPath + '\'' +
                ", crtDt=" + crtDt +
                ", updDt=" + updDt +
                ", statusCd='" + statusCd + '\'' +
                ", newMsgYn=" + newMsgYn +
                ", contactRequirePhoneAuth=" + contactRequirePhoneAuth +
                ", contactRequireImport=" + contactRequireImport +
                ", contactFriendMapping=" + contactFriendMapping +
                ", contactRequirePhoneAuthConfirm=" + contactRequirePhoneAuthConfirm +
                ", contact=" + contact +
                ", pmangUsn=" + pmangUsn +
                ", ci='" + ci + '\'' +
                ", snsUserSrl='" + snsUserSrl + '\'' +
                ", sanction=" + sanction +
                ", profileImgUrlRaw='" + profileImgUrlRaw + '\'' +
                '}';
    }
}
