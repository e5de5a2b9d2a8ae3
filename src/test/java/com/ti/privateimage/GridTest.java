/*
 * Drives the folder grid on the default folder and checks what ends up on disk and on screen. An
 * import is expected to leave name$ under MAINFOLDER, the same length as the original but with
 * different bytes, plus a thumbnail, and to remove the original. Each test starts from the grid
 * opened in the field initializer. Some tests reopen it with openGrid or a new controller to see
 * what a freshly loaded folder shows. MediaStandIn decides what the media store reports, and
 * waitForTask waits out each background step.
 */
package com.ti.privateimage;

import static com.ti.privateimage.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.ti.privateimage.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The folder grid: import, camera, delete, move out, thumbnail repair and video playback. */
@RunWith(RobolectricTestRunner.class)
public class GridTest {

    /**
     * JUnit makes a new test instance per method, so every test begins with a freshly opened,
     * empty default folder.
     */
    private ShowPhotosGrid grid = openGrid("default", 0);

    /** Imports a video that the media store lists, or one that it has no record of. */
    private File importVideo(boolean listed) throws Exception {
        File video = external("clip.mp4");
        // These bytes are not a real video; the thumbnail comes from the frame registered for this
        // path at time 1.
        java.nio.file.Files.write(video.toPath(), pattern(300000));
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(BLUE);
        ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), 1, frame);
        // With an empty list the media store has no record of the clip, so the import must work
        // from the file uri alone.
        MediaStandIn.install(listed ? new File[] { video } : new File[0]);
        pick(grid, "video add", video);
        return video;
    }

    private static byte[] pattern(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // Bytes vary along the file (0 gives 7, 1 gives 38), so a copy that is shifted,
            // truncated or left unchanged shows up when compared.
            data[i] = (byte) (i * 31 + 7);
        }
        return data;
    }

    private View tile(int position) {
        GridView view = tiles(grid);
        return view.getChildAt(position);
    }

    private View playMark(int position) {
        // Expects each tile to be a LinearLayout whose first child is a FrameLayout holding the
        // play mark second.
        return ((FrameLayout) ((LinearLayout) tile(position)).getChildAt(0)).getChildAt(1);
    }

    @Test
    public void importPickedImageStoresItEncryptedWithThumbnail() throws Exception {
        File photo = jpeg(external("DCIM/a.jpg"), RED, 400, 300);
        byte[] plain = bytes(photo);

        Intent picker = pick(grid, "image add", photo);

        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picker.getData());
        // No file descriptor on the original may stay open after the import.
        assertFalse(held(photo));
        File stored = stored("default", "a.jpg");
        // Same length as the original but different bytes, which shows the stored file is
        // encrypted and not a plain copy.
        assertEquals(plain.length, stored.length());
        assertFalse(Arrays.equals(plain, bytes(stored)));
        // decryptFile is given the stored path without its $, MAINFOLDER/default/a.jpg, and writes
        // the original bytes to the cache file.
        File back = FileUtil.decryptFile(stored.getPath().replace("$", ""), new File(grid.getCacheDir(), "back.jpg"));
        assertArrayEquals(plain, bytes(back));
        assertFalse(photo.exists());
        // The 400 pixel wide photo is scaled to a thumbnail at most 128 pixels wide.
        assertTrue(BitmapFactory.decodeFile(thumb("default", "a.jpg").getPath()).getWidth() <= 128);
        assertEquals(1, tiles(grid).getCount());
        assertEquals(View.INVISIBLE, playMark(0).getVisibility());
    }

    @Test
    public void importPickedVideoTakesItsThumbnailFromAFrame() throws Exception {
        File video = importVideo(false);

        assertFalse(video.exists());
        assertEquals(300000, stored("default", "clip.mp4").length());
        // 64 is the width of the frame registered in importVideo, so the thumbnail was made from
        // that frame.
        assertEquals(64, BitmapFactory.decodeFile(thumb("default", "clip.mp4").getPath()).getWidth());
        assertEquals(View.VISIBLE, playMark(0).getVisibility());
    }

    @Test
    public void openingAFolderShowsATilePerFileWithPlayMarksOnVideos() throws Exception {
        pick(grid, "image add", jpeg(external("a.jpg"), RED, 40, 30));
        importVideo(true);

        // Reopening with count 2 reloads the folder from disk; the image, imported first, keeps
        // the first tile.
        grid = openGrid("default", 2);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return tiles(grid).getCount() == 2;
            }
        });
        assertEquals(View.INVISIBLE, playMark(0).getVisibility());
        assertEquals(View.VISIBLE, playMark(1).getVisibility());
    }

    @Test
    public void cameraPhotoIsStoredAndItsTileOpensIt() throws Exception {
        MediaStandIn.install();
        tapAction(grid, "photo");
        Intent request = shadowOf(grid).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
        // The test writes the photo itself to the path the app passed in EXTRA_OUTPUT, since no
        // camera runs.
        File shot = new File(((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        jpeg(shot, GREEN, 320, 240);
        // The camera has recorded its photo in the media store.
        MediaStandIn.install(shot);
        // Result data is null, so the app has to find the photo from its own output path and the
        // media store entry.
        shadowOf(grid).receiveResult(request, android.app.Activity.RESULT_OK, null);
        waitForTask(grid);

        // The stored and thumbnail names follow the camera file's name with any $ removed.
        String name = FileUtil.getFileNameWithoutDoller(shot.getName());
        assertTrue(stored("default", name).exists());
        assertTrue(thumb("default", name).exists());
        assertFalse(shot.exists());
        tiles(grid).performItemClick(tile(0), 0, 0);
        Intent open = shadowOf(grid).getNextStartedActivity();
        assertEquals(SingleImageView.class.getName(), open.getComponent().getClassName());
        // The viewer receives the full path without the $ suffix.
        assertEquals(FileUtil.MAINFOLDER + "default/" + name, open.getStringArrayListExtra("imageFileNames").get(0));
    }

    @Test
    public void fileOverMaxFileSizeIsRefused() throws Exception {
        // A limit of 1 is read here as 1024 * 1024 bytes, so the file below is one byte too large.
        SettingPreference.setIntValue("maxfilesize", 1, grid);
        File big = external("big.jpg");
        java.nio.file.Files.write(big.toPath(), pattern(1024 * 1024 + 1));

        pick(grid, "image add", big);

        // The text is matched exactly as the app shows it.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("is to large"));
        assertTrue(big.exists());
        assertFalse(stored("default", "big.jpg").exists());
        assertEquals(0, tiles(grid).getCount());
    }

    private void longPressMenu(int itemId) {
        // The grid reads the long-pressed tile from the item's menu info, so the anonymous
        // RoboMenuItem returns info for tile 0.
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(tile(0), 0, 0);
        grid.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    @Test
    public void deleteAfterConfirmingRemovesFileThumbnailAndTile() throws Exception {
        pick(grid, "image add", jpeg(external("a.jpg"), RED, 40, 30));

        longPressMenu(R.id.deleteFile);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForTask(grid);

        assertFalse(stored("default", "a.jpg").exists());
        assertFalse(thumb("default", "a.jpg").exists());
        assertEquals(0, tiles(grid).getCount());
    }

    @Test
    public void moveOutDecryptsIntoTheChosenFolder() throws Exception {
        File photo = jpeg(external("a.jpg"), RED, 40, 30);
        byte[] plain = bytes(photo);
        pick(grid, "image add", photo);
        external("Out").mkdir();

        longPressMenu(R.id.moveFile);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The move dialog lists folders with a trailing slash. If Out/ were missing, indexOf would
        // give -1 and the click would fail.
        int out = Arrays.asList(shadowOf(dialog).getItems()).indexOf("Out/");
        shadowOf(dialog).clickOnItem(out);
        waitForTask(grid);

        assertArrayEquals(plain, bytes(external("Out/a.jpg")));
        // The decrypted copy must not be left open by the move.
        assertFalse(held(external("Out/a.jpg")));
        assertFalse(stored("default", "a.jpg").exists());
        assertFalse(thumb("default", "a.jpg").exists());
    }

    /** Imports a.jpg, b.jpg and c.jpg, in that order, and returns their tiles' items. */
    private List<Object> importThree() throws Exception {
        for (String name : new String[] { "a.jpg", "b.jpg", "c.jpg" }) {
            pick(grid, "image add", jpeg(external(name), RED, 40, 30));
        }
        return items();
    }

    private List<Object> items() {
        List<Object> items = new ArrayList<Object>();
        for (int i = 0; i < tiles(grid).getCount(); i++) {
            items.add(tiles(grid).getAdapter().getItem(i));
        }
        return items;
    }

    private void selectionMode() {
        // Selection mode is chosen by the item's title alone, so no id is given.
        grid.onOptionsItemSelected(new RoboMenuItem().setTitle("Export Multiple"));
    }

    private void tapImage(int position) {
        // In selection mode, tapping a tile's image toggles that tile's selection.
        tile(position).findViewById(R.id.ivIcon).performClick();
    }

    private void deleteSelected() throws Exception {
        grid.onOptionsItemSelected(new RoboMenuItem(R.id.delete_selected).setTitle("Delete"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForTask(grid);
    }

    @Test
    public void deletingSelectedTilesRemovesExactlyThoseAndASecondTapDeselects() throws Exception {
        List<Object> items = importThree();
        selectionMode();
        // Two taps on tile 1 select and then deselect it, leaving tiles 0 and 2 selected.
        tapImage(1);
        tapImage(1);
        tapImage(0);
        tapImage(2);
        deleteSelected();

        assertFalse(stored("default", "a.jpg").exists());
        assertTrue(stored("default", "b.jpg").exists());
        assertFalse(stored("default", "c.jpg").exists());
        // Only b.jpg's item stays, so the adapter dropped exactly the two selected entries.
        assertEquals(Arrays.asList(items.get(1)), items());
    }

    @Test
    public void backClearsTheSelection() throws Exception {
        List<Object> items = importThree();
        selectionMode();
        tapImage(0);
        // Back empties the selection, so the delete below removes only tile 1.
        grid.onBackPressed();
        selectionMode();
        tapImage(1);
        deleteSelected();

        assertTrue(stored("default", "a.jpg").exists());
        assertFalse(stored("default", "b.jpg").exists());
        assertEquals(Arrays.asList(items.get(0), items.get(2)), items());
    }

    @Test
    public void afterTurningTheScreenEveryTileStaysAndOpensItsFile() throws Exception {
        importThree();
        Intent folder = new Intent().putExtra("folderinfo", "default").putExtra("count", 3);
        // An explicit controller is kept so that configurationChange can be called on the same
        // screen later.
        ActivityController<ShowPhotosGrid> screen = Robolectric.buildActivity(ShowPhotosGrid.class, folder).setup();
        grid = screen.get();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return tiles(grid).getCount() == 3;
            }
        });
        Configuration turned = new Configuration(grid.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange returns the activity now showing, which may be a new instance, so
        // grid is replaced with it.
        grid = screen.configurationChange(turned).get();

        assertEquals(3, tiles(grid).getCount());
        // Clicking the last tile after the turn must still pass all three names to the viewer.
        tiles(grid).performItemClick(tile(2), 2, 2);
        Intent open = shadowOf(grid).getNextStartedActivity();
        assertEquals(3, open.getStringArrayListExtra("imageFileNames").size());
    }

    @Test
    public void missingThumbnailsAreRepairedWhenTheCountDiffers() throws Exception {
        pick(grid, "image add", jpeg(external("a.jpg"), RED, 40, 30));
        // The folder now holds a stored file but no thumbnail, so reopening with count 1 expects
        // the missing thumbnail to be rebuilt.
        assertTrue(thumb("default", "a.jpg").delete());

        grid = openGrid("default", 1);
        waitForTask(grid);

        assertTrue(BitmapFactory.decodeFile(thumb("default", "a.jpg").getPath()).getWidth() > 0);
    }

    @Test
    public void storedVideoPlaysFromATemporaryDecryptedCopy() throws Exception {
        importVideo(true);
        tiles(grid).performItemClick(tile(0), 0, 0);
        Intent play = shadowOf(grid).getNextStartedActivity();

        // The player is built from the intent the tile click started, and waitForTask waits until
        // its decryption dialog has gone.
        final VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class, play).setup().get();
        waitForTask(player);

        final VideoView view = (VideoView) player.findViewById(R.id.surface_view);
        // The view plays a temporary file holding the original pattern, not the encrypted stored
        // file.
        File temp = new File(shadowOf(view).getVideoPath());
        assertArrayEquals(pattern(300000), bytes(temp));
        // Completion with a null player must delete the temporary copy and close the screen.
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        assertFalse(temp.exists());
        assertTrue(player.isFinishing());
    }
}
