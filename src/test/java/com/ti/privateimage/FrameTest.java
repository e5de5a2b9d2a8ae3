/*
 * Checks that the launcher lists the folders under MAINFOLDER and opens the tapped one with its
 * name and file count. It also checks that an idle screen closes itself when the exit timer is
 * zero and stays open with the default timer.
 */
package com.ti.privateimage;

import static com.ti.privateimage.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.ti.privateimage.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The launcher screen and the idle exit. */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    @Test
    public void launcherListsTheFoldersAndOpensATappedOne() throws Exception {
        FolderList list = Robolectric.buildActivity(FolderList.class).setup().get();
        // The gallery root is .Private_Gallery in external storage, with a trailing slash.
        assertEquals(external(".Private_Gallery").getPath() + "/", FileUtil.MAINFOLDER);
        GridView folders = (GridView) list.findViewById(R.id.gvMain);
        // A fresh start lists only the default folder.
        assertEquals(1, folders.getCount());
        assertEquals("default", folders.getItemAtPosition(0));

        new File(FileUtil.MAINFOLDER, "Trips").mkdir();
        jpeg(new File(FileUtil.MAINFOLDER, "Trips/a.jpg$"), RED, 4, 4);
        jpeg(new File(FileUtil.MAINFOLDER, "Trips/b.jpg$"), RED, 4, 4);
        // A folder whose name begins with a dot is left out of the list.
        new File(FileUtil.MAINFOLDER, ".hidden").mkdir();
        list = Robolectric.buildActivity(FolderList.class).setup().get();
        folders = (GridView) list.findViewById(R.id.gvMain);
        assertEquals(2, folders.getCount());
        assertEquals("Trips", folders.getItemAtPosition(0));
        folders.performItemClick(null, 0, 0);

        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(ShowPhotosGrid.class.getName(), open.getComponent().getClassName());
        assertEquals("Trips", open.getStringExtra("folderinfo"));
        // The count extra is the number of files in Trips, here two.
        assertEquals(2, open.getIntExtra("count", 0));
    }

    /**
     * Records one touch, then really sleeps before idling the main looper, so any delayed exit
     * task due by then runs.
     */
    private FolderList idleFor(long millis) throws Exception {
        FolderList list = Robolectric.buildActivity(FolderList.class).setup().get();
        list.onUserInteraction();
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    @Test
    public void screensCloseAboutASecondAfterTheLastTouchWithTimerZero() throws Exception {
        // With the timer at zero the test name expects a close about a second after the touch;
        // waiting 2.5 seconds leaves a margin.
        SettingPreference.setExitTimer(0, RuntimeEnvironment.getApplication());
        assertTrue(idleFor(2500).isFinishing());
    }

    @Test
    public void screensStayOpenWithTheDefaultTimer() throws Exception {
        assertFalse(idleFor(2500).isFinishing());
    }
}
