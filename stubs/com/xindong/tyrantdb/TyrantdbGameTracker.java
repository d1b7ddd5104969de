// Stand-in for the TyrantDB analytics tracker, which is not rebuilt here:
// it logs the permission result that it is handed.
package com.xindong.tyrantdb;

import android.util.Log;

import java.util.Arrays;

public class TyrantdbGameTracker {
    public static final String TAG = "TyrantdbGameTracker";

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults));
    }
}
