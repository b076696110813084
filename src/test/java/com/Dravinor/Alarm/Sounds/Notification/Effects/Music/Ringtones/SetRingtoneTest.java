/*
 * Drives the sound screen's set-as-ringtone menu entries and the service they start, from a
 * context-menu choice to a new default sound. setUp puts the device where every step can succeed:
 * storage is mounted, the phone is GSM and writing settings is allowed. It also registers a local
 * receiver that collects the service's RINGTONE_SET and ERROR broadcasts into a shared list. Tests
 * pick an entry with TrackInfoTest.choose, take the started service intent with
 * nextRingtoneService, then run it on this thread with run, which expects exactly one broadcast.
 * Menu groups 1, 2 and 3 map to ringtone, notification and alarm, and the same number serves as
 * the permission request code.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * The service's action and extra names are all this prefix plus a suffix, so the filter, the
     * extras and the assertions below build them from it; if the service's names change, every
     * lookup here stops matching.
     */
    static final String PREFIX = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.";
    /**
     * Filled by the receiver registered in setUp and cleared at the start of run, so each run sees
     * only the broadcasts of its own service call.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private Audio462154 screen;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        phoneType(TelephonyManager.PHONE_TYPE_GSM);
        canWriteSettings(true);
        // The filter lists both actions so one receiver records success and failure alike;
        // CATEGORY_DEFAULT is listed so broadcasts that carry that category still match.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        screen = TrackInfoTest.start().get();
    }

    /**
     * Sets the phone type the TelephonyManager shadow reports; PHONE_TYPE_NONE is used below to
     * make the ringtone entry unavailable.
     */
    private void phoneType(int type) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(type);
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this app's uid: MODE_ALLOWED lets a choice go past the
     * settings step, and MODE_ERRORED makes the screen send the user to the system settings page
     * first.
     */
    private void canWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
            Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The next start of SetRingtoneService, null if none. */
    private Intent nextRingtoneService() {
        Intent intent;
        // Drains the started-service queue and discards starts of other services, so one call
        // consumes everything up to and including the first ringtone start; a second call sees
        // only later starts.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) return intent;
        }
        return null;
    }

    /** Runs the service on the intent; returns the one broadcast it sent. */
    private Intent run(Intent intent) {
        broadcasts.clear();
        // The intent service is built, created and its handler run right here, so the copy and the
        // broadcast are done before the next line.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // Local broadcasts are delivered through a handler on the main looper; without this idle
        // the list would still be empty.
        ShadowLooper.idleMainLooper();
        // Exactly one broadcast per run: a service that sends both success and error, or neither,
        // fails here.
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    /** Size of the default sound of that type. */
    private int defaultSize(int type) throws Exception {
        // Counts bytes one at a time through the content resolver, so it measures whatever the
        // current default URI of that type points to; tests compare it with the source's length.
        int size = 0;
        try (InputStream in = app.getContentResolver().openInputStream(getActualDefaultRingtoneUri(app, type))) {
            while (in.read() != -1) size++;
        }
        return size;
    }

    private void answer(int requestCode, int result) {
        // Replies to the screen as the system would, with one permission and one result;
        // requestCode must be the one the screen asked with, which is the menu group.
        screen.onRequestPermissionsResult(requestCode, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{result});
    }

    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void choosingEachTypeCopiesSoundAddsItToMediaStoreAndMakesItDefault() throws Exception {
        // Storage permission is granted up front so each choice starts the service without a
        // permission prompt.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The arrays are indexed by menu group: groups 1, 2 and 3 give ringtone, notification and
        // alarm, and index 0 is padding so that group can index them directly.
        int[] types = {0, TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        String[] folders = {null, "Ringtones/", "Notifications/", "Alarms/"};
        String[] flags = {null, "is_ringtone", "is_notification", "is_alarm"};
        for (int group = 1; group <= 3; group++) {
            // Position 2 is the third shipped sound, whose asset ringtone_melody.wav each type
            // copies.
            assertTrue(TrackInfoTest.choose(screen, group, 2));
            Intent intent = nextRingtoneService();
            assertEquals(types[group], intent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1));
            assertEquals("sounds", intent.getStringExtra(PREFIX + "AUDIO_FOLDER"));
            assertEquals(PREFIX + "RINGTONE_SET", run(intent).getAction());
            // After RINGTONE_SET the type's default is read back; it has to be a MediaStore row
            // for the column checks below to work.
            Uri uri = getActualDefaultRingtoneUri(app, types[group]);
            try (Cursor entry = app.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(entry.moveToFirst());
                // Each type lands in its own folder; for example, group 3 gives "Alarms/".
                assertEquals(folders[group], entry.getString(entry.getColumnIndexOrThrow("relative_path")));
                assertEquals("ringtone_melody.wav", entry.getString(entry.getColumnIndexOrThrow("_display_name")));
                // Only the flag of the type being set is checked to be 1; the other flags are not
                // asserted.
                assertEquals(1, entry.getInt(entry.getColumnIndexOrThrow(flags[group])));
            }
            // 22444 is the expected byte count of the copied asset, so the default holds the whole
            // file and not part of it.
            assertEquals(22444, defaultSize(types[group]));
        }
    }

    @Test
    public void serviceCopiesLocalFileAndReportsErrorWhenSoundCannotBeRead() throws Exception {
        // A real temp file of three bytes makes the copy easy to check: defaultSize(TYPE_ALARM)
        // must then be 3.
        File file = File.createTempFile("beep", ".wav");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        AudioItem item = new AudioItem(file.getPath(), "Beep", "", AudioItem.TrackType.FILE);
        Intent intent = new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
            .putExtra(PREFIX + "AUDIO_FOLDER", "sounds").putExtra(PREFIX + "RINGTONE_TYPE", TYPE_ALARM);
        assertEquals(PREFIX + "RINGTONE_SET", run(intent).getAction());
        assertEquals(3, defaultSize(TYPE_ALARM));
        // item.uri is changed in place and the extra is put again so the intent carries the new
        // value; each run must end in ERROR with the alarm wording.
        for (String missing : new String[]{file.getPath() + ".gone", "gone.wav"}) {   // a file, an asset
            item.uri = missing;
            Intent error = run(intent.putExtra(PREFIX + "AUDIO_ITEM", item));
            assertEquals(PREFIX + "ERROR", error.getAction());
            assertTrue(error.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).startsWith("Unable to set the alarm sound"));
        }
        // Failed runs leave the previous default in place, still the three-byte copy.
        assertEquals(3, defaultSize(TYPE_ALARM));
    }

    @Test
    public void permissionStepsRunAsWritten() {
        // One shadow follows the screen through every step; the steps share pending state and must
        // run in this order.
        ShadowActivity activity = shadowOf(screen);
        // no write-settings permission: the dialog opens the system screen; back with it, storage is next
        canWriteSettings(false);
        TrackInfoTest.choose(screen, 2, 0);
        click(DialogInterface.BUTTON_POSITIVE);
        // The positive button starts the settings page for a result; the op is then allowed before
        // returning, as a user who switched it on would do.
        ShadowActivity.IntentForResult settings = activity.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        canWriteSettings(true);
        // Even with result code 0 the flow goes on to the storage request.
        activity.receiveResult(settings.intent, 0, null);
        assertEquals(WRITE_EXTERNAL_STORAGE, activity.getLastRequestedPermission().requestedPermissions[0]);
        answer(2, PERMISSION_GRANTED);
        // The grant for request 2 starts the service for group 2, the notification sound.
        assertEquals(TYPE_NOTIFICATION, nextRingtoneService().getIntExtra(PREFIX + "RINGTONE_TYPE", -1));
        // a denial sets nothing
        TrackInfoTest.choose(screen, 3, 0);
        // The request code equals the menu group, here 3 for alarm; the denial that follows starts
        // nothing, which the final assertNull covers.
        assertEquals(3, activity.getLastRequestedPermission().requestCode);
        answer(3, PERMISSION_DENIED);
        // the rationale first: OK asks, a cancel drops the request
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        TrackInfoTest.choose(screen, 1, 1);
        // With the rationale flag set, a choice shows a dialog first, and only OK sends the
        // request, with code 1.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, activity.getLastRequestedPermission().requestCode);
        TrackInfoTest.choose(screen, 1, 1);
        // Cancelling drops the pending choice, so the grant for code 1 below starts no service.
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        answer(1, PERMISSION_GRANTED);
        assertNull(nextRingtoneService());
    }

    @Test
    public void refusalsShowToastAndSetNothing() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The live stream becomes the fourth row, position 3.
        TrackInfoTest.add(screen, "http://127.0.0.1:1/live", "Radio", AudioItem.TrackType.LIVE_STREAM);
        // Group 3, the alarm entry, refuses a live stream with a toast before any permission or
        // service step.
        TrackInfoTest.choose(screen, 3, 3);
        assertEquals("Unable to set a live stream as alarm sound", ShadowToast.getTextOfLatestToast());

        phoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(TrackInfoTest.choose(screen, 1, 0));   // not offered; a menu shown before still has it
        // A group-1 item selected straight away acts as the ringtone entry of a menu built
        // earlier; the refusal has to happen at selection time too.
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        screen.onContextItemSelected(ringtone);
        assertEquals("Unable to set a ringtone on a device that is not a phone", ShadowToast.getTextOfLatestToast());

        // With storage removed, even with permission granted and a phone present, the notification
        // choice is refused and no service starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        TrackInfoTest.choose(screen, 2, 0);
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertNull(nextRingtoneService());
    }
}
