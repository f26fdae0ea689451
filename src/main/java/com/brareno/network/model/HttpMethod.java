/*
 * HTTP verbs: GET puts params in the query, POST in the body.
 */
package com.brareno.network.model;

public enum HttpMethod {
    GET,
    POST
}
