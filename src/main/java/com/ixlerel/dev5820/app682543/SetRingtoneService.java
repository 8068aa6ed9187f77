/*
 * Runs one request per intent on the worker thread IntentService provides. It reads the track,
 * asset folder and ringtone type from extras named with the shared prefix, then opens the source
 * audio. It opens a destination in shared storage: on Android Q and later through the new
 * MediaStore entry, before Q as a plain file that is then registered. It copies the bytes, points
 * the chosen default at the new entry and sends one local broadcast. Any IOException or
 * RuntimeException on the way, including a missing track extra, becomes the ERROR broadcast
 * carrying the exception message.
 */
package com.ixlerel.dev5820.app682543;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies its audio into the
 * shared folder of that kind, adds it to the MediaStore and sets it, then broadcasts RINGTONE_SET
 * or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Every extra key and broadcast action is built from this prefix, so senders and receivers
     * must use the same string.
     */
    private static final String P = "com.ixlerel.dev5820.app682543.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
        // Without the extra the type is TYPE_RINGTONE.
        int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try
        {
            // Alarm maps to the Alarms folder and notification to Notifications; every other
            // value, known or not, lands in Ringtones.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // Takes the text after the last slash, for example "a/b/song.ogg" gives "song.ogg";
            // with no slash lastIndexOf is -1, so the whole url is kept.
            String name = item.url.substring(item.url.lastIndexOf('/') + 1);
            // Assets are opened under the folder when one is given. Other urls starting with
            // "http" (which also matches https) are fetched over the network, and anything else is
            // read as a local path.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url)
                    : item.url.startsWith("http") ? new URL(item.url).openStream() : new FileInputStream(item.url);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            String mimeType = URLConnection.guessContentTypeFromName(name);
            // guessContentTypeFromName goes by the extension; an unknown one falls back to
            // audio/mpeg.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                // Shared storage is written through the MediaStore entry itself.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(uri);
            }
            else
            {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is not checked; a missing folder shows up as the
                // FileNotFoundException from the next line, which is reported as ERROR.
                dir.mkdirs();
                File target = new File(dir, name);
                out = new FileOutputStream(target);
                // Before Q the MediaStore links the entry to the file through this absolute path.
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                // When the insert is refused, the file URI itself becomes the default, so the copy
                // still takes effect.
                if (uri == null)
                {
                    uri = Uri.fromFile(target);
                }
            }
            // The finally closes both streams whether the copy ends normally or throws.
            try
            {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, read);
                }
            }
            finally
            {
                in.close();
                out.close();
            }
            // The default is set only after both streams are closed, so it never points at a
            // half-written file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(P + "RINGTONE_SET").putExtra(P + "RINGTONE_TYPE", type);
        }
        catch (IOException | RuntimeException e)
        {
            // String.valueOf turns a null message into the text "null" instead of a missing extra.
            result = new Intent(P + "ERROR").putExtra(P + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // Both outcomes carry CATEGORY_DEFAULT, so a receiver's filter must list that category to
        // match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
