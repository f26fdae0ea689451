/*
 * Carries one API response value as a mutable bean: an access token, a member, adult-verification
 * and profile flags, SNS registrations, an app list, contact flags and loosely typed maps. Each
 * field has a plain getter and setter with no checks, and toString prints every field. When a
 * BasicJsonUrlRequest's parameterized type has this class as its first argument, the raw response
 * body is also handed to PPCore before it is parsed. Boolean fields start false and object fields
 * start null until they are set.
 */
package com.brareno.core.internal.model;

import com.brareno.auth.request.api.model.PersonCert;
import com.brareno.member.api.model.Member;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * Java serialization of an instance succeeds only if every non-null field value is itself
 * serializable, because the fields are plain references.
 */
public class LoginResult implements Serializable {

    private String accessToken;

    private Member member;

    private boolean requireAdultAuth;

    private boolean expireAdultAuth;

    private JsonObjectWrapper extraInfos;

    private Map<String, SnsRegInfo> snsInfos;

    private boolean changedRegister;

    private List<App> apps;

    /**
     * Values are typed only as Object, so callers must cast them themselves.
     */
    private Map<String, Object> emoticons;

    /**
     * BigDecimal keeps the exact decimal digits and scale, so 1.10 and 1.1 differ in both toString
     * and equals.
     */
    private BigDecimal currentVersion;

    private Map<String, Object> transactionInfos;

    private String currentAppTitle;

    private String currentAppPublisher;

    private String currentAppExternLogin;

    /**
     * The four contact flags and the contact object are independent fields, and setting one never
     * changes another here.
     */
    private boolean contactRequirePhoneAuth;
    private boolean contactRequireImport;
    private boolean contactFriendMapping;
    private boolean contactRequirePhoneAuthConfirm;
    private Contact contact;

    private PersonCert personCert;

    private boolean externUnregister;

    private boolean requireProfileUpdate;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
    }

    public boolean isRequireAdultAuth() {
        return requireAdultAuth;
    }

    public void setRequireAdultAuth(boolean requireAdultAuth) {
        this.requireAdultAuth = requireAdultAuth;
    }

    public boolean isExpireAdultAuth() {
        return expireAdultAuth;
    }

    public void setExpireAdultAuth(boolean expireAdultAuth) {
        this.expireAdultAuth = expireAdultAuth;
    }

    public JsonObjectWrapper getExtraInfos() {
        return extraInfos;
    }

    public void setExtraInfos(JsonObjectWrapper extraInfos) {
        this.extraInfos = extraInfos;
    }

    /**
     * Returns the stored map itself rather than a copy, so a caller's edits change this result.
     */
    public Map<String, SnsRegInfo> getSnsInfos() {
        return snsInfos;
    }

    public void setSnsInfos(Map<String, SnsRegInfo> snsInfos) {
        this.snsInfos = snsInfos;
    }

    public boolean isChangedRegister() {
        return changedRegister;
    }

    public void setChangedRegister(boolean changedRegister) {
        this.changedRegister = changedRegister;
    }

    /**
     * Returns the stored list itself, so adding or removing apps through it changes this object.
     */
    public List<App> getApps() {
        return apps;
    }

    public void setApps(List<App> apps) {
        this.apps = apps;
    }

    public Map<String, Object> getEmoticons() {
        return emoticons;
    }

    public void setEmoticons(Map<String, Object> emoticons) {
        this.emoticons = emoticons;
    }

    public BigDecimal getCurrentVersion() {
        return currentVersion;
    }

    public void setCurrentVersion(BigDecimal currentVersion) {
        this.currentVersion = currentVersion;
    }

    /**
     * Like the other map getters, this hands back the held reference, which may be null if never
     * set.
     */
    public Map<String, Object> getTransactionInfos() {
        return transactionInfos;
    }

    public void setTransactionInfos(Map<String, Object> transactionInfos) {
        this.transactionInfos = transactionInfos;
    }

    public String getCurrentAppTitle() {
        return currentAppTitle;
    }

    public void setCurrentAppTitle(String currentAppTitle) {
        this.currentAppTitle = currentAppTitle;
    }

    public String getCurrentAppPublisher() {
        return currentAppPublisher;
    }

    public void setCurrentAppPublisher(String currentAppPublisher) {
        this.currentAppPublisher = currentAppPublisher;
    }

    public String getCurrentAppExternLogin() {
        return currentAppExternLogin;
    }

    public void setCurrentAppExternLogin(String currentAppExternLogin) {
        this.currentAppExternLogin = currentAppExternLogin;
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

    public void setContactRequirePhoneAuthConfirm(
            boolean contactRequirePhoneAuthConfirm) {
        this.contactRequirePhoneAuthConfirm = contactRequirePhoneAuthConfirm;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public PersonCert getPersonCert() {
        return personCert;
    }

    public void setPersonCert(PersonCert personCert) {
        this.personCert = personCert;
    }

    public boolean isExternUnregister() {
        return externUnregister;
    }

    public void setExternUnregister(boolean externUnregister) {
        this.externUnregister = externUnregister;
    }

    public boolean isRequireProfileUpdate() {
        return requireProfileUpdate;
    }

    public void setRequireProfileUpdate(boolean requireProfileUpdate) {
        this.requireProfileUpdate = requireProfileUpdate;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and object fields use their own toString, so
        // a null field prints as null with no quotes.
        return "LoginResult{" +
                "accessToken='" + accessToken + '\'' +
                ", member=" + member +
                ", requireAdultAuth=" + requireAdultAuth +
                ", expireAdultAuth=" + expireAdultAuth +
                ", extraInfos=" + extraInfos +
                ", snsInfos=" + snsInfos +
                ", changedRegister=" + changedRegister +
                ", apps=" + apps +
                ", emoticons=" + emoticons +
                ", currentVersion=" + currentVersion +
                ", transactionInfos=" + transactionInfos +
                ", currentAppTitle='" + currentAppTitle + '\'' +
                ", currentAppPublisher='" + currentAppPublisher + '\'' +
                ", currentAppExternLogin='" + currentAppExternLogin + '\'' +
                ", contactRequirePhoneAuth=" + contactRequirePhoneAuth +
                ", contactRequireImport=" + contactRequireImport +
                ", contactFriendMapping=" + contactFriendMapping +
                ", contactRequirePhoneAuthConfirm=" + contactRequirePhoneAuthConfirm +
                ", contact=" + contact +
                ", personCert=" + personCert +
                ", externUnregister=" + externUnregister +
                ", requireProfileUpdate=" + requireProfileUpdate +
                '}';
    }
}
