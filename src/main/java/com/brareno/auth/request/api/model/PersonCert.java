package com.brareno.auth.request.api.model;

/**
 * Real-name certificate flags of the logged-in member; the fields are the older core PersonCert's.
 */
public class PersonCert extends com.brareno.core.internal.model.PersonCert {
}
