/*
 * Resolves a MAIN/LAUNCHER intent for the app's own package against the manifest and prints each
 * activity that matches. It then starts the first match with Robolectric, idles the main looper so
 * work queued during start-up has run, and prints the screen's title and every item in its gvMain
 * grid adapter. It asserts nothing and only reports. It throws if no launcher entry resolves, if
 * the first entry is not an Activity, or if the screen has no gvMain grid.
 */
package com.ti.privateimage;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Starts the app in Robolectric as a launcher would and prints the folders that its first screen
 * lists. Left out of the test run; see README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        for (ResolveInfo entry : entries) {
            System.out.println("Launcher entry: " + entry.activityInfo.name);
        }
        // asSubclass turns the resolved name into a typed Activity class for buildActivity, and
        // throws ClassCastException for any other class.
        Class<?> first = Class.forName(entries.get(0).activityInfo.name);
        android.app.Activity screen = Robolectric.buildActivity(first.asSubclass(android.app.Activity.class),
                launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter folders = ((GridView) screen.findViewById(R.id.gvMain)).getAdapter();
        System.out.println(screen.getTitle() + " lists " + folders.getCount() + " folder(s):");
        for (int i = 0; i < folders.getCount(); i++) {
            System.out.println("  " + folders.getItem(i));
        }
    }
}
