/*
 * Failure with code 400 that lists the denied permissions both in its message and as a list. An
 * array is turned into a list first.
 */
package com.brareno.base.exception;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The permissions the user did not grant.
 */
public class PPPermissionException extends PPException {
    private static final int PP_ERROR_CODE_PERMISSION = 400;
    private final ArrayList<String> deniedPermissions;

    public PPPermissionException(List<String> deniedPermissions) {
        super(PP_ERROR_CODE_PERMISSION, "permission denied: " + deniedPermissions);
        // Copied into an ArrayList, which is Serializable, so later changes to the caller's list
        // do not reach it.
        this.deniedPermissions = new ArrayList<>(deniedPermissions);
    }

    public PPPermissionException(String[] deniedPermissions) {
        this(Arrays.asList(deniedPermissions));
    }

    public List<String> getDeniedPermissions() {
        return deniedPermissions;
    }
}
