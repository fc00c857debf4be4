/*
 * Stand-in for the GameFeat SDK's offer wall: a dialog that shows the network's name.
 */
package jp.basicinc.gamefeat.android.sdk.controller;

import android.app.Activity;
import android.app.AlertDialog;

public class GameFeatAppController {
    public static void show(Activity activity, String appKey) {
        new AlertDialog.Builder(activity).setTitle("GameFeat").setPositiveButton("OK", null).show();
    }
}
