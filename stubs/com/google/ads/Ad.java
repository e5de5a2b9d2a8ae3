package com.google.ads;

/**
 * Stand-in for the Google ads SDK (the ad service is not rebuilt here): an ad that a listener is
 * told about.
 */
public interface Ad {
}
