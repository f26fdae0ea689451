package com.brareno.purchase.api.model;

import java.io.Serializable;

/**
 * One delivered in-app purchase; the Google store's is payment.api.model.GoogleIAPResult.
 */
public class IAPResult implements Serializable {
}
