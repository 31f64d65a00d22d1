/*
 * Checks the set-as-sound path from the list's context menu to SetRingtoneService. With the
 * storage permission granted, a remote track is downloaded and made the ringtone. With
 * write-settings and storage access missing, the screen asks for each in turn and then carries on.
 * Missing storage, a live stream or a device without a phone are each refused with a toast before
 * any service starts. Setup launches offline with mounted storage and records the service's local
 * broadcasts in results, which assertSoundSet waits on.
 */
package com.alvovo.manalon;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RingtoneScreenTest extends ScreenTestSupport
{
	/**
	 * Prefix shared by the service's actions and extras.
	 */
	static final String SERVICE = "com.alvovo.manalon.SetRingtoneService.";
	final List<Intent> results = new ArrayList<>();
	Audio517849 screen;

	@Before
	public void launchOfflineWithStorage() {
		// No active network: the list comes straight from the arrays, with row 0 Welcome, row 1
		// Chime and row 2 the live stream.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
		filter.addAction(SERVICE + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// No unregister is needed: the base class drops the whole local broadcast manager after
		// each test.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				results.add(intent);
			}
		}, filter);
		screen = launch();
		host.pump();
	}

	/** Waits for the service's broadcast and checks that it set the sound of this type. */
	void assertSoundSet(int type) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !results.isEmpty();
			}
		});
		// Only the first broadcast is checked; an ERROR broadcast fails the action assertion.
		Intent set = results.get(0);
		assertEquals(SERVICE + "RINGTONE_SET", set.getAction());
		// The -1 default makes a missing type extra fail instead of matching.
		assertEquals(type, set.getIntExtra(SERVICE + "RINGTONE_TYPE", -1));
		// The broadcast uri must equal what RingtoneManager now reports as the default for that
		// type, which shows the service really set it.
		assertEquals(RingtoneManager.getActualDefaultRingtoneUri(app, type).toString(),
				set.getStringExtra(SERVICE + "RINGTONE_URI"));
	}

	@Test
	public void grantedPermissionsMakeTheTrackTheRingtone() {
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		TrackInfoScreenTest.choose(screen, 1, "Set as ringtone");
		assertSoundSet(TYPE_RINGTONE);
		// the remote file, downloaded into the ringtones folder
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "chime.ogg");
		// The downloaded copy must match the asset byte count, since the server serves
		// src/main/assets.
		assertEquals(new File("src/main/assets/chime.ogg").length(), copy.length());
	}

	/**
	 * Pumps so the dialog appears, checks its message, accepts it, and pumps again so the next
	 * step of the request runs.
	 */
	void confirm(String message) {
		host.pump();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
	}

	@Test
	public void missingPermissionsAreAskedForAndTheRequestCarriesOn() {
		AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// MODE_ERRORED denies system settings access, so that is the first thing the screen asks
		// for.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		// With a rationale due, the screen explains before asking for storage, which produces the
		// second dialog.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
		TrackInfoScreenTest.choose(screen, 0, "Set as notification sound");
		confirm("To set sounds, allow this app to modify system settings.");
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// The settings page is opened for this package alone.
		assertEquals("package:com.alvovo.manalon", settings.intent.getDataString());

		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		// Access is allowed before the result arrives, so the screen moves on to the storage step.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		confirm("To set sounds, allow this app to save files to storage.");
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		// The request code names the notification type, so the permission result resumes the right
		// sound.
		assertEquals(Audio517849.RC_NOTIFICATION, request.requestCode);
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		// Delivers the grant to the screen as the system would after the prompt.
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertSoundSet(TYPE_NOTIFICATION);
	}

	/**
	 * Builds the context menu item directly: the item id is the row and the group id the sound
	 * type, with 1 ringtone, 2 notification and 3 alarm as the toasts show. A refused request must
	 * leave no started service.
	 */
	void assertRefused(int row, int group, String toast) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		host.pump();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void setAsSoundChecksShowToasts() {
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertRefused(0, 2, "No external storage: unable to set the notification sound");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Row 2 is the live stream, which no sound type accepts.
		assertRefused(2, 3, "A live stream cannot be set as the alarm sound");
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// choose() throws AssertionError for an absent entry; the IllegalStateException is not
		// one, so it escapes only if the menu offers a ringtone.
		try {
			TrackInfoScreenTest.choose(screen, 0, "Set as ringtone");
			throw new IllegalStateException("the menu offers a ringtone");
		} catch (AssertionError expected) {
			// no phone, no ringtone entry
		}
		// Selecting the ringtone type directly is still refused with its own toast.
		assertRefused(0, 1, "This device has no phone: unable to set a ringtone");
	}
}
