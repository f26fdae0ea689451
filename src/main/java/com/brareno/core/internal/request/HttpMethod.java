/*
 * The two HTTP verbs, GET and POST, for choosing a request's method.
 */
package com.brareno.core.internal.request;

public enum HttpMethod {
    GET, POST
}
