/*
 * Collects the steps the gallery tests share: making single-colour JPEGs in external storage, and
 * working out where the app keeps an imported file and its thumbnail. It also drives the action
 * bar and the picker's answer, and waits on the main looper for background work. MediaStandIn
 * takes the media store's authority and answers from a static file list that install replaces.
 * That list is read by every query until the next install. The wait helpers idle the main looper
 * on each round so background tasks that post back to it can finish.
 */
package com.ti.privateimage;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;

import com.ti.privateimage.util.FileUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Shared steps of the app's tests. */
class AppTestSupport {

    static File external(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    /** A JPEG of one colour, as a camera or another app leaves it. */
    static File jpeg(File file, int color, int width, int height) throws IOException {
        // The parent folders are made first so nested names such as DCIM/a.jpg work; quality 95
        // keeps the colour close to the one asked for.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return file;
    }

    static byte[] bytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * MAINFOLDER ends in a slash (FrameTest checks this), so for folder default and name a.jpg
     * this gives MAINFOLDER/default/a.jpg$, the stored form.
     */
    static File stored(String folder, String name) {
        return new File(FileUtil.MAINFOLDER + folder, name + "$");
    }

    /**
     * Thumbnails keep the plain name, without the $ that stored files carry.
     */
    static File thumb(String folder, String name) {
        return new File(FileUtil.getThumbFolder(RuntimeEnvironment.getApplication()), folder + "/" + name);
    }

    /** Runs the main looper until the condition holds, while background tasks go on. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The condition is checked only after an idle, so even a condition that already holds lets
        // pending main-thread work run once. After 15 seconds the assertion fails with "timed
        // out".
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Opens a folder as the launcher screen does, after making the gallery's folders. */
    static ShowPhotosGrid openGrid(String folder, int count) {
        FileUtil.CopyAssets(RuntimeEnvironment.getApplication());
        // folderinfo and count are the extras the launcher sends when a folder is tapped, as
        // FrameTest checks.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowPhotosGrid.class)
                .putExtra("folderinfo", folder).putExtra("count", count);
        return Robolectric.buildActivity(ShowPhotosGrid.class, intent).setup().get();
    }

    static GridView tiles(ShowPhotosGrid grid) {
        GridView view = (GridView) grid.findViewById(R.id.sdcard);
        // Robolectric does not lay views out by itself; without this fixed 480 by 800 measure and
        // layout the GridView has no children and getChildAt returns null.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        return view;
    }

    /** Taps the action bar button that shows this word. */
    static void tapAction(Activity activity, String word) {
        ViewGroup actions = (ViewGroup) activity.findViewById(R.id.actionbar_actions);
        for (int i = 0; i < actions.getChildCount(); i++) {
            // Every child of the action bar is cast to Button, so any other kind of view there
            // throws ClassCastException.
            Button button = (Button) actions.getChildAt(i);
            if (button.getText().toString().equals(word)) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("no action " + word);
    }

    /**
     * Picks a file with the grid's image or video button, as the picker would answer, and returns
     * the picker's request.
     */
    static Intent pick(ShowPhotosGrid grid, String word, File file) throws Exception {
        tapAction(grid, word);
        // Takes the request the tap started and answers it with RESULT_OK and a file uri, as a
        // picker would. If the tap started nothing, the request is null and this line throws.
        Intent request = shadowOf(grid).getNextStartedActivityForResult().intent;
        shadowOf(grid).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitForTask(grid);
        return request;
    }

    /** Whether this process still has a file descriptor open on the file. */
    static boolean held(File file) throws IOException {
        // Reads the symbolic links under /proc/self/fd, so it only works where Linux's /proc
        // exists. A link counts when it starts with the file's canonical path.
        String path = file.getCanonicalPath();
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).toString().startsWith(path)) {
                    return true;
                }
            } catch (IOException e) {
                // closed while listing
            }
        }
        return false;
    }

    /** Waits until the grid's progress dialog has gone. */
    static void waitForTask(final Activity activity) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Looks at any dialog, not only a progress dialog. With no dialog shown yet it
                // returns true at once, so the wait ends straight away.
                android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                return dialog == null || !dialog.isShowing();
            }
        });
    }

    /**
     * The device's media store as far as the app asks it: the listed files, found by kind (a
     * camera records its photo as an image whatever the name ends in) and display name, and a
     * scanner that keeps the file uri it is given.
     */
    static class MediaStandIn extends ContentProvider {
        /**
         * Shared by every instance and query; install replaces its contents.
         */
        static final List<File> files = new ArrayList<File>();

        static void install(File... media) {
            files.clear();
            files.addAll(Arrays.asList(media));
            // Registering under MediaStore.AUTHORITY sends the app's media content queries to this
            // class.
            Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A uri whose path holds /video/ asks for videos; any other uri is treated as an image
            // query.
            String kind = uri.getPath().contains("/video/") ? "video" : "image";
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < files.size(); i++) {
                File file = files.get(i);
                // Kind is judged from the name with any $ removed. When selection arguments are
                // given, the first must equal the file's name, so a display-name lookup finds only
                // that file.
                if (FileUtil.getType(FileUtil.getFileNameWithoutDoller(file.getName())).equals(kind) && (args == null || args[0].equals(file.getName()))) {
                    Object[] row = new Object[projection.length];
                    for (int c = 0; c < row.length; c++) {
                        // The DATA column gets the file's path and every other column gets the
                        // list position plus one, so the second file reports 2, for instance as
                        // its id.
                        row[c] = projection[c].equals(MediaStore.MediaColumns.DATA) ? file.getPath() : i + 1;
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Answers every method the same way, wrapping arg as a file uri under EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Each colour is used for every pixel of a generated JPEG.
     */
    static final int RED = Color.rgb(220, 20, 20);
    static final int GREEN = Color.rgb(20, 200, 20);
    static final int BLUE = Color.rgb(20, 20, 220);
}
