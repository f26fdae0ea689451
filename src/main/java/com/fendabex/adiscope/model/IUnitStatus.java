package com.fendabex.adiscope.model;

import com.fendabex.adiscope.AdiscopeError;

public interface IUnitStatus {
    /**
     * error is null on success.
     */
    void onResult(AdiscopeError error, UnitStatus unitStatus);
}
