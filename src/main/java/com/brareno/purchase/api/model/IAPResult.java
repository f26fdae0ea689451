package com.brareno.purchase.api.model;

import java.io.Serializable;

/**
 * One delivered in-app purchase.
 */
public class IAPResult implements Serializable {
}
