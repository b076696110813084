/*
 * Each request runs on the IntentService worker thread: onHandleIntent reads the item, asset
 * folder and sound type, and setSound does the work. setSound builds the media-store columns,
 * opens the source through openSound, writes it with copy into the folder getFolderName picks and
 * makes the new entry the default for the type. Any IOException or RuntimeException on that path
 * becomes an error broadcast, and the type also chooses the wording of its message.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a sound as the phone's ringtone, notification sound or alarm sound: copies it (a packaged
 * asset or a local file) into the shared Ringtones, Notifications or Alarms folder, adds it to the
 * media store as that kind of sound and makes it the default for that type. Reports back with a
 * local RINGTONE_SET broadcast, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    private static final String APP_PACKAGE = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones";
    static final String EXTRA_AUDIO_ITEM = APP_PACKAGE + ".SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = APP_PACKAGE + ".SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = APP_PACKAGE + ".SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = APP_PACKAGE + ".SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = APP_PACKAGE + ".SetRingtoneService.ERROR";
    static final String EXTRA_ERROR_MESSAGE = APP_PACKAGE + ".extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String audioFolder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means the ringtone; getFolderName and getTypeName also treat any
        // unknown type as the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            setSound(item, audioFolder, type);
            result.setAction(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException exception) {
            result.setAction(BROADCAST_ERROR);
            // The type name is formatted into the unable_to_set_sound text, with the exception's
            // message after a colon when it has one; a missing item arrives here as a
            // NullPointerException from setSound.
            result.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_set_sound, getTypeName(type))
                + ((exception.getMessage() != null) ? ": " + exception.getMessage() : ""));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String audioFolder, int type) throws IOException {
        String folderName = getFolderName(type);
        String filename = AudioItem.getBaseName(item.uri);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null) ? item.title : filename);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(filename));
        // Exactly one flag is true for a ringtone, notification or alarm type; for another type
        // such as TYPE_ALL all three stay false while the file still goes to the Ringtones folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri soundUri;
        InputStream in = openSound(item, audioFolder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // the media store makes the file in the shared folder; the sound is written through it
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                // Together with DISPLAY_NAME this places the file, e.g. "Ringtones/bell.mp3" for a
                // ringtone.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName + "/");
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (soundUri == null) {
                    throw new IOException("cannot add " + filename + " to the media store");
                }
                try {
                    copy(in, getContentResolver().openOutputStream(soundUri));
                } catch (IOException | RuntimeException exception) {
                    // Deleting the entry after a failed write keeps an empty or partial sound out
                    // of the media store; rethrowing keeps the original message for the error
                    // broadcast.
                    getContentResolver().delete(soundUri, null, null);
                    throw exception;
                }
            } else {
                // the file is copied into the shared folder, then added to the media store
                File folder = Environment.getExternalStoragePublicDirectory(folderName);
                // mkdirs is tried only when the folder is missing, and a false result then means
                // it could not be made.
                if (!folder.isDirectory() && !folder.mkdirs()) {
                    throw new IOException("cannot create " + folder);
                }
                File file = new File(folder, filename);
                // A file of the same name is overwritten; copy closes the stream before returning,
                // so file.length() below reads the full size.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.SIZE, file.length());
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (soundUri == null) {
                    throw new IOException("cannot add " + file + " to the media store");
                }
            }
        } finally {
            // Closes the input whether the copy worked or threw; if openSound itself throws, no
            // stream exists yet to close.
            in.close();
        }

        // make it the default
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
    }

    /** The packaged asset (audioFolder/uri) or the local file of the item. */
    private InputStream openSound(AudioItem item, String audioFolder) throws IOException {
        // Assets are read relative to a non-empty audioFolder: folder "sounds" with uri "bell.mp3"
        // opens "sounds/bell.mp3", while a null or empty folder opens "bell.mp3". Any other item's
        // uri is opened as a file path.
        if (item.isAsset()) {
            boolean hasFolder = (audioFolder != null) && (audioFolder.length() > 0);
            return getAssets().open(hasFolder ? audioFolder + "/" + item.uri : item.uri);
        }
        return new FileInputStream(item.uri);
    }

    /**
     * Copies in 8 KB chunks until end of input; the output is always closed here, the input is
     * left for the caller to close, and a null output is refused before anything is read.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        if (out == null) {
            throw new IOException("no output stream");
        }
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    private static String getFolderName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM: return Environment.DIRECTORY_ALARMS;
            default: return Environment.DIRECTORY_RINGTONES;
        }
    }

    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default: return getString(R.string.ringtone);
        }
    }

    private static String getMimeType(String filename) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(filename);
        String mimeType = (extension != null) ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()) : null;
        return (mimeType != null) ? mimeType : "audio/*";
    }
}
