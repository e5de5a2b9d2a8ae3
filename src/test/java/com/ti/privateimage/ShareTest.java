/*
 * Checks each way that images enter the app from outside. These are a single or multiple share
 * intent resolved to ShareActivity, the Private Camera launcher passing a capture to
 * ShareActivity, and the in-app multi-picker feeding the grid. share() picks "default" in
 * ShareActivity's folder dialog and waits until the activity finishes. assertStored then requires
 * the stored copy to keep the source's length, a thumbnail to exist and the source file to be
 * gone.
 */
package com.ti.privateimage;

import static com.ti.privateimage.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.widget.GridView;

import com.ti.privateimage.gallery.ImageGallery;
import com.ti.privateimage.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Sharing into the gallery, the Private Camera and the multiple import. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * JUnit creates an instance per test, so CopyAssets runs before every test.
     */
    public ShareTest() {
        FileUtil.CopyAssets(RuntimeEnvironment.getApplication());
    }

    /**
     * Polls until the activity has called finish, and only then do the callers check the stored
     * files.
     */
    private static void waitForFinish(final Activity activity) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    /** Shares as another app does: the intent goes to the activity whose filter takes it. */
    private static void share(Intent intent) throws Exception {
        // Resolution runs against the manifest's intent filters. Requiring ShareActivity as the
        // first match makes the test fail if the filter stops accepting the intent's type.
        List<ResolveInfo> targets = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        assertEquals(ShareActivity.class.getName(), targets.get(0).activityInfo.name);
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks the row whose label is "default" in the folder picker's item list.
        shadowOf(picker).clickOnItem(Arrays.asList(shadowOf(picker).getItems()).indexOf("default"));
        waitForFinish(activity);
    }

    /**
     * Takes the source length as a parameter because the source file no longer exists once it has
     * been stored.
     */
    private static void assertStored(String folder, File original, long length) {
        assertEquals(length, stored(folder, original.getName()).length());
        assertTrue(thumb(folder, original.getName()).exists());
        assertFalse(original.exists());
    }

    @Test
    public void sharingOneImageStoresItInThePickedFolder() throws Exception {
        File photo = jpeg(external("a.jpg"), RED, 400, 300);
        // The length is read now, because storing deletes the source.
        long length = photo.length();

        share(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)));

        assertStored("default", photo, length);
    }

    @Test
    public void sharingSeveralStoresEveryOneEvenAVideoTheMediaStoreHasNoRecordOf() throws Exception {
        File video = external("clip.mp4");
        // The video is 5000 zero bytes with one 64x48 frame registered in the shadow retriever.
        // Only a and b are installed in MediaStandIn, so the video has no media-store record.
        java.nio.file.Files.write(video.toPath(), new byte[5000]);
        ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), 1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        File a = jpeg(external("a.jpg"), RED, 40, 30);
        File b = jpeg(external("b.jpg"), GREEN, 40, 30);
        MediaStandIn.install(a, b);
        long[] lengths = { a.length(), b.length() };
        ArrayList<Uri> uris = new ArrayList<Uri>(Arrays.asList(Uri.fromFile(video), Uri.fromFile(a), Uri.fromFile(b)));

        share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));

        assertStored("default", video, 5000);
        assertStored("default", a, lengths[0]);
        assertStored("default", b, lengths[1]);
    }

    @Test
    public void privateCameraStoresThePhotoInItsFolder() throws Exception {
        // The launcher activity only starts ShareActivity. ShareActivity then asks for
        // ACTION_IMAGE_CAPTURE with an EXTRA_OUTPUT uri, and the test writes the JPEG at that path
        // itself.
        MediaStandIn.install();
        Activity launcher = Robolectric.buildActivity(PrivateCamera.class).setup().get();
        Intent open = shadowOf(launcher).getNextStartedActivity();
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, open).setup().get();
        Intent request = shadowOf(share).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
        File shot = jpeg(new File(((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), GREEN, 320, 240);
        long length = shot.length();
        // The camera has recorded its photo in the media store.
        MediaStandIn.install(shot);

        // The result carries no data intent, so the photo can be found only through the output
        // path ShareActivity chose.
        shadowOf(share).receiveResult(request, Activity.RESULT_OK, null);
        waitForFinish(share);

        // The stored name is the shot's name passed through getFileNameWithoutDoller, inside the
        // PIB_Camara folder.
        String name = FileUtil.getFileNameWithoutDoller(shot.getName());
        assertEquals(length, stored("PIB_Camara", name).length());
        assertTrue(thumb("PIB_Camara", name).exists());
    }

    @Test
    public void multipleImportReturnsTheTickedImagesAndTheGridStoresThem() throws Exception {
        File a = jpeg(external("DCIM/a.jpg"), RED, 40, 30);
        File b = jpeg(external("DCIM/b.jpg"), GREEN, 40, 30);
        File c = jpeg(external("DCIM/c.jpg"), BLUE, 40, 30);
        MediaStandIn.install(a, b, c);
        ImageGallery gallery = Robolectric.buildActivity(ImageGallery.class).setup().get();
        GridView images = (GridView) gallery.findViewById(R.id.grid);
        assertEquals(3, images.getCount());
        // Positions 0 and 2 tick a and c. The result must list their file uris in that order and
        // leave b out.
        images.performItemClick(null, 0, 0);
        images.performItemClick(null, 2, 2);
        gallery.findViewById(R.id.addimage).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        Intent result = shadowOf(gallery).getResultIntent();
        ArrayList<Parcelable> picked = result.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Arrays.asList(Uri.fromFile(a), Uri.fromFile(c)), picked);

        ShowPhotosGrid grid = openGrid("default", 0);
        // The picker's result is handed to the grid with request code 1. Only the two ticked
        // images are stored and shown as tiles, and the unticked b stays where it was.
        grid.onActivityResult(1, Activity.RESULT_OK, result);
        waitForTask(grid);
        assertTrue(stored("default", "a.jpg").exists());
        assertTrue(stored("default", "c.jpg").exists());
        assertTrue(b.exists());
        assertEquals(2, tiles(grid).getCount());
    }
}
