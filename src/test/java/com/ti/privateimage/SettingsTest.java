/*
 * Drives the settings screen through Robolectric, starting each test from a fresh grid for folder
 * "default" whose settings action opens SettingPreference. The helpers reach preferences the way a
 * user does: tap clicks a preference's list row, enter fills and confirms an edit-text dialog, and
 * answer presses an alert-dialog button. tap, enter and answer each idle the main looper
 * afterwards, so dialogs, toasts and change handlers have run before anything is asserted. Results
 * are read back through SettingPreference's static getters and through the package manager's
 * enabled setting for a component. The dial helper checks the outgoing-call PIN through an ordered
 * broadcast.
 */
package com.ti.privateimage;

import static com.ti.privateimage.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.ListAdapter;

import com.ti.privateimage.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The settings screen, opened from the grid, and the dialer PIN. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Shared application context, used both for the stored settings and for the package manager
     * that holds the component switches.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Field initializers run in declaration order, so grid must be set before settings, whose
     * open() taps the grid's action. JUnit makes a new instance for every test, so each test gets
     * its own grid and settings screen.
     */
    private ShowPhotosGrid grid = openGrid("default", 0);
    private SettingPreference settings = open();

    /**
     * Taps the grid's settings action and takes the intent the grid queued with startActivity. It
     * then builds SettingPreference from that intent through setup (create, start, resume), so the
     * screen receives whatever the grid put in the intent.
     */
    private SettingPreference open() {
        tapAction(grid, "settings");
        Intent intent = shadowOf(grid).getNextStartedActivity();
        return Robolectric.buildActivity(SettingPreference.class, intent).setup().get();
    }

    /**
     * Looks for the preference's row in the root adapter, matching by identity, and clicks that
     * position on the list view, so the click runs through the list's item-click handling. A
     * preference that is not among the root rows is not clicked, but it is still returned.
     */
    private Preference tap(String key) {
        Preference preference = settings.findPreference(key);
        ListAdapter items = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i) == preference) {
                settings.getListView().performItemClick(null, i, i);
            }
        }
        // Runs what the click posted to the main looper, such as a dialog being shown or a toast,
        // before the caller inspects anything.
        shadowOf(Looper.getMainLooper()).idle();
        return preference;
    }

    /**
     * Opens the edit-text dialog, types into its field and presses the positive button, which
     * submits the text to the preference. The cast fails if the key does not belong to an
     * EditTextPreference.
     */
    private void enter(String key, String text) {
        ((EditTextPreference) tap(key)).getEditText().setText(text);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses a button, such as BUTTON_POSITIVE or BUTTON_NEGATIVE, on the most recent alert
     * dialog, then idles so the button's handler has finished.
     */
    private void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean checked(String key) {
        return ((CheckBoxPreference) settings.findPreference(key)).isChecked();
    }

    /**
     * COMPONENT_ENABLED_STATE_DEFAULT means no setting was ever written for the component, which
     * lets the tests tell an untouched component from one that was explicitly enabled.
     */
    private int enabledState(Class<?> component) {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, component));
    }

    @Test
    public void pinOfFourOrMoreIsStoredAndAShorterOneRefused() {
        enter("pin", "1234");
        assertEquals("1234", SettingPreference.getValue("pin", app));
        // A two-digit entry raises a toast starting with InvalidPIN, and the earlier 1234 must
        // still be stored.
        enter("pin", "12");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("InvalidPIN"));
        assertEquals("1234", SettingPreference.getValue("pin", app));
    }

    @Test
    public void maxFileSizeIsStoredAndFallsBackTo100() {
        enter("maxfilesize", "5");
        assertEquals(5, SettingPreference.getIntValue("maxfilesize", 100, app));
        // After an empty entry the read gives 100 even though the default passed in is 0, so the
        // 100 does not come from the default argument.
        enter("maxfilesize", "");
        assertEquals(100, SettingPreference.getIntValue("maxfilesize", 0, app));
    }

    @Test
    public void exitTimerIsStoredAndUsedByTheIdleExit() throws Exception {
        // "x" reads back as a timer of 1, and "0" reads back as 0.
        enter("exit_timer", "x");
        assertEquals(1, SettingPreference.getExitTimer(app));
        enter("exit_timer", "0");
        assertEquals(0, SettingPreference.getExitTimer(app));

        // The grid must be finishing after a single interaction with the timer at 0. The wait
        // happens in real time before the looper is idled.
        grid.onUserInteraction();
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(grid.isFinishing());
    }

    @Test
    public void accessViaDialerOnlyHidesAndShowsTheLauncherEntry() {
        // Cancel leaves the box clear and never writes a setting for FolderList, so it stays
        // DEFAULT.
        tap("dialeraccess");
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(checked("dialeraccess"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, enabledState(FolderList.class));

        // OK ticks the box, stores true and disables the FolderList component.
        tap("dialeraccess");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(checked("dialeraccess"));
        assertTrue(SettingPreference.getBoolValue("dialeraccess", app));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledState(FolderList.class));

        // Confirming again stores false and sets FolderList explicitly ENABLED, not back to
        // DEFAULT.
        tap("dialeraccess");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(SettingPreference.getBoolValue("dialeraccess", app));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledState(FolderList.class));
    }

    @Test
    public void privateCameraEntryIsHiddenOnOkAndCancelKeepsTheBox() {
        // The box starts ticked. Cancel keeps it ticked and leaves PrivateCamera's setting
        // unwritten.
        tap("private_camera");
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(checked("private_camera"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, enabledState(PrivateCamera.class));

        tap("private_camera");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(checked("private_camera"));
        // The value is read with a default of true, so an unwritten value would also fail this
        // check; false must actually have been stored.
        assertFalse(SettingPreference.getBoolValue("private_camera", true, app));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledState(PrivateCamera.class));
    }

    @Test
    public void togglesAreStoredAndShownAgainAndTheHintFollowsItsBox() {
        // The hint toast is already up from the first opening, while show_hint is still ticked.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Access via Dialer only"));
        tap("show_hint");
        tap("enable_dialer_history_fix");
        tap("share_from_outside");

        // Toasts are cleared and a new screen is opened, so the boxes are read back from storage.
        // A toast count of zero shows that the hint stays hidden once show_hint is clear.
        ShadowToast.reset();
        settings = open();
        assertFalse(checked("show_hint"));
        assertTrue(checked("enable_dialer_history_fix"));
        assertFalse(checked("share_from_outside"));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void scanRecreatesTheMissingThumbnailsOfEveryFolder() throws Exception {
        // Each of two folders gets one encrypted image and no thumbnail, so the scan task must
        // create both thumbnails. The thumbnail of the 40x30 source keeps its 40 px width.
        new File(FileUtil.MAINFOLDER, "Trips").mkdir();
        FileUtil.encryptFile(jpeg(external("a.jpg"), RED, 40, 30).getPath(), new File(FileUtil.MAINFOLDER, "default"));
        FileUtil.encryptFile(jpeg(external("b.jpg"), GREEN, 40, 30).getPath(), new File(FileUtil.MAINFOLDER, "Trips"));

        tap("scan");
        waitForTask(settings);

        assertEquals(40, android.graphics.BitmapFactory.decodeFile(thumb("default", "a.jpg").getPath()).getWidth());
        assertTrue(thumb("Trips", "b.jpg").exists());
    }

    @Test
    public void aboutShowsTheVersion() {
        // The summary has no space after the colon but the dialog message does; both strings are
        // compared exactly.
        assertEquals("Version:1.0.1", settings.findPreference("about").getSummary());
        tap("about");
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Private Gallery", shadowOf(about).getTitle());
        assertEquals("Version: 1.0.1", shadowOf(about).getMessage());
    }

    /**
     * Sends NEW_OUTGOING_CALL as an ordered broadcast with the number as the initial result data.
     * The final receiver runs after all the others and records the result data they leave: null
     * means the call was cancelled, and the number unchanged means it was let through. The
     * one-slot array lets the anonymous receiver hand its value back.
     */
    private String dial(String number) {
        final String[] result = new String[1];
        Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
        app.sendOrderedBroadcast(call, null, new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultData();
            }
        }, null, Activity.RESULT_OK, number, null);
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    @Test
    public void dialingThePinOpensTheFoldersAndCancelsTheCall() {
        // The PIN is written straight to storage rather than through the screen.
        SettingPreference.setValue("pin", "*2468", app);

        // An ordinary number passes through unchanged and starts nothing. Dialling the PIN clears
        // the result data and starts FolderListEx.
        assertEquals("5551234", dial("5551234"));
        assertNull(shadowOf(app).getNextStartedActivity());

        assertNull(dial("*2468"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(FolderListEx.class.getName(), opened.getComponent().getClassName());
    }
}
