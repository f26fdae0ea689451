package com.brareno.member.api.model;

import java.io.Serializable;

/**
 * The publisher of the app as the dashboard shows it: copyright line, the presenting text and the
 * link to the company's information.
 */
public class AppPublisher implements Serializable {
    private String copyRight;
    private String presentString;
    private String companyInfoLinkString;
    private String companyInfoLinkUrl;

    public String getCopyRight() {
        return copyRight;
    }

    public String getPresentString() {
        return presentString;
    }

    public String getCompanyInfoLinkString() {
        return companyInfoLinkString;
    }

    public String getCompanyInfoLinkUrl() {
        return companyInfoLinkUrl;
    }
}
