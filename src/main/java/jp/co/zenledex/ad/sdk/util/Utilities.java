package jp.co.zenledex.ad.sdk.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.zenledex.ad.sdk.callback.CallBack;
import jp.co.zenledex.ad.sdk.net.AdServerIF;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @class Utilities
 * <P>
 * Common utilities of the ad SDK.
 * </P>
 */
public class Utilities {

    /** Log tag. */
    private static final String TAG = Utilities.class.getSimpleName();

    public static boolean isInternetConnected(Context context) {

        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        // A connection that is still being set up counts as connected.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        } else {
            return false;
        }
    }

    public static AlertDialog getDialog(Context context, String mesage) {
        AlertDialog alertDialog = null;
        try {
            // Any exception while building or showing is caught and null is returned, so callers
            // must check for null.
            alertDialog = new AlertDialog.Builder(context).create();
            // Not cancelable, so only the OK button dismisses the dialog.
            alertDialog.setCancelable(false);
            alertDialog.setMessage(mesage);
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        } catch (Exception e) {
            logd(TAG, "show dialog cancel");
            alertDialog = null;
        }
        return alertDialog;
    }

    public static final float DEFAULT_ANDROID_SCALE = 0.5f;

    /**
     * get bit map from URL.
     * @param urlImage : URL of image
     * @return Bitmap
     */
    public static Bitmap getBitMapFromNetWork(String urlImage) {
        logd(TAG, "getBitMapFromNetWork(): url: " + urlImage);
        // The literal text "null" is rejected like an empty URL. Null is also returned on IO
        // errors, OutOfMemoryError, or data BitmapFactory cannot decode.
        if (urlImage == null || urlImage.equals("") || urlImage.equals("null")) {
            return null;
        }
        Bitmap bitmapLoading = null;
        HttpURLConnection httpURLConnection = null;
        try {
            httpURLConnection = getConnection(urlImage);
            InputStream inputStream = httpURLConnection.getInputStream();
            try {
                // OutOfMemoryError is caught so that a large image yields null instead of ending
                // the process.
                bitmapLoading = BitmapFactory.decodeStream(inputStream);
            } catch (OutOfMemoryError e) {
                if (sDebugMode) {
                    e.printStackTrace();
                }
            }
        } catch (MalformedURLException e) {
            Utilities.printStackTrace(TAG, e);
        } catch (IOException e) {
            Utilities.printStackTrace(TAG, e);
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        logd(TAG, "getBitMapFromNetWork(): return:  " + bitmapLoading);
        return bitmapLoading;
    }

    /**
     * Get state list drawable accroding value passed.
     * @param imageOn : Image when button is on
     * @param imageOff : Image when button is off
     * @return StateListDrawable
     */
    public static StateListDrawable getStateImage(Drawable imageOn, Drawable imageOff) {
        StateListDrawable states = new StateListDrawable();

        // StateListDrawable uses the first entry whose states match, so pressed must come before
        // focused, and the empty default set must come last.
        states.addState(new int[] { android.R.attr.state_pressed }, imageOn);
        states.addState(new int[] { android.R.attr.state_focused }, imageOff);
        states.addState(new int[] {}, imageOff);
        return states;
    }

    /** Create drawable from Bitmap.
     * @param bitmap : Bitmap for creating
     * @param contextCustom : Application context
     * @return Instance Drawable
     */
    public static Drawable createDrawableFromBitmap(Bitmap bitmap, Context contextCustom) {
        Drawable drawbale = null;

        if (bitmap != null) {
            drawbale = new BitmapDrawable(contextCustom.getResources(), bitmap);
        }

        return drawbale;
    }

    /**
     * Resize bitmap.
     * @param bm : Bitmap
     * @param newHeight : New Height of resized image
     * @param newWidth : New Width of resized image
     * @return Bitmap : resized
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        // The scales are computed per axis, so the aspect ratio changes unless both match. For
        // example, 200x100 resized to 100x50 gives 0.5 on each axis.
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);
        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }

    /**
     * Format time.
     * @param timeInMillisecond : long value
     * @return String
     */
    public static String getTimeFormat(Long timeInMillisecond) {
        // Formats in the device's default time zone. A null argument throws NullPointerException
        // when it is unboxed.
        SimpleDateFormat sdfObj = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date dateObj = new Date(timeInMillisecond);

        return sdfObj.format(dateObj);
    }

    /**
     * open external app.
     * @param contextCustom : Application context
     * @param urlScheme : Link URL
     */
    public static void openExternalApp(Context contextCustom, String urlScheme) {

        try {
            // When no activity handles the URI, the exception is swallowed and nothing happens.
            contextCustom.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlScheme)));
        } catch (ActivityNotFoundException e) {
            logd(TAG, "Google play not installed");
        }
    }

    private static final String MARKET_SCHEME = "market://";

    /**
     * get package name from urlScheme.
     * @param urlScheme : urlScheme
     * @return String Package name
     */
    public static String getPackageNameFromUrlScheme(String urlScheme) {
        String packageName = null;

        if (urlScheme != null) {
            Uri uri = Uri.parse(urlScheme);
            String query = null;
            try {
                // getQueryParameter throws UnsupportedOperationException for opaque URIs. In that
                // case, or when there is no id parameter, the result is null.
                query = uri.getQueryParameter("id");
            } catch (UnsupportedOperationException e) {
                Utilities.printStackTrace(TAG, e);
            }

            packageName = query;
        }
        return packageName;
    }

    /**
     * Check application is installed or not.
     * @param contextCustom : Application context
     * @param pkgName :  Package name
     * @return Boolean value
     */
    public static boolean appInstalledOrNot(Context contextCustom, String pkgName) {
        PackageManager pm = contextCustom.getPackageManager();
        boolean appInstalled = false;
        try {
            // Only whether the lookup throws matters; the returned PackageInfo is ignored.
            pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            // not installed
        }
        return appInstalled;
    }

    /** Check out app is installed or not.
     * @param contextCustom
     * @param urlScheme
     * @return Boolean value
     */
    public static boolean checkInstall(Context contextCustom, String urlScheme) {
        boolean isInstallApp = false;

        logd(TAG, "checkInstall(): " + urlScheme);

        // Returns false without querying the package manager when the scheme is empty or carries
        // no id.
        if (urlScheme == null || urlScheme.equals("")) {
            logd(TAG, "checkInstall(): url_scheme error!");
            return isInstallApp;
        }

        String packname = getPackageNameFromUrlScheme(urlScheme);

        if (packname == null) {
            logd(TAG, "checkInstall(): get package install error!");
            return isInstallApp;
        }
        logd(TAG, "package name: " + packname);

        isInstallApp = appInstalledOrNot(contextCustom, packname);
        logd(TAG, "checkInstall(): " + isInstallApp);

        return isInstallApp;
    }

    /** Flag enable log or not. */
    private static boolean sDebugMode = false;

    /**
     * Make a log in console.
     * @param pTag
     * @param pMsg
     */
    public static void logd(String pTag, String pMsg) {
        // Nothing is logged unless setDebugMode(true) has been called. logi, logw and
        // printStackTrace follow the same rule.
        if (sDebugMode) {
            Log.d(pTag, pMsg);
        }
    }

    /**
     * Make a log in console.
     * @param pTag
     * @param pMsg
     */
    public static void logi(String pTag, String pMsg) {
        if (sDebugMode) {
            Log.i(pTag, pMsg);
        }
    }

    /**
     * Make a log in console.
     * @param pTag
     * @param pMsg
     */
    public static void logw(String pTag, String pMsg) {
        if (sDebugMode) {
            Log.w(pTag, pMsg);
        }
    }

    /**
     * Print Stack Trace.
     * @param pTag
     * @param e
     */
    public static void printStackTrace(String pTag, Exception e) {
        if (sDebugMode) {
            // pTag is not used; the trace goes to standard error.
            e.printStackTrace();
        }
    }

    /**
     * Get ratio video.
     * @param contextCustom
     * @param urlVideo
     * @return float
     */
    public static float getRatio(Context contextCustom, String urlVideo) {
        float ratio = 0;

        // MediaPlayer.create prepares the player synchronously, so a remote URL blocks the calling
        // thread. It returns 0 when the player cannot be created.
        MediaPlayer mpTest = MediaPlayer.create(contextCustom, Uri.parse(urlVideo));
        if (mpTest == null) {
            return ratio;
        }

        int videoWidth = mpTest.getVideoWidth();
        int videoHeight = mpTest.getVideoHeight();
        // The player is released before the division, so it is not held any longer than needed.
        mpTest.release();
        // For example, a 1280x720 video gives about 1.78.
        ratio = ((float) videoWidth) / videoHeight;
        return ratio;
    }

    /**
     * Convert dp to px.
     * @param contextCustom
     * @param dp
     * @return int
     */
    public static int converDptoPx(Context contextCustom, float dp) {
        float px = dp * contextCustom.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel. For example,
        // 3 dp at density 1.5 is 4.5, which becomes 5.
        return (int) (px + 0.5f);
    }

    /**
     * Get Index resize video view.
     */
    public static final int INDEX_RESIZE_VIDEO_VIEW = 1;

    /**
     * Get bitmap from url.
     */
    public static Bitmap getBitMapFromNetWork(String urlString, int requestWidth, int requestHeight) {
        Bitmap bitmap = null;

        logd(TAG, "getBitMapFromNetWork(): url: " + urlString + "( " + requestWidth + ", " + requestHeight + ")");
        if (urlString == null || urlString.equals("") || urlString.equals("null")) {
            return bitmap;
        }

        HttpURLConnection httpURLConnection = null;
        try {
            httpURLConnection = getConnection(urlString);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this call returns no bitmap and only fills outWidth and
            // outHeight, which calculateInSampleSize reads next.
            BitmapFactory.decodeStream(httpURLConnection.getInputStream(), null, options);
            options.inSampleSize = calculateInSampleSize(options, requestWidth, requestHeight);

            logd(TAG, "inSameple Size " + options.inSampleSize);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            httpURLConnection.disconnect();
            // The bounds-only pass above has already consumed the first stream, so a second
            // connection is opened to decode the pixels with the computed inSampleSize.
            httpURLConnection = getConnection(urlString);
            try {

                bitmap = BitmapFactory.decodeStream(httpURLConnection.getInputStream(), null, options);
            } catch (OutOfMemoryError e) {
                if (sDebugMode) {
                    e.printStackTrace();
                }
            }
        } catch (MalformedURLException e) {
            Utilities.printStackTrace(TAG, e);
        } catch (IOException e) {
            Utilities.printStackTrace(TAG, e);
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }

        return bitmap;
    }

    private static int TIME_OUT_GET_IMAGES = 10000;
    private static HttpURLConnection getConnection(String urlString) throws MalformedURLException, IOException {
        URL url = new URL(urlString);
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

        httpURLConnection.setRequestProperty("User-agent", "Mozilla/4.0");
        httpURLConnection.setConnectTimeout(TIME_OUT_GET_IMAGES);
        // connect() is called here so connection failures surface as IOException from this method.
        // Connect timeout is 10000 ms.
        httpURLConnection.connect();
        return httpURLConnection;
    }

    /**
     * Calculate inSampleSize.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int requestWidth, int requestHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        logd(TAG, "calculateInSampleSize " + options.outWidth + ", " + options.outHeight);
        int inSampleSize = 1;

        // Stays 1 unless the source is larger than requested in at least one dimension. For
        // example, a 1000x800 image with a 200x200 request gives widthRatio round(5.0)=5 and
        // heightRatio round(4.0)=4, so 4 is used.
        if (height > requestHeight || width > requestWidth) {
            // Calculate ratios of height and width to requested height and
            // width
            final int heightRatio = Math.round((float) height / requestHeight);
            final int widthRatio = Math.round((float) width / requestWidth);

            // Choose the smallest ratio as inSampleSize value, this will
            // guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    /** Is Debug mode or not.
     * @return sDebugMode
     */
    public static boolean isDebugMode() {
        return sDebugMode;
    }

    /** Set Debug mode or not.
     * @param debugMode
     */
    public static void setDebugMode(boolean debugMode) {
        Utilities.sDebugMode = debugMode;
    }

    /**
     * {@link #getRewardAndCheckInstall} function for use to get rewards and check if application is installed or not.
     * @param appCode
     * @param userCode
     * @param advCode
     * @param context
     * @param callback
     */
    public static void getRewardAndCheckInstall(final String appCode, final String userCode, final String advCode,
            final Context context, final CallBack callback) {

        // Runs on a new background thread, so callback.onReturn is also called on that thread, not
        // the main thread. Each path below makes exactly one onReturn call.
        new Thread() {
            @Override
            public void run() {
                super.run();

                List<String> listAdvCode = new ArrayList<String>();
                listAdvCode.add(advCode);
                JSONObject jObjectRewards = AdServerIF.getRewards(appCode, userCode, listAdvCode);
                if (jObjectRewards == null) {
                    logd(TAG, "checkAppIsInstall(): getRewards:1281");
                    // 1281 is reported only when getRewards returns null.
                    callback.onReturn(1281);
                } else {
                    try {
                        // A missing "status" or "error_code" key throws JSONException here, which
                        // leads to 1283 below.
                        if (jObjectRewards.getString("status").equals("NG")) {
                            if (jObjectRewards.getString("error_code").equals("MultipleErrors")) {
                                JSONArray errros = jObjectRewards.getJSONArray("errors");
                                if (errros != null && errros.length() > 0) {
                                    String errorItem = errros.getJSONObject(0).getString("error_code");
                                    if (errorItem != null && errorItem.equals("InvalidParams")) {
                                        // 1282 only when the first entry of a MultipleErrors
                                        // response is InvalidParams; every other NG response gives
                                        // 1283.
                                        callback.onReturn(1282);
                                        return;
                                    }
                                }
                            }
                            callback.onReturn(1283);
                            return;
                        }

                        if (!jObjectRewards.isNull("rewards")) {
                            JSONArray jRewards = jObjectRewards.getJSONArray("rewards");
                            if (jRewards.length() > 0) {
                                // parse only one idx. Because request only one.
                                JSONObject jRewardDetail = jRewards.getJSONObject(0);
                                if (!jRewardDetail.isNull("url_scheme")) {
                                    String url = jRewardDetail.getString("url_scheme");
                                    // check app is installed or not
                                    if (url != null && url.startsWith(MARKET_SCHEME)
                                            && Utilities.checkInstall(context, url)) {
                                        callback.onReturn(4362);
                                        return;
                                    }
                                }
                                callback.onReturn(-4362);
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        Utilities.printStackTrace(TAG, e);
                    }
                    // Reached on JSONException, or when "rewards" is null or empty.
                    callback.onReturn(1283);
                }
            }
        }.start();
    };
}
