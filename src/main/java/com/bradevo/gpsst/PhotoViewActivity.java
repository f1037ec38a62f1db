/*
 * Shows the photos and videos listed by the FileManager singleton in a full-screen swipeable
 * pager, starting at the "pos" extra under a "current/total" title. The adapter reads count and
 * paths from FileManager on every call, so any removal there must be followed by
 * notifyDataSetChanged. Deleting happens in two phases: the confirm dialog records deletePos and
 * scrolls to a neighbour, and the scroll listener removes the file once the pager is idle. Tapping
 * a page toggles the top and bottom bars, and Back returns the current index to the caller.
 */
package com.bradevo.gpsst;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.chrisbanes.photoview.PhotoView;
import com.bradevo.gpsst.utils.AppManager;
import com.bradevo.gpsst.utils.FileManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.Locale;

public class PhotoViewActivity extends AppCompatActivity {
    private ViewPager pager;
    private SamplePagerAdapter adapter;
    private TextView txtTitle;

    private View bottomBar;
    private View layBar;

    /**
     * Set by the delete dialog and consumed by the next idle scroll state; deletePos holds the
     * index to remove at that moment.
     */
    private boolean needReload = false;
    private int deletePos = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_photo_view);

        txtTitle = findViewById(R.id.txtTitle);
        layBar = findViewById(R.id.layBar);
        bottomBar =findViewById(R.id.bottomBar);

        findViewById(R.id.btnBack).setOnClickListener(v-> onBackPressed());

        pager = findViewById(R.id.viewPager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateTitleText(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        // The pending deletion runs once the pager has settled on the neighbour page
                        if(needReload) {
                            // Cleared before the work so that each confirmed deletion removes
                            // exactly one file.
                            needReload = false;
                            deleteFile(deletePos);
                            adapter.notifyDataSetChanged();
                            // The adapter's POSITION_NONE rebuilds every page. After removal, the
                            // file that followed deletePos has shifted into it, so jumping there
                            // without animation keeps the same file on screen. Example: with 5
                            // files, deleting index 2 while showing 3 makes the old index 3 become
                            // 2, and the title reads 3/4. If the last item was deleted, deletePos
                            // equals the new count and ViewPager clamps it to the final page.
                            pager.setCurrentItem(deletePos, false);
                            // Reads the index back from the pager because clamping can make it
                            // differ from deletePos.
                            updateTitleText(pager.getCurrentItem());
                        }

                        break;
                }
            }
        });

        pager.setAdapter(adapter = new SamplePagerAdapter());
        // Defaults to the first page when the intent has no extras or no "pos". The title is set
        // here because for position 0 the pager is already there and no selection event fires.
        int newPosition = 0;
        if (getIntent() != null && getIntent().getExtras() != null) {
            newPosition = getIntent().getIntExtra("pos", 0);
        }
        updateTitleText(newPosition);
        pager.setCurrentItem(newPosition);

        findViewById(R.id.btnShare).setOnClickListener(v -> share());

        findViewById(R.id.btnDelete).setOnClickListener(v -> delete());

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
    }

    private void updateTitleText(int pos) {
        // Example: index 0 of 7 files gives "1/7". The total is read live, so it drops right after
        // a removal.
        txtTitle.setText(String.format(Locale.US, "%d/%d", pos+ 1, FileManager.getInstance().getFilesCount()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Brings the bars back on each resume, including after the share chooser that share hid
        // them for.
        showBars();
    }

    private void share() {
        hideBars();
        try {
            String path = FileManager.getInstance().getPath(pager.getCurrentItem());
            // The authority must match a FileProvider configuration, or getUriForFile throws
            // IllegalArgumentException and the catch below shows a toast.
            Uri uri = FileProvider.getUriForFile(this, "com.bradevo.gpsst.provider", new File(path));
            // The type comes only from the path ending: jpg or png is shared as an image, and
            // anything else as a video.
            if(path.endsWith("jpg") || path.endsWith("png")) {

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/*");
                share.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(share, "Share Image"));
            }
            else {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("video/*");
                share.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(share, "Share Video"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            showBars();
            Toast.makeText(this, "Sorry something went wrong", Toast.LENGTH_LONG).show();
        }
    }

    private void delete() {
        try {
            String msgType;
            String path = FileManager.getInstance().getPath(pager.getCurrentItem());
            if(path.endsWith("jpg") || path.endsWith("png")) {
                msgType="photo";
            }
            else {
                msgType="video";
            }

            new AlertDialog.Builder(this)
                    .setTitle("Delete "+msgType)
                    .setMessage("Are you sure you want to delete this "+msgType+"?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            int cPos = pager.getCurrentItem();

                            // With one file left there is no neighbour to scroll to, so it is
                            // removed at once and the viewer closes instead of showing an empty
                            // pager.
                            if(FileManager.getInstance().getFilesCount() == 1) {
                                deleteFile(cPos);
                                finish();
                                return;
                            }

                            // Removal is deferred until the scroll started below finishes, so the
                            // adapter does not shrink while the page is still animating away.
                            needReload = true;
                            deletePos = cPos;

                            // The last page steps back and any other page steps forward; e.g.
                            // deleting index 4 of 5 scrolls to 3, and deleting index 0 of 5
                            // scrolls to 1.
                            if(cPos == FileManager.getInstance().getFilesCount()-1) {
                                pager.setCurrentItem(cPos-1);
                            }
                            else {
                                pager.setCurrentItem(cPos+1);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
        } catch (Exception e) {
            e.printStackTrace();
            AppManager.getInstance().showAToast("Something goes wrong!!!");
        }
    }

    private void deleteFile(int pos) {
        // The path is read before FileManager drops the entry, because dropping it shifts the
        // later indexes.
        String path = FileManager.getInstance().getPath(pos);
        File file = new File(path);
        file.delete();

        FileManager.getInstance().deleteFile(pos);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // Hands the index now showing to the caller. It is set before super.onBackPressed, which
        // finishes the activity.
        intent.putExtra("newPosition", pager.getCurrentItem());
        setResult(RESULT_OK, intent);

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));

        super.onBackPressed();
    }

    private void toggleViewVisible() {
        // The top bar's visibility stands for both bars, since showBars and hideBars change them
        // together.
        if (layBar.getVisibility() == View.VISIBLE) {
            hideBars();
        } else {
            showBars();
        }
    }

    private void showBars() {
        layBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        pager.setBackgroundColor(Color.WHITE);
    }

    private void hideBars() {
        layBar.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        pager.setBackgroundColor(Color.BLACK);
    }

    class SamplePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return FileManager.getInstance().getFilesCount();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // Photos get a zoomable PhotoView. Any other entry is treated as a video and gets a
            // still preview with a centered play button.
            String uri = FileManager.getInstance().getUriForPosition(position);
            if(uri.endsWith("jpg") || uri.endsWith("png")) {
                PhotoView photoView = new PhotoView(container.getContext());
                ImageLoader.getInstance().displayImage(uri, photoView);
                photoView.setOnClickListener(v-> toggleViewVisible());
                container.addView(photoView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                return photoView;
            }
            else {
                FrameLayout layout = new FrameLayout(container.getContext());

                ImageView imageView = new ImageView(container.getContext());
                ImageView imgVidType = new ImageView(container.getContext());
                imgVidType.setImageResource(R.drawable.ic_play);
                layout.addView(imageView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                ImageLoader.getInstance().displayImage(uri, imageView);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER;

                imgVidType.setLayoutParams(lp);
                layout.addView(imgVidType);
                // The path travels in the button's tag, so a click opens this page's file rather
                // than whatever is current when the click happens.
                imgVidType.setTag(FileManager.getInstance().getPath(position));

                imgVidType.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            File file = new File((String)v.getTag());
                            Uri playUri = FileProvider.getUriForFile(PhotoViewActivity.this, "com.bradevo.gpsst.provider", file);

                            final Intent intent = new Intent(Intent.ACTION_VIEW, playUri);
                            intent.setDataAndType(playUri, "video/*");
                            // The read grant lets the external player open the content URI. If no
                            // app handles video, startActivity throws and the toast reports it.
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(PhotoViewActivity.this, "No app can play this video", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                layout.setOnClickListener(v-> toggleViewVisible());
                container.addView(layout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                return layout;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // instantiateItem returns the page view itself as the key, which is why it can be cast
            // here and isViewFromObject compares by identity.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public int getItemPosition(Object object) {
            // Marks every page as stale, so notifyDataSetChanged after a deletion rebuilds all
            // pages instead of keeping views bound to shifted indexes.
            return POSITION_NONE;
        }
    }
}
