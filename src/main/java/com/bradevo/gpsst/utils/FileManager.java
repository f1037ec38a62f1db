package com.bradevo.gpsst.utils;

import android.net.Uri;

import com.bradevo.gpsst.NVApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The photos (jpg, png) and videos (mp4) of the camera compass's folder, newest first. The folder
 * is the one the FileProvider's paths expose.
 */
public class FileManager {
    private static FileManager instance;
    private final List<File> files = new ArrayList<>();

    public static FileManager getInstance() {
        if (instance == null) {
            instance = new FileManager();
        }
        return instance;
    }

    public File getFolder() {
        return new File(NVApplication.getContext().getExternalFilesDir(null), "GPSCamera");
    }

    /**
     * Lists the folder again.
     */
    public void reload() {
        files.clear();
        File[] found = getFolder().listFiles((dir, name) -> name.endsWith("jpg") || name.endsWith("png") || name.endsWith("mp4"));
        if (found != null) {
            files.addAll(Arrays.asList(found));
            files.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        }
    }

    public int getFilesCount() {
        return files.size();
    }

    public String getPath(int position) {
        return files.get(position).getAbsolutePath();
    }

    /**
     * A file:// URI, as the image loader reads it.
     */
    public String getUriForPosition(int position) {
        return Uri.fromFile(files.get(position)).toString();
    }

    /**
     * Drops the entry; the caller removes the file itself.
     */
    public void deleteFile(int position) {
        files.remove(position);
    }
}
