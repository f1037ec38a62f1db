package com.bradevo.gpsst.gpscamera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.bradevo.gpsst.PhotoViewActivity;
import com.bradevo.gpsst.R;
import com.bradevo.gpsst.utils.AppManager;
import com.bradevo.gpsst.utils.FileManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The camera compass: Photo and Video hand the capture to the device's camera app with a new file
 * in FileManager's folder; its gallery of saved photos and videos opens in the viewer at the
 * position it was left at, or at the newest capture.
 */
public class GPSCamMainActivity extends AppCompatActivity {
    private static final int REQUEST_VIEW = 1;
    private static final int REQUEST_CAPTURE = 2;
    private static final int REQUEST_CAMERA = 3;
    private int position;
    /**
     * The capture waiting for the camera permission: true for a video.
     */
    private boolean pendingVideo;
    private TextView txtCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gpscam_activity_main);
        txtCount = findViewById(R.id.txtCount);
        findViewById(R.id.btnGallery).setOnClickListener(v -> {
            if (FileManager.getInstance().getFilesCount() == 0) {
                AppManager.getInstance().showAToast("No photos or videos yet");
                return;
            }
            Intent intent = new Intent(this, PhotoViewActivity.class);
            intent.putExtra("pos", Math.min(position, FileManager.getInstance().getFilesCount() - 1));
            startActivityForResult(intent, REQUEST_VIEW);
        });
        findViewById(R.id.btnPhoto).setOnClickListener(v -> captureWithPermission(false));
        findViewById(R.id.btnVideo).setOnClickListener(v -> captureWithPermission(true));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also lists a capture the camera app has just written.
        FileManager.getInstance().reload();
        txtCount.setText(String.format(Locale.US, "%d", FileManager.getInstance().getFilesCount()));
    }

    private void captureWithPermission(boolean video) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            capture(video);
        } else {
            pendingVideo = video;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    /**
     * Asks the camera app to write a new time-stamped file in the folder, through the FileProvider.
     */
    private void capture(boolean video) {
        File folder = FileManager.getInstance().getFolder();
        folder.mkdirs();
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + (video ? ".mp4" : ".jpg");
        Uri uri = FileProvider.getUriForFile(this, "com.bradevo.gpsst.provider", new File(folder, name));
        Intent intent = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAPTURE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            capture(pendingVideo);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VIEW && resultCode == RESULT_OK && data != null) {
            position = data.getIntExtra("newPosition", 0);
        } else if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK) {
            position = 0; // the new capture, newest first; onResume lists it
        }
    }
}
