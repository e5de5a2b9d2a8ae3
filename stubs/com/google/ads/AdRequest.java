package com.google.ads;

/**
 * Stand-in for the Google ads SDK: a request for one ad.
 */
public class AdRequest {

    public enum ErrorCode {
        NO_FILL, NETWORK_ERROR, INVALID_REQUEST, INTERNAL_ERROR
    }
}
