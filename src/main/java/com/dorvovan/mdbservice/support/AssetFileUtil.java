/*
 * Copies and reads files bundled in the app's assets. copyAssetToExternal adds a .zip suffix to
 * both the asset name and the target at the external storage root, then hands the byte copy to
 * copyAsset. readAssetText loads a text asset into a class-wide cache. Errors are logged, never
 * thrown.
 */
package com.dorvovan.mdbservice.support;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class AssetFileUtil {

    public static String copyAssetToExternal(Context context, String filename) {
        // For filename "x", the asset "x.zip" is copied to x.zip at the external storage root.
        File outFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + filename + ".zip");
        copyAsset(context, filename + ".zip", outFile.getAbsolutePath());

        // Success is judged by the target existing afterwards (copyAsset deletes it when the copy
        // fails); otherwise null is returned.
        if (outFile.exists()) {
            File fileEx = new File(outFile.getAbsolutePath());
            return fileEx.getAbsolutePath();
        }
        else{
            Log.e("AssetCopyUtil", "Failed to copy file");
            return  null;
        }
    }

    public static void copyAsset(Context context, String assetFileName, String outFileName) {
        AssetManager assetManager = context.getAssets();
        InputStream in = null;
        OutputStream out = null;
        try {
            // Ensure external storage is available and mounted
            String state = Environment.getExternalStorageState();
            // Returns before opening the asset if storage is not mounted, so nothing is created
            // and the caller sees no exception.
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                Log.e("AssetCopyUtil", "External storage is not available");
                return;
            }

            in = assetManager.open(assetFileName);
            File outFile = new File(outFileName);

            // Ensure the parent directories exist
            if (!outFile.getParentFile().exists()) {
                outFile.getParentFile().mkdirs();
            }

            // A file already at this path is truncated and overwritten.
            out = new FileOutputStream(outFile); // Use FileOutputStream for external storage

            // Copy the file
            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of stream, which ends the loop; each chunk is at most 1,024
            // bytes.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }

            Log.d("AssetCopyUtil", "File copied successfully to " + outFileName);
        } catch (IOException e) {
            Log.e("AssetCopyUtil", "Failed to copy file", e);
            new File(outFileName).delete();
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                Log.e("AssetCopyUtil", "Failed to close streams", e);
            }
        }
    }

    /**
     * A single cache, holding the last file name read: a call for another name reads again.
     */
    private static String cachedContent = "";
    private static String cachedName = "";

    // Reads the asset text once and returns the cached content afterwards
    public static String readAssetText(Context context, String fileName) {
        // An empty result, whether from a failed read or an empty asset, leaves the cache empty,
        // so the next call reads again.
        if (cachedContent.isEmpty() || !fileName.equals(cachedName)) {
            StringBuilder sb = new StringBuilder();
            AssetManager assetManager = context.getAssets();
            InputStream inputStream = null;
            BufferedReader reader = null;

            try {
                inputStream = assetManager.open(fileName);
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Every line gets a trailing newline, so line endings come back as \n and the
                    // last line also ends with one.
                    sb.append(line).append("\n");
                }
            } catch (IOException e) {
                Log.e("AssetReaderUtil", "Failed to read file", e);
            } finally {
                try {
                    if (reader != null) reader.close();
                    if (inputStream != null) inputStream.close();
                } catch (IOException e) {
                    Log.e("AssetReaderUtil", "Failed to close streams", e);
                }
            }
            cachedContent = sb.toString();
            cachedName = fileName;
        }
        return cachedContent;
    }
}
