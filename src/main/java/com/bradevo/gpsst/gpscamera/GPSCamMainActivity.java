package com.bradevo.gpsst.gpscamera;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.bradevo.gpsst.PhotoViewActivity;
import com.bradevo.gpsst.R;
import com.bradevo.gpsst.utils.AppManager;
import com.bradevo.gpsst.utils.FileManager;

import java.util.Locale;

/**
 * The camera compass's gallery of saved photos and videos, opened in the viewer at the position
 * it was left at.
 */
public class GPSCamMainActivity extends AppCompatActivity {
    private static final int REQUEST_VIEW = 1;
    private int position;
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
    }

    @Override
    protected void onResume() {
        super.onResume();
        FileManager.getInstance().reload();
        txtCount.setText(String.format(Locale.US, "%d", FileManager.getInstance().getFilesCount()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VIEW && resultCode == RESULT_OK && data != null) {
            position = data.getIntExtra("newPosition", 0);
        }
    }
}
