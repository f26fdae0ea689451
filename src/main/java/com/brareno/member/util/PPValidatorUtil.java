package com.brareno.member.util;

import android.text.TextUtils;

import com.brareno.member.api.model.MemberAttribute;

import java.util.regex.Pattern;

/**
 * Format rules of the member fields, checked on the device before a request.
 */
public class PPValidatorUtil {
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    /**
     * 8 to 16 characters with at least one letter and one digit, no spaces.
     */
    private static final Pattern PASSWORD = Pattern.compile("^(?=.*[A-Za-z])(?=.*[0-9])\\S{8,16}$");

    private PPValidatorUtil() {
    }

    public static boolean isValidMemberAttrFormat(MemberAttribute attribute, String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        switch (attribute) {
            case EMAIL:
                return EMAIL.matcher(value).matches();
            case PASSWORD:
                return PASSWORD.matcher(value).matches();
            default:
                return false;
        }
    }
}
