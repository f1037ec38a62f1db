/*
 * Lets the user pick the north reference, units, one of three themes and one of three coordinate
 * formats, all held as fields on the AppManager singleton. Each button writes its field and then
 * calls reloadData, which repaints every group so the button matching the stored value is
 * highlighted and the rest are cleared. The theme buttons also call applyTheme. Nothing is stored
 * per click; onPause calls AppManager.save when leaving. The static applyTheme overload lets other
 * activities paint the same background and navigation bar colour.
 */
package com.bradevo.gpsst;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bradevo.gpsst.utils.AppManager;

public class SettingsActivity extends AppCompatActivity {
    //region Variables
    private ImageView bgTheme;
    private TextView btnMagnetic;
    private TextView btnTrue;
    private TextView btnImperial;
    private TextView btnMetric;
    private TextView btnBlue;
    private TextView btnBlack;
    private TextView btnGreen;
    private TextView btnDegree1;
    private TextView btnDegree2;
    private TextView btnDegree3;

    /**
     * Highlight colour for the selected button in each group; unselected buttons get 0, which is
     * fully transparent.
     */
    private int bgSelectedColor = Color.parseColor("#303741");
    //endregion

    //region Activity life cycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_settings);

        // Views must be found before the listeners attach and before reloadData paints them.
        findViews();
        initListeners();
        reloadData();

        applyTheme();

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the choices made here. onPause also runs when Back finishes the screen, so every
        // way out saves.
        AppManager.getInstance().save();
    }

    //endregion

    //region Logic.

    private void findViews() {
        bgTheme = findViewById(R.id.bgTheme);
        btnMagnetic = findViewById(R.id.btnMagnetic);
        btnTrue= findViewById(R.id.btnTrue);
        btnImperial= findViewById(R.id.btnImperial);
        btnMetric= findViewById(R.id.btnMetric);
        btnBlue= findViewById(R.id.btnBlue);
        btnBlack= findViewById(R.id.btnBlack);
        btnGreen= findViewById(R.id.btnGreen);
        btnDegree1= findViewById(R.id.btnDegree1);
        btnDegree2= findViewById(R.id.btnDegree2);
        btnDegree3= findViewById(R.id.btnDegree3);
    }

    private void initListeners() {
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        findViewById(R.id.btnRateApp).setOnClickListener(v -> {
            try {
                // Opens the store page through a market: URI; if no app handles it, startActivity
                // throws and the toast reports it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.bradevo.gpsst")));
            } catch (Exception e) {
                e.printStackTrace();
                AppManager.getInstance().showAToast("Sorry something went wrong.");
            }
        });

        findViewById(R.id.btnSupport).setOnClickListener(v -> {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@gpsst.example" });
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            // The message/rfc822 type asks for apps that send mail; if none exists, startActivity
            // throws and the catch shows a toast.
            emailIntent.setType("message/rfc822");

            try
            {
                startActivity(emailIntent);
            }
            catch (Exception e)
            {
                Toast.makeText(NVApplication.getContext(), "There are no email clients installed.", Toast.LENGTH_LONG).show();
            }
        });

        findViewById(R.id.btnTellAFriend).setOnClickListener(v -> {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");

            share.putExtra(Intent.EXTRA_TEXT, "Hey! I found great app. I think you'll enjoy it!\n\n"+
                    "https://play.google.com/store/apps/details?id=com.bradevo.gpsst");

            startActivity(Intent.createChooser(share, "Share Compass Pro"));
        });

        btnMagnetic.setOnClickListener(v -> {
            // Magnetic and true are the two values of one boolean, so reloadData highlights
            // exactly one of the pair.
            AppManager.getInstance().isTrueNorth = false;
            reloadData();
        });

        btnTrue.setOnClickListener(v -> {
            AppManager.getInstance().isTrueNorth = true;
            reloadData();
        });

        btnImperial.setOnClickListener(v -> {
            AppManager.getInstance().isMetric = false;
            reloadData();
        });

        btnMetric.setOnClickListener(v -> {
            AppManager.getInstance().isMetric = true;
            reloadData();
        });

        btnBlue.setOnClickListener(v -> {
            AppManager.getInstance().themeType = 0;
            // Theme buttons also re-run applyTheme, so the background changes at once and not just
            // the highlight.
            reloadData();
            applyTheme();
        });

        btnBlack.setOnClickListener(v -> {
            AppManager.getInstance().themeType = 1;
            reloadData();
            applyTheme();
        });

        btnGreen.setOnClickListener(v -> {
            AppManager.getInstance().themeType = 2;
            reloadData();
            applyTheme();
        });

        btnDegree1.setOnClickListener(v-> {
            // btnDegree1 to btnDegree3 store cordType 0 to 2 in the same order.
            AppManager.getInstance().cordType = 0;
            reloadData();
        });

        btnDegree2.setOnClickListener(v-> {
            AppManager.getInstance().cordType = 1;
            reloadData();
        });

        btnDegree3.setOnClickListener(v-> {
            AppManager.getInstance().cordType = 2;
            reloadData();
        });
    }

    private void reloadData() {
        // Example: with isTrueNorth true, btnTrue gets bgSelectedColor and btnMagnetic gets 0.
        btnMagnetic.setBackgroundColor(AppManager.getInstance().isTrueNorth ? 0 : bgSelectedColor);
        btnTrue.setBackgroundColor(AppManager.getInstance().isTrueNorth ? bgSelectedColor : 0);

        btnImperial.setBackgroundColor(AppManager.getInstance().isMetric ? 0 : bgSelectedColor);
        btnMetric.setBackgroundColor(AppManager.getInstance().isMetric ? bgSelectedColor : 0);

        // A themeType or cordType outside 0 to 2 leaves every button in its group unhighlighted.
        btnBlue.setBackgroundColor(AppManager.getInstance().themeType == 0 ? bgSelectedColor : 0);
        btnBlack.setBackgroundColor(AppManager.getInstance().themeType == 1 ? bgSelectedColor : 0);
        btnGreen.setBackgroundColor(AppManager.getInstance().themeType == 2 ? bgSelectedColor : 0);

        btnDegree1.setBackgroundColor(AppManager.getInstance().cordType == 0 ? bgSelectedColor : 0);
        btnDegree2.setBackgroundColor(AppManager.getInstance().cordType == 1 ? bgSelectedColor : 0);
        btnDegree3.setBackgroundColor(AppManager.getInstance().cordType == 2 ? bgSelectedColor : 0);
    }

    public void applyTheme() {
        applyTheme(this, bgTheme);
    }

    /**
     * Paints the chosen theme behind any screen that follows it, such as the compass.
     */
    public static void applyTheme(Activity activity, ImageView bgTheme) {
        // Any themeType other than 0, 1 or 2 leaves the view and the navigation bar as they were.
        // Setting the navigation bar colour needs API 21 (Lollipop), so older devices get only the
        // background.
        switch (AppManager.getInstance().themeType) {
            case 0:
                bgTheme.setImageResource(R.drawable.bg_main);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) activity.getWindow().setNavigationBarColor(Color.parseColor("#000518"));
                break;
            case 1:
                // The solid themes clear the image first so that the background colour shows
                // through the ImageView.
                bgTheme.setImageBitmap(null);
                bgTheme.setBackgroundColor(Color.BLACK);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) activity.getWindow().setNavigationBarColor(Color.BLACK);
                break;
            case 2:
                bgTheme.setImageBitmap(null);
                bgTheme.setBackgroundColor(Color.parseColor("#1a422c"));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) activity.getWindow().setNavigationBarColor(Color.parseColor("#1a422c"));
                break;
        }
    }
    //endregion
}
