/*
 * Writes a bitmap as a JPEG into the app's external cache and returns a Uri for it, or null if the
 * file cannot be opened. On Android N and later the Uri comes from a FileProvider, and older
 * versions get a plain file Uri.
 */
package com.brivora.laserleveltools.uniti;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SaveScreen {

    String TAG = "SaveScreen";

    public SaveScreen() {

    }

    public Uri save2file(Activity activity, Bitmap capturedBitmap) {
        // The file name is fixed, so each call overwrites the previous image.
        File cachePath = new File(activity.getExternalCacheDir() + File.separator + "temp_file.jpg");
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(cachePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        // Quality 90 on the 0 to 100 JPEG scale.
        capturedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);

        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 获取文件的 Uri
        Uri bmpUri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must match a FileProvider declared by the app, or getUriForFile
            // throws.
            bmpUri = FileProvider.getUriForFile(activity, "com.brivora.laserleveltools.fileProvider", cachePath);
        } else {
            bmpUri = Uri.fromFile(cachePath);
        }

        return bmpUri;
    }



}
