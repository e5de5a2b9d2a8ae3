/*
 * Holds state shared by ad types: host activity, HTTP helper, target URL and a clicked flag.
 */
package com.galnonor.adsclient.ads;

import android.app.Activity;

import com.galnonor.adsclient.impl.HTTPHelper;

public abstract class Ad {

    protected Activity activity;
    protected HTTPHelper httpHelper;
    protected String adURL;
    protected boolean clicked;

}
