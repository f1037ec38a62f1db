/* Stand-in for Google Play services tasks (needs the Play services app). */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
