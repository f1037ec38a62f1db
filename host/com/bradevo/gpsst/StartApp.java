/*
 * Launches the app's LAUNCHER activity under Robolectric on a 360×640 dp xhdpi screen and reports
 * what it shows. start() resolves the launch intent from the package manager, builds the activity
 * through its lifecycle, and lets the main looper run its queued work. It then passes the window's
 * root view to describe(), which walks the visible views and prints grids, lists and texts. Last,
 * it draws that same root into a bitmap and writes it as a PNG.
 */
package com.bradevo.gpsst;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the host's part of launching the app under Robolectric, the stand-in for an Android
 * device. It starts the manifest's LAUNCHER activity as Android would, prints which screen shows
 * and what it holds, and saves a screenshot under target/. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The intent comes from the manifest's LAUNCHER entry, so whatever activity the manifest
        // marks is the one started, with no name written here.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() runs create, start and resume, and visible() attaches the window so the decor
        // view is measured and laid out and has a real size for the bitmap below.
        Activity activity = Robolectric.buildActivity(type, launch).setup().visible().get();
        // Runs the tasks posted to the main looper during startup, so views filled in by posted
        // work are in place before they are described or drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("Showing: " + type.getSimpleName());
        describe(root);

        // createBitmap needs a width and height above zero, which holds only because visible()
        // laid the window out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if the target
        // folder is not there.
        File png = new File("target", "screen-" + type.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void describe(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // RecyclerView is tested before AdapterView and TextView, so each view prints at most one
        // line; because it is a ViewGroup, its children are still walked below.
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
            System.out.println("  a grid of " + ((RecyclerView) view).getAdapter().getItemCount() + " tiles");
        } else if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            System.out.println("  a list of " + ((AdapterView<?>) view).getAdapter().getCount() + " items");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
