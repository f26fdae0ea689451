package com.brareno.core.internal.model;

import java.io.Serializable;

/**
 * Part of the login reply that no code here reads; kept so the reply deserializes whole.
 */
public class App implements Serializable {
}
