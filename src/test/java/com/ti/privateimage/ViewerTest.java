/*
 * Tests SingleImageView and SlideshowActivity on three images that are made again for each test
 * instance. The images are red, green and blue 400x300 JPEGs, each given a thumbnail in the
 * default thumb folder, encrypted into the default folder and listed by path. Screens are opened
 * through start(), which keeps their controllers so leave() can pause, stop and destroy them after
 * each test. holdLoaders queues an AsyncTask that blocks on a latch, which keeps the screens'
 * loaders waiting, so tests can see the thumbnail stage before the full decode. Native graphics
 * mode makes pixel colours and image matrices real enough to assert on.
 */
package com.ti.privateimage;

import static com.ti.privateimage.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.ti.privateimage.imagezoom.ImageViewTouch;
import com.ti.privateimage.util.BitmapUtils;
import com.ti.privateimage.util.FileUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/** The image viewer, its popup and slideshow, and the slideshow screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest {

    /**
     * Paths in index order: 0 red, 1 green, 2 blue.
     */
    private final ArrayList<String> images = new ArrayList<String>();
    private SingleImageView viewer;
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    public ViewerTest() throws Exception {
        FileUtil.CopyAssets(RuntimeEnvironment.getApplication());
        // The thumb folder must exist before createThumb writes into it.
        File thumbs = new File(FileUtil.getThumbFolder(RuntimeEnvironment.getApplication()), "default");
        thumbs.mkdirs();
        int[] colors = { RED, GREEN, BLUE };
        for (int i = 0; i < colors.length; i++) {
            File plain = jpeg(external("p" + i + ".jpg"), colors[i], 400, 300);
            BitmapUtils.createThumb(thumbs, plain);
            FileUtil.encryptFile(plain.getPath(), new File(FileUtil.getDefaultFolder()));
            images.add(FileUtil.getDefaultFolder() + plain.getName());
        }
    }

    /**
     * Passes the starting index as imageId together with the whole path list.
     */
    private SingleImageView open(int position) {
        Intent intent = new Intent().putExtra("imageId", position).putStringArrayListExtra("imageFileNames", images);
        viewer = start(SingleImageView.class, intent);
        return viewer;
    }

    private <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /**
     * Keeps the screens' background loaders queued behind a task that waits for this latch: they
     * poll with SystemClock.sleep, which moves the host's clock on while they run.
     */
    private final CountDownLatch hold = new CountDownLatch(1);

    /**
     * AsyncTask.execute uses one serial executor, so tasks that a screen starts later wait until
     * this task returns. An interrupt simply ends the wait.
     */
    private void holdLoaders() {
        new AsyncTask<Object, Object, Object>() {
            protected Object doInBackground(Object... params) {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                }
                return null;
            }
        }.execute();
    }

    /** Leaves the screens, which ends their background loaders. */
    @After
    public void leave() {
        // Releases the latch first, so that queued loaders can run and end before their screens
        // are destroyed. If a test has already counted it down, counting again does nothing.
        hold.countDown();
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    private ImageViewTouch image() {
        return (ImageViewTouch) viewer.findViewById(R.id.imageView1);
    }

    private Bitmap shown() {
        return ((BitmapDrawable) image().getDrawable()).getBitmap();
    }


    /**
     * Each channel may differ by less than 20, which absorbs JPEG compression shifts. The failure
     * message is the actual colour in hex.
     */
    private static void assertColor(int expected, int actual) {
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 20
                && Math.abs(Color.green(expected) - Color.green(actual)) < 20
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 20);
    }

    @Test
    public void openingShowsTheThumbnailThenTheDecodedImage() throws Exception {
        holdLoaders();
        open(0);
        // While loaders are held, the viewer shows the 128 px thumbnail with the progress bar
        // visible. After release it must switch to the full 400 px decode.
        assertEquals(128, shown().getWidth());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.progressbar).getVisibility());

        hold.countDown();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shown().getWidth() == 400;
            }
        });
        assertColor(RED, shown().getPixel(200, 150));
        assertEquals(View.GONE, viewer.findViewById(R.id.progressbar).getVisibility());
    }

    @Test
    public void anImageThatCannotBeDecodedKeepsItsThumbnail() throws Exception {
        // Overwrites the file at the third image's path plus "$" with 1000 zero bytes, so the full
        // decode fails and the 128 px thumbnail must remain once the bar is gone.
        File damaged = new File(images.get(2) + "$");
        java.nio.file.Files.write(damaged.toPath(), new byte[1000]);
        holdLoaders();
        open(2);
        hold.countDown();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return viewer.findViewById(R.id.progressbar).getVisibility() == View.GONE;
            }
        });
        assertEquals(128, shown().getWidth());
    }

    @Test
    public void arrowsMoveThroughTheImagesAndHideAtTheEnds() throws Exception {
        holdLoaders();
        open(0);
        // From index 0 the previous arrow is hidden. Two nexts reach index 2, the last image,
        // which hides the next arrow. Colours are checked at the centre of whichever bitmap is
        // shown.
        assertEquals(View.GONE, viewer.findViewById(R.id.prev_image).getVisibility());
        viewer.findViewById(R.id.next_image).performClick();
        viewer.findViewById(R.id.next_image).performClick();
        assertEquals(View.GONE, viewer.findViewById(R.id.next_image).getVisibility());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.prev_image).getVisibility());
        assertColor(BLUE, shown().getPixel(shown().getWidth() / 2, shown().getHeight() / 2));

        viewer.findViewById(R.id.prev_image).performClick();
        assertColor(GREEN, shown().getPixel(shown().getWidth() / 2, shown().getHeight() / 2));
    }

    /**
     * Sends a gesture's events with their own times, back to back: the viewer's loader moves the
     * host's clock while it waits.
     */
    private void gesture(float[][] points) {
        // Each row of points is {action, x, y}. Events are stamped 60 ms apart from now, so for
        // four rows they fall at 0, 60, 120 and 180 ms, and each event uses its own time as its
        // down time. Idling for one second afterwards runs any work that the touch handling posted
        // with a delay of up to that long.
        long start = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            long time = start + 60 * i;
            image().dispatchTouchEvent(MotionEvent.obtain(time, time, (int) points[i][0], points[i][1], points[i][2], 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void doubleTap(float x, float y) {
        gesture(new float[][] { { MotionEvent.ACTION_DOWN, x, y }, { MotionEvent.ACTION_UP, x, y },
                { MotionEvent.ACTION_DOWN, x, y }, { MotionEvent.ACTION_UP, x, y } });
    }

    /**
     * Reads the horizontal translation entry from the image view's 3x3 matrix.
     */
    private float translationX() {
        float[] values = new float[9];
        image().getImageMatrix().getValues(values);
        return values[Matrix.MTRANS_X];
    }

    @Test
    public void doubleTapZoomsUpToTheMaximumAndBackAndAZoomedImagePans() throws Exception {
        holdLoaders();
        open(0);
        // Repeated double taps step the scale 1 -> 2 -> 4 and then back to 1.
        doubleTap(100, 100);
        assertEquals(2f, image().getScale(), 0.01f);
        doubleTap(100, 100);
        assertEquals(4f, image().getScale(), 0.01f);
        doubleTap(100, 100);
        assertEquals(1f, image().getScale(), 0.01f);

        // At scale 2, a drag from x=100 to x=180 must move the image right by 80 px, within 1 px.
        doubleTap(100, 100);
        float before = translationX();
        gesture(new float[][] { { MotionEvent.ACTION_DOWN, 100, 100 }, { MotionEvent.ACTION_MOVE, 140, 100 },
                { MotionEvent.ACTION_MOVE, 180, 100 }, { MotionEvent.ACTION_UP, 180, 100 } });
        assertEquals(before + 80, translationX(), 1f);
    }

    /**
     * Maps the bitmap's bounds through the image matrix. The source is landscape, so ending up
     * taller than wide means it is shown turned by 90 degrees.
     */
    private boolean shownUpright() {
        RectF bounds = new RectF(0, 0, shown().getWidth(), shown().getHeight());
        image().getImageMatrix().mapRect(bounds);
        return bounds.height() > bounds.width();
    }

    /**
     * Clicking layoutMore opens the popup, and the item-th child of its tracks group is then
     * clicked. In the test, item 0 turns the image upright and item 1 turns it back.
     */
    private void rotate(int item) {
        viewer.findViewById(R.id.layoutMore).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((ViewGroup) popup.findViewById(R.id.tracks)).getChildAt(item).performClick();
    }

    @Test
    public void menuKeyShowsControlsWhosePopupRotatesTheImage() throws Exception {
        holdLoaders();
        open(0);
        assertEquals(View.GONE, viewer.findViewById(R.id.layoutMore).getVisibility());
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.layoutMore).getVisibility());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.layoutSlideShow).getVisibility());

        assertFalse(shownUpright());
        rotate(0);
        assertTrue(shownUpright());
        rotate(1);
        assertFalse(shownUpright());
    }

    /**
     * Draws the view into a bitmap of its own size and reads the centre pixel. The view must
     * already be laid out, because createBitmap throws when a size is 0.
     */
    private int centreColor(View view) {
        Bitmap canvas = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(canvas));
        return canvas.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    @Test
    public void slideShowShowsTheFolderInTurnFromTheCurrentImageLooping() throws Exception {
        holdLoaders();
        // Starts at index 1 (green). Each INTERVAL_MS of looper time moves on one image, from blue
        // to red, wrapping from the last image to the first.
        open(1);
        viewer.findViewById(R.id.layoutSlideShow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View show = ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(show instanceof Slideshow);

        assertColor(GREEN, centreColor(show));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Slideshow.INTERVAL_MS));
        assertColor(BLUE, centreColor(show));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Slideshow.INTERVAL_MS));
        assertColor(RED, centreColor(show));
    }

    /**
     * The alpha each new fade of the front slide starts from, in the order they run, and the colour
     * that the screen shows as each starts: the front slide's, or at alpha 0 the back slide's.
     */
    private static List<Float> fades(ImageView slide, int count, List<Integer> screens) {
        // Advances the looper in 50 ms steps, at most 400 of them (20 s), until count new
        // animations have started on the slide. A new animation is recognised by identity. Its
        // start alpha is read from the private mFromAlpha field. At start alpha 1 the front slide
        // is what the screen shows, otherwise the sibling slide1 is, and an invisible view counts
        // as black.
        List<Float> fades = new ArrayList<Float>();
        Animation last = slide.getAnimation();
        for (int step = 0; step < 400 && fades.size() < count; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (slide.getAnimation() != last) {
                last = slide.getAnimation();
                fades.add((Float) ReflectionHelpers.getField(last, "mFromAlpha"));
                ImageView shown = fades.get(fades.size() - 1) == 1f ? slide
                        : (ImageView) ((ViewGroup) slide.getParent()).findViewById(R.id.slide1);
                screens.add(shown.getVisibility() != View.VISIBLE ? Color.BLACK
                        : ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(10, 10));
            }
        }
        return fades;
    }

    @Test
    public void slideshowScreenFadesAlternatelyThroughTheImagesAndStopsToTheViewer() throws Exception {
        // The screen is started with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        holdLoaders();
        Intent intent = new Intent().putExtra("currentPosition", 1).putStringArrayListExtra("imageFileNames", images);
        SlideshowActivity show = start(SlideshowActivity.class, intent);
        ImageView front = (ImageView) show.findViewById(R.id.slide0);
        assertColor(GREEN, ((BitmapDrawable) front.getDrawable()).getBitmap().getPixel(10, 10));

        List<Integer> screens = new ArrayList<Integer>();
        // Fades alternate 1, 0, 1, 0, 1 while the colour on screen advances green, blue, red,
        // green, blue, so the two slides take turns and the image list loops.
        assertEquals(Arrays.asList(1f, 0f, 1f, 0f, 1f), fades(front, 5, screens));
        int[] inTurn = { GREEN, BLUE, RED, GREEN, BLUE };
        for (int i = 0; i < inTurn.length; i++) {
            assertColor(inTurn[i], screens.get(i));
        }

        // Selecting the menu item titled Stop must start SingleImageView with the same path list.
        show.onOptionsItemSelected(new RoboMenuItem().setTitle("Stop"));
        Intent stop = shadowOf(show).getNextStartedActivity();
        assertEquals(SingleImageView.class.getName(), stop.getComponent().getClassName());
        assertEquals(images, stop.getStringArrayListExtra("imageFileNames"));
    }

    @Test
    public void slideshowScreenFreesAnImageShownBeforeTheOneOnScreen() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        holdLoaders();
        Intent intent = new Intent().putStringArrayListExtra("imageFileNames", images);
        SlideshowActivity show = start(SlideshowActivity.class, intent);
        // Slot 0 holds the bitmap of the first image shown. After two fades it must have been
        // recycled and its slot set to null.
        Bitmap first = show.mBitMapArry.get(0);
        // The loader has decoded the next image ahead, as it normally has.
        show.mBackTask.onProgressUpdate(2, BitmapUtils.getDecodedBitmap(images.get(2)));

        fades((ImageView) show.findViewById(R.id.slide0), 2, new ArrayList<Integer>());
        assertTrue(first.isRecycled());
        assertNull(show.mBitMapArry.get(0));
    }
}
