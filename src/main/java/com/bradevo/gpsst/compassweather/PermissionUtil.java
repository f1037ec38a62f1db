package com.bradevo.gpsst.compassweather;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

/**
 * Chooses one of four listener callbacks: granted, rationale, first request, or permanently
 * denied.
 */
class PermissionUtil {

    /**
     * Records that this permission has been asked by storing false under the permission name.
     */
    private static void firstTimeAskingPermission(Context context, String permission){
        SharedPreferences sharedPreference = context.getSharedPreferences("", Context.MODE_PRIVATE);
        sharedPreference.edit().putBoolean(permission, false).apply();
    }

    /**
     * True while no entry is stored for this permission.
     */
    private static boolean isFirstTimeAskingPermission(Context context, String permission){
        return context.getSharedPreferences("", Context.MODE_PRIVATE).getBoolean(permission, true);
    }

    private static boolean shouldAskPermission(Context context, String permission){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED;
    }

    /**
     * Request to run a task that requires permission. Notifies the listener as appropriate
     * @param context context
     * @param permission permission string
     * @param listener permission request callback
     */
    public static void checkPermission(Activity context, String permission, PermissionAskListener listener){
        /*Check permission for Android M*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (shouldAskPermission(context, permission)){
                // Android returns true here after an earlier denial that did not select "don't ask
                // again".
                if (context.shouldShowRequestPermissionRationale(permission)){
                    listener.onPermissionPreviouslyDenied();
                } else if (isFirstTimeAskingPermission(context, permission)) {
                    // The flag is cleared before asking, so a later denial with no rationale lands
                    // in onPermissionDisabled.
                    firstTimeAskingPermission(context, permission);
                    listener.onNeedPermission();
                } else {
                    // Reached when the permission was asked before and the system shows no
                    // rationale, i.e. it was denied with "don't ask again".
                    listener.onPermissionDisabled(); //Disabled
                }
            } else {
                listener.onPermissionGranted();
            }
        } else {
            // Permissions are granted at install time before Android M
            listener.onPermissionGranted();
        }
    }

    public interface PermissionAskListener {
        void onNeedPermission();               //Permission not requested before. Show permission dialog
        void onPermissionPreviouslyDenied();   //Previously denied. Show an explanation and request permission
        void onPermissionDisabled();           //Permission denied by user
        void onPermissionGranted();            //Permission already granted. Proceed with the task
    }
}
