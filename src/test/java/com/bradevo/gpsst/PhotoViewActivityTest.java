/*
 * Checks the photo viewer and the camera compass gallery against real files in the folder
 * FileManager lists. Each test writes small files with spaced modification times and reloads the
 * FileManager singleton, so the newest-first order is known. The viewer is then opened at a "pos"
 * and paged, shared, played and deleted from, with titles, started intents and the singleton's
 * list checked after each step. A capture is played out by writing a JPEG through the content URI
 * the gallery hands the camera intent.
 */
package com.bradevo.gpsst;

import static com.bradevo.gpsst.Device.grant;
import static com.bradevo.gpsst.Device.idle;
import static com.bradevo.gpsst.Device.idleFor;
import static com.bradevo.gpsst.Device.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradevo.gpsst.gpscamera.GPSCamMainActivity;
import com.bradevo.gpsst.utils.FileManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewActivityTest {
    /**
     * FileProvider keeps each authority's folders for the life of the process, while each test
     * here gets a new external files folder.
     */
    @Before
    public void forgetTheLastTestsFolders() throws ReflectiveOperationException {
        // sCache is private and static in FileProvider, hence the reflection and the null
        // receiver.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Files in the camera compass's folder, the first named the newest.
     */
    private static File[] files(String... names) throws IOException {
        File folder = FileManager.getInstance().getFolder();
        // mkdirs covers a new test's empty external files folder; the writes below would fail
        // without it.
        folder.mkdirs();
        File[] files = new File[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = new File(folder, names[i]);
            // Three bytes are enough for a file to exist and be listed; its contents are never
            // decoded here.
            Files.write(files[i].toPath(), new byte[]{1, 2, 3});
            // Each name is a minute older than the one before, so with names a, b, c FileManager
            // lists them in the order given.
            files[i].setLastModified(1_600_000_000_000L - i * 60_000L);
        }
        // FileManager keeps its list until reload is called, so the new files would not be seen
        // without this.
        FileManager.getInstance().reload();
        return files;
    }

    private static PhotoViewActivity open(int pos) {
        // "pos" is the zero-based starting page, so open(1) shows the second file.
        Intent intent = new Intent(Device.app(), PhotoViewActivity.class).putExtra("pos", pos);
        PhotoViewActivity activity = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().visible().get();
        idle();
        return activity;
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.txtTitle)).getText().toString();
    }

    /**
     * Confirms the delete and lets the pager settle on the neighbour page.
     */
    private static void confirmDelete(PhotoViewActivity activity) {
        // The delete button opens a confirmation dialog, and its positive button carries out the
        // delete.
        activity.findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // Twenty 50 ms steps give the pager's scroll a second of looper time, and computeScroll
        // moves the scroll along at each step.
        for (int i = 0; i < 20; i++) {
            idleFor(50);
            pager.computeScroll();
        }
        idle();
    }

    @Test
    public void pagesFromPosTogglesBarsSharesPlaysAndHandsThePositionBack() throws IOException {
        files("a.jpg", "b.png", "c.mp4");
        PhotoViewActivity activity = open(1);
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // The title is one-based and shows position over count.
        assertEquals("2/3", title(activity));
        assertEquals(1, pager.getCurrentItem());

        View layBar = activity.findViewById(R.id.layBar);
        // Tapping the current page hides both bars; a second tap brings layBar back.
        pager.getChildAt(0).performClick();
        assertEquals(View.GONE, layBar.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bottomBar).getVisibility());
        pager.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, layBar.getVisibility());

        activity.findViewById(R.id.btnShare).performClick();
        // The share goes out wrapped in a chooser, so the real share intent is read from
        // EXTRA_INTENT.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        // The URI is built from the FileProvider authority and the gps_camera path name, followed
        // by the file name.
        assertEquals("content://com.bradevo.gpsst.provider/gps_camera/b.png", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // Passing false skips the scroll animation, so the page changes at once.
        pager.setCurrentItem(2, false);
        idle();
        assertEquals("3/3", title(activity));
        activity.findViewById(R.id.btnShare).performClick();
        assertEquals("video/*", ((Intent) nextStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // The loop keeps the last child of the pager that is a ViewGroup, which the test takes as
        // the video page; child 1 of that page is clicked as the play control.
        ViewGroup videoPage = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof ViewGroup) {
                videoPage = (ViewGroup) pager.getChildAt(i);
            }
        }
        videoPage.getChildAt(1).performClick();
        Intent play = nextStarted();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals("content://com.bradevo.gpsst.provider/gps_camera/c.mp4", play.getData().toString());

        activity.onBackPressed();
        // Back returns RESULT_OK with the page last shown, which the gallery test below uses to
        // reopen there.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra("newPosition", -1));
    }

    @Test
    public void deletingTheLastIndexKeepsItsNeighbourAndTheLastFileClosesTheViewer() throws IOException {
        File[] files = files("a.jpg", "b.png", "c.mp4");
        // Deleting the last index makes the viewer fall back to its neighbour, index 1, which is
        // now the last of two.
        PhotoViewActivity activity = open(2);
        confirmDelete(activity);
        assertFalse(files[2].exists());
        assertEquals(2, FileManager.getInstance().getFilesCount());
        assertEquals("2/2", title(activity));
        // The delete removed both FileManager's entry and the file on disk.
        assertEquals(files[1].getAbsolutePath(), FileManager.getInstance().getPath(1));

        ViewPager pager = activity.findViewById(R.id.viewPager);
        // Deleting at index 0 leaves b.png alone, as index 0.
        pager.setCurrentItem(0, false);
        idle();
        confirmDelete(activity);
        assertFalse(files[0].exists());
        assertEquals("1/1", title(activity));
        assertEquals(files[1].getAbsolutePath(), FileManager.getInstance().getPath(0));

        confirmDelete(activity);
        assertFalse(files[1].exists());
        assertEquals(0, FileManager.getInstance().getFilesCount());
        // Removing the last file leaves nothing to show, so the viewer finishes.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cameraCompassGalleryOpensTheViewerWhereItWasLeft() throws IOException {
        GPSCamMainActivity gallery = Robolectric.buildActivity(GPSCamMainActivity.class).setup().get();
        gallery.findViewById(R.id.btnGallery).performClick();
        // With no files, the gallery button starts nothing.
        assertEquals(null, nextStarted());

        files("a.jpg", "b.png", "c.mp4");
        // A new gallery is built so it reads the files written just above.
        gallery = Robolectric.buildActivity(GPSCamMainActivity.class).setup().get();
        assertEquals("3", ((TextView) gallery.findViewById(R.id.txtCount)).getText().toString());
        gallery.findViewById(R.id.btnGallery).performClick();
        Intent viewer = nextStarted();
        assertEquals(PhotoViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(0, viewer.getIntExtra("pos", -1));

        // Feeding back "newPosition" 2 makes the next gallery tap open the viewer at 2.
        shadowOf(gallery).receiveResult(viewer, Activity.RESULT_OK, new Intent().putExtra("newPosition", 2));
        gallery.findViewById(R.id.btnGallery).performClick();
        assertEquals(2, nextStarted().getIntExtra("pos", -1));
    }

    /**
     * Plays the camera app, which these machines lack: writes a small file at the URI it was
     * handed and answers RESULT_OK, while the gallery waits stopped behind it.
     */
    private static Uri cameraApp(ActivityController<GPSCamMainActivity> controller, String action) throws IOException {
        GPSCamMainActivity gallery = controller.get();
        Intent capture = nextStarted();
        // The gallery is stopped before the file is written, as it would be behind a real camera
        // screen.
        controller.pause().stop();
        assertEquals(action, capture.getAction());
        Uri uri = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output stream goes through the content resolver to the FileProvider URI, so the
        // bytes land in the folder the gallery counts.
        try (OutputStream out = gallery.getContentResolver().openOutputStream(uri)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(gallery).receiveResult(capture, Activity.RESULT_OK, null);
        // Restart and resume bring the gallery back, and the count checked after each capture is
        // read only after this.
        controller.restart().resume();
        return uri;
    }

    private static String sharedUri(PhotoViewActivity viewer) {
        viewer.findViewById(R.id.btnShare).performClick();
        return ((Intent) nextStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM).toString();
    }

    @Test
    public void cameraCompassTakesAPhotoAndAVideoThatTheViewerOpens() throws Exception {
        ActivityController<GPSCamMainActivity> galleryController = Robolectric.buildActivity(GPSCamMainActivity.class).setup();
        GPSCamMainActivity gallery = galleryController.get();
        gallery.findViewById(R.id.btnPhoto).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(gallery).getLastRequestedPermission().requestedPermissions[0]);
        grant(Manifest.permission.CAMERA);
        // The request code is taken from the gallery's own request, so the result matches the
        // request the gallery made.
        gallery.onRequestPermissionsResult(shadowOf(gallery).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Uri photo = cameraApp(galleryController, MediaStore.ACTION_IMAGE_CAPTURE);
        // The name is checked only against its digit pattern: eight, six and three digits joined
        // by underscores, then .jpg.
        assertTrue(photo.toString(), photo.toString().matches("content://com.bradevo.gpsst.provider/gps_camera/\\d{8}_\\d{6}_\\d{3}\\.jpg"));
        assertEquals("1", ((TextView) gallery.findViewById(R.id.txtCount)).getText().toString());

        Thread.sleep(10); // the video is taken later, so it is the newer file
        gallery.findViewById(R.id.btnVideo).performClick();
        Uri video = cameraApp(galleryController, MediaStore.ACTION_VIDEO_CAPTURE);
        assertTrue(video.toString(), video.toString().endsWith(".mp4"));
        assertEquals("2", ((TextView) gallery.findViewById(R.id.txtCount)).getText().toString());

        gallery.findViewById(R.id.btnGallery).performClick();
        ActivityController<PhotoViewActivity> controller = Robolectric.buildActivity(PhotoViewActivity.class, nextStarted()).setup();
        PhotoViewActivity viewer = controller.get();
        idle();
        // The video was written last, so it is the newest and opens first, at 1/2.
        assertEquals("1/2", title(viewer));
        assertEquals(video.toString(), sharedUri(viewer));
        ((ViewPager) viewer.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        idle();
        assertEquals("2/2", title(viewer));
        assertEquals(photo.toString(), sharedUri(viewer));
        controller.pause().stop().destroy(); // its pager would measure later tests' files
    }
}
