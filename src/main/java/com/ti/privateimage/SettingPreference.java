/*
 * Settings screen for the app, plus static helpers that each read or write one private
 * SharedPreferences file named by SETTING_PREFERENCE. onCreate fills the screen's widgets from
 * that file, and clicks and edits come back through onPreferenceClick and onPreferenceChange,
 * which write to it through the same helpers. Hiding the FolderList or PrivateCamera component
 * goes through a confirm dialog. That dialog first rolls the checkbox back and, only on Ok,
 * changes the component state and stores the matching flag. Key listeners limit what can be typed
 * into the PIN and size fields.
 */
package com.ti.privateimage;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.text.method.NumberKeyListener;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.ti.privateimage.util.FileUtil;

public class SettingPreference extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
	Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener
{
	/**
	 * Name of the private preference file opened by every static helper below; the key constants
	 * that follow are entries in it.
	 */
	public static final String SETTING_PREFERENCE = "setting_pref";

	public static final String KEY_SHARE_PREFERENCE = "share_from_outside";

	public static final String KEY_DIALER_ACCESS = "dialeraccess";

	public static final String KEY_PRIVATE_CAMERA = "private_camera";

	public static final String KEY_SHOW_HINT = "show_hint";

	public static final String KEY_DIALER_FIX = "enable_dialer_history_fix";

	public static final String KEY_PIN = "pin";

	public static final String KEY_MAX_FILE_SIZE = "maxfilesize";

	public static final String KEY_ACTIVE = "isactive";

	public static final String KEY_EMAIL_ID = "emailid";

	public static final String KEY_RUN_EVER = "first_run_ever";

	public static final String KEY_NOTIFICATION = "notification";
	
	public static final String KEY_SCAN = "scan";

	public static final String KEY_ABOUT = "about";
	
	public static final String KEY_EXIT_TIMER = "exit_timer";
	
	public static final String KEY_ADVANCE_SETTINGS = "ad_settings";
	
	public static final String TAG = "SettingPreference";

	private Context mContext = null;

	private PreferenceScreen mAbout;

	private CheckBoxPreference mGalleryShare;

	private CheckBoxPreference mAccessViaDialer;

	private CheckBoxPreference mPrivateCamera;

	private CheckBoxPreference mShowHint;

	private CheckBoxPreference mDialerFix;

	private PreferenceScreen mScan;

	private EditTextPreference mPIN;

	private EditTextPreference mMaxFileSize;
	
	private EditTextPreference mExitTimer;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mContext=getBaseContext();
		addPreferencesFromResource(R.xml.setting_preference);

		// share from outside setting
		mGalleryShare = (CheckBoxPreference) getPreferenceScreen().findPreference(KEY_SHARE_PREFERENCE);
		// Checkboxes are filled from the setting_pref file with a default for each key (share on,
		// dialer access off, camera on, hint on), so the screen shows what the static helpers last
		// stored.
		mGalleryShare.setChecked(SettingPreference.getBoolValue(KEY_SHARE_PREFERENCE, true, this));
		mGalleryShare.setOnPreferenceClickListener(this);

		// access via dialer setting
		mAccessViaDialer = (CheckBoxPreference) getPreferenceScreen().findPreference(KEY_DIALER_ACCESS);
		mAccessViaDialer.setChecked(SettingPreference.getBoolValue(KEY_DIALER_ACCESS, false, this));
		mAccessViaDialer.setOnPreferenceClickListener(this);

		mPrivateCamera = (CheckBoxPreference) getPreferenceScreen().findPreference(KEY_PRIVATE_CAMERA);
		mPrivateCamera.setChecked(SettingPreference.getBoolValue(KEY_PRIVATE_CAMERA, true, this));
		mPrivateCamera.setOnPreferenceClickListener(this);
		
		mShowHint = (CheckBoxPreference) getPreferenceScreen().findPreference(KEY_SHOW_HINT);
		mShowHint.setChecked(SettingPreference.getBoolValue(KEY_SHOW_HINT, true, this));
		mShowHint.setOnPreferenceClickListener(this);
		
		mScan = (PreferenceScreen) getPreferenceScreen().findPreference(KEY_SCAN);
		mScan.setOnPreferenceClickListener(this);
		
		mDialerFix = (CheckBoxPreference) getPreferenceScreen().findPreference(KEY_DIALER_FIX);
		// The dialer fix flag is off when it has never been stored.
		mDialerFix.setChecked(isAppyDialerFix(getBaseContext()));
		mDialerFix.setOnPreferenceClickListener(this);
	
		mExitTimer=(EditTextPreference)getPreferenceScreen().findPreference(KEY_EXIT_TIMER);
		mExitTimer.setOnPreferenceChangeListener(this);
		// The stored timer becomes the field's default, or 1 when none has been saved.
		mExitTimer.setDefaultValue(""+getExitTimer(this));
		
		mAbout=(PreferenceScreen)getPreferenceScreen().findPreference(KEY_ABOUT);
		mAbout.setOnPreferenceClickListener(this);
		// The summary shows the name-dot-code string from getApplicationVersion.
		mAbout.setSummary("Version:"+getApplicationVersion(this));
		
		// Limits PIN typing to digits, '+' and '#', and reports the phone input class so a
		// phone-style keyboard is requested.
		NumberKeyListener keyListener=new NumberKeyListener() {
			int[] inputType={InputType.TYPE_CLASS_PHONE};
			public int getInputType() 
			{
				return inputType[0];
			}
			@Override
			protected char[] getAcceptedChars() {
				char[] chars={'+','0','1','2','3','4','5','6','7','8','9','#'};
				return chars;
			}
		};

		mPIN = (EditTextPreference) getPreferenceScreen().findPreference(KEY_PIN);
		mPIN.setOnPreferenceClickListener(this);
		mPIN.setOnPreferenceChangeListener(this);
		// The PIN falls back to "#555" when none is stored; the click handler and the
		// dialer-access message use the same default.
		mPIN.setText(getValue(KEY_PIN, "#555", this));
		EditText myEditText =mPIN.getEditText();
		myEditText.setKeyListener(keyListener);

		mMaxFileSize = (EditTextPreference) getPreferenceScreen().findPreference(KEY_MAX_FILE_SIZE);
		mMaxFileSize.setOnPreferenceClickListener(this);
		mMaxFileSize.setOnPreferenceChangeListener(this);
		// Max file size defaults to 100. The digit listener allows a decimal point but no sign, so
		// "1.5" can be typed and then fails integer parsing in onPreferenceChange.
		mMaxFileSize.setText(""+getIntValue(KEY_MAX_FILE_SIZE, 100, this));
		myEditText =mMaxFileSize.getEditText();
		myEditText.setKeyListener(DigitsKeyListener.getInstance(false, true));
		
		boolean isShowHint=SettingPreference.getBoolValue(KEY_SHOW_HINT, true, this);
		// The hint appears on every creation of this screen until the hint checkbox is cleared.
		if(isShowHint)
		{
			Toast tst=Toast.makeText(this, "1. To hide application completly Enable \"Access via Dialer only\".\n2. Try to use"
					+ "\"Private Camera\" feature, its nice.", Toast.LENGTH_LONG);
			tst.show();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Stop listening for key changes
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
	}

	/**
	 * Joins versionName and versionCode with a dot, for example name "1.2" and code 7 give
	 * "1.2.7". Any lookup failure leaves the empty string.
	 */
	public static String getApplicationVersion(Context context)
	{
		String version="";
		try {
			PackageInfo pinfo=context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version=pinfo.versionName+"."+pinfo.versionCode;
		} catch (Exception e) {
		}
		return version;
	}
	
	/**
	 * Enables or disables the FolderList component, which the dialer-access setting uses to hide
	 * or show the app. DONT_KILL_APP keeps the running process alive through the change.
	 */
	public static void setHideApplication(Context context,boolean isHide)
	{
		if(isHide){
			PackageManager p = context.getApplicationContext().getPackageManager();
			ComponentName componentName = new ComponentName(context.getApplicationContext(), FolderList.class);
			p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		}else{
			PackageManager p = context.getApplicationContext().getPackageManager();
			ComponentName componentName = new ComponentName(context.getApplicationContext(),FolderList.class);
			p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		}
	}
	
	/**
	 * Same enable/disable switch as setHideApplication, applied to the PrivateCamera component.
	 */
	public static void setHidePrivateCamera(Context context,boolean isHide)
	{
		if(isHide){
			PackageManager p = context.getApplicationContext().getPackageManager();
			ComponentName componentName = new ComponentName(context.getApplicationContext(), PrivateCamera.class);
			p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		}else{
			PackageManager p = context.getApplicationContext().getPackageManager();
			ComponentName componentName = new ComponentName(context.getApplicationContext(), PrivateCamera.class);
			p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		}
	}

	/**
	 * Each getter opens setting_pref in private mode. The overloads without a default fall back to
	 * the empty string or false.
	 */
	public static String getValue(String key,String def,Context context)
	{
		String value="";
		SharedPreferences settings = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
		value=settings.getString(key, def);
		return value;
	}
	public static String getValue(String key,Context context)
	{
		String value="";
		SharedPreferences settings = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
		value=settings.getString(key, "");
		return value;
	}
	public static void setValue(String key,String value,Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
		// commit() writes synchronously, and its success result is ignored.
		settings.edit().putString(key, value).commit();
	}
	public static int getIntValue(String key,int def,Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
		int ret=settings.getInt(key, def);
		return ret;
	}
	public static void setIntValue(String key,int value,Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
		settings.edit().putInt(key, value).commit();
	}

	public static boolean getBoolValue(String key,boolean defvalue,Context context)
	{
		boolean value;
		SharedPreferences settings = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
		value=settings.getBoolean(key, defvalue);
		return value;
	}
	public static boolean getBoolValue(String key,Context context)
	{
		boolean value;
		SharedPreferences settings = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
		value=settings.getBoolean(key, false);
		return value;
	}
	public static void setBoolValue(String key,boolean value,Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
		settings.edit().putBoolean(key, value).commit();
	}
	
	public static int  getExitTimer(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
		// Returns 1 when no timer has been stored, and logs every read at error level.
		int ret=settings.getInt(KEY_EXIT_TIMER, 1);
		Log.e("setting","getExitTimer:"+ret);
		return ret;
	}
	public static void setExitTimer(int time,Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
		settings.edit().putInt(KEY_EXIT_TIMER, time).commit();
		Log.e("setting","setExitTimer:"+time);
	}
	/**
	 * Dispatches on the clicked key. Returning true marks the click as handled. The hint, scan and
	 * dialer-fix branches and unknown keys return false.
	 */
	public boolean onPreferenceClick(Preference preference)
	{
		boolean ret = true;
		if (preference.getKey().equals(KEY_ABOUT))
		{
			About aboutDialog=new About(this);
			aboutDialog.showLicenseDialog();
		}
		else if (preference.getKey().equals(KEY_PIN))
		{
			// Refills the edit box from the stored PIN each time it opens, so a rejected or
			// unsaved entry does not stay in the field.
			mPIN.getEditText().setText(getValue(KEY_PIN, "#555", this));
		}
		else if (preference.getKey().equals(KEY_SHARE_PREFERENCE))
		{
			// The checkbox has already toggled before this listener runs, so its current state is
			// the new value to store.
			if(mGalleryShare.isChecked()){
				SettingPreference.setBoolValue(KEY_SHARE_PREFERENCE, true, this);
			}else{
				SettingPreference.setBoolValue(KEY_SHARE_PREFERENCE, false, this);
			}
			// Reads the value back with a default of true. This matches the default used in
			// onCreate.
			boolean isSelected=SettingPreference.getBoolValue(KEY_SHARE_PREFERENCE, true, this);
			if(isSelected){
				new Intent(this, ShareActivity.class).setAction(Intent.ACTION_SEND_MULTIPLE);
			}else{
				new Intent(this, ShareActivity.class).setAction("android.intent.action.DEFAULT");
			}
		}
		else if (preference.getKey().equals(KEY_DIALER_ACCESS))
		{
			// Checked now means the user asked to hide the app. The dialog decides whether that
			// choice is applied.
			if(mAccessViaDialer.isChecked()){
				String title="Private Gallery";
				String message="Do you want to hide application from application list?\nAfter then you need to dial PIN from celluler dialer:" +
						" your PIN is :["+getValue(KEY_PIN,"#555",this)+"]\n\nPlease reboot phone to take this in effect";
				showAlertHideDialog(this,title,message,false,true);
			}else{
				String title="Private Gallery";
				String message="Do you want to show application in application list?\nPlease reboot phone to take this in effect";
				showAlertHideDialog(this,title,message,false,false);
			}
		}
		else if (preference.getKey().equals(KEY_PRIVATE_CAMERA))
		{
			// For the camera, checked means shown, so the hide flag passed is the inverse of the
			// box.
			if(mPrivateCamera.isChecked()){
				String title="Private Gallery";
				String message="Do you want to show \"Private Camera\" in application list?\nPlease reboot phone to take this in effect";
				showAlertHideDialog(this,title,message,true,false);
			}else{
				String title="Private Gallery";
				String message="Do you want to hide \"Private Camera\" from application list?\n\nPlease reboot phone to take this in effect";
				showAlertHideDialog(this,title,message,true,true);
			}
		}
		else if (preference.getKey().equals(KEY_SHOW_HINT))
		{
			if(mShowHint.isChecked()){
				SettingPreference.setBoolValue(KEY_SHOW_HINT, true, getBaseContext());
			}else{
				SettingPreference.setBoolValue(KEY_SHOW_HINT, false, getBaseContext());
			}
			ret=false;
		}
		else if (preference.getKey().equals(KEY_SCAN))
		{
			// Hands the scan off to FileUtil.checkForThumb with this activity.
			FileUtil.checkForThumb(this);
			ret=false;
		}
		else if (preference.getKey().equals(KEY_DIALER_FIX))
		{
			if(mDialerFix.isChecked()){
				setDialerFix(true, getBaseContext());
			}else{
				setDialerFix(false, getBaseContext());
			}
			ret=false;
		}
		else 
			ret=false;
		
		return ret;
	}

	/**
	 * Reads the dialer fix flag from setting_pref, false when it has never been stored.
	 */
	public static boolean isAppyDialerFix(final Context context)
	{
		boolean value;
		SharedPreferences settings = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
		value=settings.getBoolean(KEY_DIALER_FIX, false);
		return value;
	}

	public static void setDialerFix(boolean value,final Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(SETTING_PREFERENCE, Context.MODE_PRIVATE);
		settings.edit().putBoolean(KEY_DIALER_FIX, value).commit();
	}

	/**
	 * Shows a dialog with one button. On Ok it starts the given intent if one was passed.
	 */
	private void showAlertDialog(final Context context,String title,String message,final Intent intent)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setMessage(message)
		.setCancelable(true)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, final int id) {
				dialog.cancel();
				if(intent!=null)
					context.startActivity(intent);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	private void showAboutDialog(final Context context,String title,String message)
	{

	}
	private void showAlertHideDialog(final Context context,String title,String message,final boolean isPrivateCamera,final boolean isHide)
	{
		if(!isPrivateCamera){
			// Undoes the toggle the click just made, so a cancelled dialog leaves the old state.
			// For example, asking to hide (isHide true) unchecks the box again.
			mAccessViaDialer.setChecked(isHide?false:true);
		}else{
			// For the camera, "checked" means shown, so when isHide is true the checkbox is
			// rolled back to checked.
			mPrivateCamera.setChecked(isHide);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setMessage(message)
		.setCancelable(true)
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, int id) {
				dialog.cancel();	
			}
		})		
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
		{
			// Only Ok applies the change: the component is switched, the flag stored, and the box
			// set to match.
			public void onClick(DialogInterface dialog, final int id) {
				dialog.cancel();
				if(!isPrivateCamera){
					SettingPreference.setHideApplication(context, isHide);
					// KEY_DIALER_ACCESS stores the hide state directly, so true means FolderList
					// is disabled.
					SettingPreference.setBoolValue(KEY_DIALER_ACCESS,isHide , context);
					mAccessViaDialer.setChecked(isHide);
				}
				else{
					SettingPreference.setHidePrivateCamera(context, isHide);
					// KEY_PRIVATE_CAMERA stores the inverse: true means the camera component stays
					// enabled. This matches the default of true read in onCreate.
					SettingPreference.setBoolValue(KEY_PRIVATE_CAMERA,!isHide , context);
					mPrivateCamera.setChecked(isHide?false:true);
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	private void showAlertDialogForShortcut(final Context context)
	{
		// The typed text becomes the shortcut name passed to createShortCut.
		final EditText input = new EditText(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Create Shortcut").setView(input)
		.setMessage("Please provide shortcut name")
		.setCancelable(true)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, final int id) {
				dialog.cancel();
				createShortCut(input.getText().toString());
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * Only the length is checked: "#555" (4 characters) passes, "123" fails, and null fails.
	 */
	private boolean validatePIN(String pin)
	{
		boolean ret=false;
		if(pin!=null && pin.length()>=4){
			ret=true;
		}
		return ret;
	}
	/**
	 * Stores accepted values in setting_pref through the static helpers. Returns true for the
	 * three handled keys and false for any other key.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		boolean ret=true;
		if(preference.getKey().equals(KEY_EXIT_TIMER))
		{
			String value = (String)newValue;
			try {
				// A value that does not parse as an int, such as an empty field, is printed and
				// the stored timer stays unchanged.
				setExitTimer(Integer.parseInt(value), this);
				preference.setDefaultValue(value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if(preference.getKey().equals(KEY_PIN))
		{
			String value = (String)newValue;
			// A PIN shorter than 4 characters only shows a toast, and the stored PIN stays as it
			// was.
			if(!validatePIN(value))
			{
				Toast tst=Toast.makeText(this, "InvalidPIN: \nPIN must have atlist 4 digits",Toast.LENGTH_LONG);
				tst.show();
			}else{
				setValue(KEY_PIN, value, this);
				preference.setDefaultValue(value);
			}
		}
		else if(preference.getKey().equals(KEY_MAX_FILE_SIZE))
		{
			String value = (String)newValue;
			try {
				// A value that fails integer parsing, for example "1.5" or one beyond int range,
				// resets the stored size to 100. The field's default still takes the raw text.
				setIntValue(KEY_MAX_FILE_SIZE, Integer.parseInt(value), this);
			} catch (Exception e) {
				setIntValue(KEY_MAX_FILE_SIZE, 100, this);
			}
			preference.setDefaultValue(value);
		}
		else{
			ret=false;
		}
		return ret;
	}
	private void createShortCut(String appName)
	{
		Intent shortcutIntent = new Intent();
		// Launch intent for MainTabActivity in this package. It needs a new task because the
		// launcher starts it from outside any activity.
		shortcutIntent.setComponent(new ComponentName(getPackageName(),".MainTabActivity"));
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		// An empty or null name falls back to a fixed default label.
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, TextUtils.isEmpty(appName)?"Private SMS Box":appName);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.icon));

		// The broadcast asks the home launcher to install the shortcut. The null permission means
		// any receiver may get it.
		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		sendBroadcast(intent, null);
	}
}
