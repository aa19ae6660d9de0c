/*
 * Static helpers for logging, toasts, hiding the keyboard, unit and date conversion, and storing
 * user and session settings in SharedPreferences. Settings live in three preference files: the
 * main one named after the package, a ".firebase" one for the push token, and a ".multiuser" one
 * for attendance times keyed by mobile number. clearPrefs wipes only the main file. Forms that
 * could not be sent are queued as a JSON list under "RequestParams" in the main file.
 * sendSavedFormsAtATime drains that queue oldest first through RESTClient.post, one request at a
 * time, stopping at the first failure.
 */
package com.lorvinia.android.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.lorvinia.android.custom.MyRequestParams;
import com.lorvinia.android.model.LocalRequestParam;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class Utils {

    public static final String REQUIRED_STRING = "***";

    /**
     * Every message goes out at verbose level under the single tag "MyApp".
     */
    public static void logger(String message) {
        Log.v("MyApp", message);
    }

    /**
     * Splits long text into 4000-character pieces by recursion, so each log entry stays short; a
     * 9000-character message is logged as 4000, 4000 and 1000 characters, in order.
     */
    public static void bigLogger(String message) {
        if (message.length() > 4000) {
            Utils.logger(message.substring(0, 4000));
            bigLogger(message.substring(4000));
        } else {
            Utils.logger(message);
        }
    }

    public static void toaster(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void hideKeyboard(Activity activity) {
// Only hide when a view has focus:
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) activity.
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Main preference file, private to the app; most save/load pairs below share it, and
     * clearPrefs empties it.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    private static SharedPreferences getFirebaseSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + ".firebase", Context.MODE_PRIVATE);
    }

    private static SharedPreferences getMultiUserSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + ".multiuser", Context.MODE_PRIVATE);
    }

    /**
     * Only the main file is cleared; the push token in the ".firebase" file and the per-number
     * attendance times in the ".multiuser" file remain.
     */
    public static void clearPrefs(Context context) {
        getSharedPreferences(context).edit().clear().apply();
    }

    public static void saveUserId(Context context, long userId) {
        getSharedPreferences(context).edit().putLong("UserId", userId).apply();
    }

    /**
     * Returns -1 when no id has been saved.
     */
    public static long loadUserId(Context context) {
        return getSharedPreferences(context).getLong("UserId", -1);
    }

    public static void saveMobileNumber(Context context, String mobile) {
        getSharedPreferences(context).edit().putString("MobileNumber", mobile).apply();
    }

    /**
     * Returns null when absent; sendAccessTokenToServer skips the upload in that case, and the
     * attendance keys then begin with the text "null".
     */
    public static String loadMobileNumber(Context context) {
        return getSharedPreferences(context).getString("MobileNumber", null);
    }

    public static void saveName(Context context, String name) {
        getSharedPreferences(context).edit().putString("Name", name).apply();
    }

    public static String loadName(Context context) {
        return getSharedPreferences(context).getString("Name", null);
    }

    public static void saveDistance(Context context, int distance) {
        getSharedPreferences(context).edit().putInt("Distance1", distance).apply();
    }

    /**
     * Key "Distance1"; returns 3 when nothing has been saved.
     */
    public static int loadDistance(Context context) {
        return getSharedPreferences(context).getInt("Distance1", 3);
    }

    public static void saveJSONArray(Context context, String key, String value) {
        getSharedPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * Defaults to "[]" so callers can parse the result without a null check; loadJSONObject does
     * the same with "{}". Keys share the main file with every other setting, so a key here can
     * overwrite one of them.
     */
    public static String loadJSONArray(Context context, String key) {
        return getSharedPreferences(context).getString(key, "[]");
    }

    public static void saveJSONObject(Context context, String key, String value) {
        getSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static String loadJSONObject(Context context, String key) {
        return getSharedPreferences(context).getString(key, "{}");
    }

    /**
     * Stores the whole list as one Gson JSON string, with null fields written out; each save
     * replaces the previous list.
     */
    public static void saveGeoFenceLocations(Context context, ArrayList<LatLng> locations) {

        Gson gson = new GsonBuilder().serializeNulls().create();
        String markersAsJson = gson.toJson(locations);
        getSharedPreferences(context).edit().putString("GeoFence-Locations", markersAsJson).apply();
    }

    /**
     * Returns an empty list when nothing was saved; otherwise Gson rebuilds the LatLng list from
     * the TypeToken, which keeps the element type.
     */
    public static ArrayList<LatLng> loadGeoFenceLocations(Context context) {

        String markersAsJson = getSharedPreferences(context).getString("GeoFence-Locations", null);

        if (markersAsJson == null) {
            return new ArrayList<>();
        } else {
            Gson gson = new GsonBuilder().serializeNulls().create();
            return gson.fromJson(markersAsJson, new TypeToken<ArrayList<LatLng>>() {
            }.getType());
        }
    }

    public static void saveGeoFenceRadius1(Context context, long radius1) {
        getSharedPreferences(context).edit().putLong("GeoFence-Radius", radius1).apply();
    }

    private static long loadGeoFenceRadius1(Context context) {
        return getSharedPreferences(context).getLong("GeoFence-Radius", 0L);
    }

    public static void saveGeoFenceRadius2(Context context, long radius2) {
        getSharedPreferences(context).edit().putLong("GeoFence-Radius2", radius2).apply();
    }

    private static long loadGeoFenceRadius2(Context context) {
        return getSharedPreferences(context).getLong("GeoFence-Radius2", 0L);
    }

    /**
     * Prefers radius 1 and falls back to radius 2 only when radius 1 is 0: (200, 150) gives 200,
     * (0, 150) gives 150, and (0, 0) gives 0.
     */
    public static long loadGeoFenceRadius(Context context) {
        long radius1 = loadGeoFenceRadius1(context);
        long radius2 = loadGeoFenceRadius2(context);
        if (radius1 == 0 && radius2 == 0)
            return 0;
        return radius1 == 0 ? radius2 : radius1;
    }

    public static void saveGeoFenceTracking(Context context, boolean isTracking) {
        getSharedPreferences(context).edit().putBoolean("GeoFenceTracking", isTracking).apply();
    }

    /**
     * Defaults to true, so tracking counts as on until it is explicitly saved as false.
     */
    public static boolean loadGeoFenceTracking(Context context) {
        return getSharedPreferences(context).getBoolean("GeoFenceTracking", true);
    }

    public static void saveUserRoleName(Context context, String userRoleName) {
        getSharedPreferences(context).edit().putString("UserRoleName", userRoleName).apply();
    }

    public static String loadUserRoleName(Context context) {
        return getSharedPreferences(context).getString("UserRoleName", "");
    }

    public static void saveUserDesignation(Context context, String designation) {
        getSharedPreferences(context).edit().putString("UserDesignation", designation).apply();
    }

    public static String loadUserDesignation(Context context) {
        return getSharedPreferences(context).getString("UserDesignation", "");
    }

    public static void saveUserDisplayName(Context context, String displayName) {
        getSharedPreferences(context).edit().putString("UserDisplayName", displayName).apply();
    }

    public static String loadUserDisplayName(Context context) {
        return getSharedPreferences(context).getString("UserDisplayName", "");
    }

    public static void saveUserJurisdiction(Context context, String jurisdiction) {
        getSharedPreferences(context).edit().putString("UserJurisdiction", jurisdiction).apply();
    }

    public static String loadUserJurisdiction(Context context) {
        return getSharedPreferences(context).getString("UserJurisdiction", "");
    }

    public static void saveUserJurisdictionId(Context context, String jurisdictionId) {
        getSharedPreferences(context).edit().putString("UserJurisdictionId", jurisdictionId).apply();
    }

    public static String loadUserJurisdictionId(Context context) {
        return getSharedPreferences(context).getString("UserJurisdictionId", "");
    }

    public static void saveUserChildJurisdiction(Context context, String childJurisdiction) {
        getSharedPreferences(context).edit().putString("UserChildJurisdiction", childJurisdiction).apply();
    }

    public static String loadUserChildJurisdiction(Context context) {
        return getSharedPreferences(context).getString("UserChildJurisdiction", "");
    }

    public static void saveUserChildJurisdictionId(Context context, String childJurisdictionId) {
        getSharedPreferences(context).edit().putString("UserChildJurisdictionId", childJurisdictionId).apply();
    }

    public static String loadUserChildJurisdictionId(Context context) {
        return getSharedPreferences(context).getString("UserChildJurisdictionId", "");
    }

    public static void saveOpeningTime(Context context, String openingTime) {
        getSharedPreferences(context).edit().putString("OpeningTime", openingTime).apply();
    }

    public static String loadOpeningTime(Context context) {
        return getSharedPreferences(context).getString("OpeningTime", "");
    }

    public static void saveClosingTime(Context context, String closingTime) {
        getSharedPreferences(context).edit().putString("ClosingTime", closingTime).apply();
    }

    public static String loadClosingTime(Context context) {
        return getSharedPreferences(context).getString("ClosingTime", "");
    }

    public static void saveClosedDay(Context context, String closedDay) {
        getSharedPreferences(context).edit().putString("ClosedDay", closedDay).apply();
    }

    public static String loadClosedDay(Context context) {
        return getSharedPreferences(context).getString("ClosedDay", "");
    }

    public static void saveGraceTime(Context context, String graceTime) {
        getSharedPreferences(context).edit().putString("GraceTime", graceTime).apply();
    }

    public static String loadGraceTime(Context context) {
        return getSharedPreferences(context).getString("GraceTime", "");
    }

    public static void saveAllowAttendancePhoto(Context context, boolean isAllowed) {
        getSharedPreferences(context).edit().putBoolean("AllowAttendancePhoto", isAllowed).apply();
    }

    public static boolean loadAllowAttendancePhoto(Context context) {
        return getSharedPreferences(context).getBoolean("AllowAttendancePhoto", false);
    }

    public static void saveUserAvatar(Context context, String avatarUrl) {
        getSharedPreferences(context).edit().putString("UserAvatar", avatarUrl).apply();
    }

    public static String loadUserAvatar(Context context) {
        return getSharedPreferences(context).getString("UserAvatar", "");
    }

    /**
     * Uses the ".multiuser" file, with the key prefixed by the saved mobile number, so each number
     * used on the device keeps its own arrival and departure; clearPrefs leaves these entries.
     */
    public static void saveAttendanceArrival(Context context, String arrival) {
        getMultiUserSharedPreferences(context).edit().putString(Utils.loadMobileNumber(context) + "-AttendanceArrival", arrival).apply();
    }

    public static String loadAttendanceArrival(Context context) {
        return getMultiUserSharedPreferences(context).getString(Utils.loadMobileNumber(context) + "-AttendanceArrival", "");
    }

    public static void saveAttendanceDeparture(Context context, String departure) {
        getMultiUserSharedPreferences(context).edit().putString(Utils.loadMobileNumber(context) + "-AttendanceDeparture", departure).apply();
    }

    public static String loadAttendanceDeparture(Context context) {
        return getMultiUserSharedPreferences(context).getString(Utils.loadMobileNumber(context) + "-AttendanceDeparture", "");
    }

    public static void saveAppKey(Context context, String appKey) {
        getSharedPreferences(context).edit().putString("AppKey", appKey).apply();
    }

    /**
     * Returns an empty string when no key was saved; RESTClient sends it as appkey unless the
     * caller supplies one.
     */
    public static String loadAppKey(Context context) {
        return getSharedPreferences(context).getString("AppKey", "");
    }

    public static void saveLastGeoFenceReport(Context context, long lastGeoFenceReportTime) {
        getSharedPreferences(context).edit().putLong("LastGeoFenceReport", lastGeoFenceReportTime).apply();
    }

    public static long loadLastGeoFenceReport(Context context) {
        return getSharedPreferences(context).getLong("LastGeoFenceReport", 0);
    }

    public static void saveAppLang(Context context, String appLang) {
        getSharedPreferences(context).edit().putString("AppLang", appLang).apply();
    }

    /**
     * Defaults to "en" when no language has been chosen.
     */
    public static String loadAppLang(Context context) {
        return getSharedPreferences(context).getString("AppLang", "en");
    }

    public static void saveAccessToken(Context context, String token) {
        getFirebaseSharedPreferences(context).edit().putString("Firebase", token).apply();
    }

    /**
     * Token is read from the ".firebase" file under the key "Firebase"; returns null when absent.
     */
    public static String loadAccessToken(Context context) {
        return getFirebaseSharedPreferences(context).getString("Firebase", null);
    }

    public static void saveIsFirebaseIdSent(Context context, boolean isSent) {
        getSharedPreferences(context).edit().putBoolean("IsFirebaseIdSent", isSent).apply();
    }

    public static boolean loadIsFirebaseIdSent(Context context) {
        return getSharedPreferences(context).getBoolean("IsFirebaseIdSent", false);
    }

    public static void saveIsApprover(Context context, boolean isApprover) {
        getSharedPreferences(context).edit().putBoolean("IsApprover", isApprover).apply();
    }

    public static boolean loadIsApprover(Context context) {
        return getSharedPreferences(context).getBoolean("IsApprover", false);
    }

    public static void saveSectorId(Context context, String value) {
        getSharedPreferences(context).edit().putString("SectorId", value).apply();
    }

    public static String loadSectorId(Context context) {
        return getSharedPreferences(context).getString("SectorId", "");
    }

    public static void saveSubSectorId(Context context, String value) {
        getSharedPreferences(context).edit().putString("SubSectorId", value).apply();
    }

    public static String loadSubSectorId(Context context) {
        return getSharedPreferences(context).getString("SubSectorId", "");
    }

    public static void saveService(Context context, String value) {
        getSharedPreferences(context).edit().putString("Service", value).apply();
    }

    public static String loadService(Context context) {
        return getSharedPreferences(context).getString("Service", "");
    }

    public static void saveSectorBasedOnDept(Context context, String value) {
        getSharedPreferences(context).edit().putString("SectorBasedOnDept", value).apply();
    }

    public static String loadSectorBasedOnDept(Context context) {
        return getSharedPreferences(context).getString("SectorBasedOnDept", "");
    }

    public static void saveJurisdictionId(Context context, String jurisdictionId) {
        getSharedPreferences(context).edit().putString("JurisdictionId", jurisdictionId).apply();
    }

    public static String loadJurisdictionId(Context context) {
        return getSharedPreferences(context).getString("JurisdictionId", "");
    }

    public static void saveFormVersion(Context context, float formVersion) {
        getSharedPreferences(context).edit().putFloat("FormVersion", formVersion).apply();
    }

    /**
     * Returns 0 when no form version has been saved.
     */
    public static float loadFormVersion(Context context) {
        return getSharedPreferences(context).getFloat("FormVersion", 0);
    }

    /**
     * Whether the version name is higher than the current one, compared number by number: "1.10"
     * is higher than "1.9". A part that is not a number throws NumberFormatException.
     */
    public static boolean isHigherVersion(String version, String current) {
        // Worked case: "2.0" against "1.9.9" returns true at the first part, since 2 > 1; "1.2"
        // against "1.2.0" treats the missing part as 0 and returns false.
        String[] parts = version.trim().split("\\."), currentParts = current.trim().split("\\.");
        for (int i = 0; i < Math.max(parts.length, currentParts.length); i++) {
            int part = i < parts.length ? Integer.parseInt(parts[i]) : 0;
            int currentPart = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
            if (part != currentPart) return part > currentPart;
        }
        return false;
    }

    /**
     * Uploads the push token only when a mobile number is saved. Only a successful JSON response
     * sets IsFirebaseIdSent to true; on failure the flag keeps its old value.
     */
    public static void sendAccessTokenToServer(final Context context) {
        // the token itself is kept out of the log
        logger("Access Token: " + (Utils.loadAccessToken(context) != null ? "***" : null));
        if (loadMobileNumber(context) != null) {
            RequestParams params = new RequestParams();
            params.add("app_push_notication_key", loadAccessToken(context));
            params.add("mobilenumber", loadMobileNumber(context));

            RESTClient.post(context, "userProfileViewUpdate/v2/user", params, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            logger("firbase id sent to server");
                            saveIsFirebaseIdSent(context, true);
                        }
                    }
            );
        }
    }

    /**
     * The list is freshly parsed from JSON and holds new objects, so the entry to drop is found by
     * its creation stamp rather than by object identity. The remaining list then replaces the
     * stored one.
     */
    public static void removeRequestParams(Context context, LocalRequestParam localRequestParam) {

        ArrayList<LocalRequestParam> localRequestParams = loadRequestParams(context);
        for (int i = 0; i < localRequestParams.size(); i++) {
            if (localRequestParams.get(i).getCreatedOn() == localRequestParam.getCreatedOn())
                localRequestParams.remove(i);
        }
        logger("localRequestParams: " + localRequestParams.size());
        Gson gson = new GsonBuilder().serializeNulls().create();
        String requestParamsAsJson = gson.toJson(localRequestParams);
        getSharedPreferences(context).edit().putString("RequestParams", requestParamsAsJson).apply();
    }

    /**
     * Reads the whole queue, appends at the end and rewrites it, so index 0 is always the oldest
     * form, which sendSavedFormsAtATime sends first. Plain Gson here leaves null fields out of the
     * JSON; loading still accepts the result. The full JSON is logged.
     */
    public static void saveRequestParams(Context context, LocalRequestParam requestParams) {
        ArrayList<LocalRequestParam> localRequestParams = loadRequestParams(context);
        localRequestParams.add(requestParams);

        Gson gson = new Gson();
        String json = gson.toJson(localRequestParams);
        Utils.logger(json);
        getSharedPreferences(context).edit().putString("RequestParams", json).apply();
    }

    /**
     * Returns an empty list when nothing is queued, so callers never need a null check.
     */
    public static ArrayList<LocalRequestParam> loadRequestParams(Context context) {

        String requestParamsAsJson = getSharedPreferences(context).getString("RequestParams", null);

        if (requestParamsAsJson == null) {
            return new ArrayList<>();
        } else {
            Gson gson = new GsonBuilder().serializeNulls().create();
            return gson.fromJson(requestParamsAsJson, new TypeToken<ArrayList<LocalRequestParam>>() {
            }.getType());
        }
    }

    /**
     * Rewrites a day/month/year string as year-month-day; input that cannot be parsed yields an
     * empty string.
     */
    public static String getDMYToYMDDateString(String dateDMY) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        Date date = null;
        try {
            date = dateFormat.parse(dateDMY);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        return formatter.format(date);
    }

    /**
     * Uses the same pattern RESTClient uses for its post_date stamp.
     */
    public static String getDMYHMADateTimeString(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy h:mm a", Locale.ENGLISH);
        return dateFormat.format(date);
    }

    /**
     * Returns null for an empty string and also when parsing fails, because date stays null after
     * the caught exception; a null argument throws NullPointerException.
     */
    public static Date getDMYDate(String dateDMY) {

        if (dateDMY.isEmpty())
            return null;

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        Date date = null;
        try {
            date = dateFormat.parse(dateDMY);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    public static String getYMDDateString(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        return formatter.format(date);
    }

    public static String getDMYDateString(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        return formatter.format(date);
    }

    /**
     * Turns underscores into spaces, then upper-cases only the first character: "leave_request"
     * becomes "Leave request".
     */
    public static String beautifyString(String name) {
        if(name == null || name.isEmpty())
            return "";

        return capitalize(name.replace('_', ' '));
    }

    public static String capitalize(String s) {
        if (s == null || s.isEmpty())
            return "";
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * getDimension returns pixels, so dividing by density gives dp, truncated by the int cast: 48
     * px at density 2.0 gives 24.
     */
    public static int getDpFromDimen(Context mContext, int dimenResource) {
        return (int) (mContext.getResources().getDimension(dimenResource) / mContext.getResources().getDisplayMetrics().density);
    }

    /**
     * Example: 16 dp at density 3.0 gives 48.0 px.
     */
    public static float convertDpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * densityDpi divided by the 160-dpi baseline gives the scale factor; at 480 dpi that is 3.0,
     * so 10 dp gives 30.0 px.
     */
    public static float getPixelFromDp(Context context, int dp) {

        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Both strings hold only a time of day, so both parse onto the same base day and their
     * difference is a time-of-day gap. The attendance time uses a 12-hour clock with AM/PM, and
     * the current time uses a 24-hour clock with seconds. A positive result means the attendance
     * time is later. Any parse failure returns 0, the same value as equal times.
     */
    public static long getDiffBetweenTwoTimes(String attendanceTime, String currentTime) {

        try {
            SimpleDateFormat attendanceFormat = new SimpleDateFormat("h:mm a", Locale.ENGLISH);
            Date attendance = attendanceFormat.parse(attendanceTime);

            SimpleDateFormat currentFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
            Date current = currentFormat.parse(currentTime);

            // difference in milliseconds: attendance time minus current time
            long difference = attendance.getTime() - current.getTime();

            long minutesInMilli = 60 * 1000;

            // Integer division truncates toward zero: "9:30 AM" against "09:10:30" is 19.5 minutes
            // and returns 19.
            return difference / minutesInMilli;
        }catch (Exception e){
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Posts only the oldest queued form. Its success handler removes that form and calls this
     * method again, so forms go out one after another. The first failure ends the chain and leaves
     * that form at the head for the next call.
     */
    public static void sendSavedFormsAtATime(final Context context) {
        final ArrayList<LocalRequestParam> localRequestParams = loadRequestParams(context);
        if (localRequestParams.size() > 0) {
            final LocalRequestParam localRequestParam = localRequestParams.get(0);
            MyRequestParams params = localRequestParam.getReqParam();
            if(params != null) {
                // Any parameter whose value is a list is replaced in place by the first String in
                // that list, so the request carries one value for the key; lists that hold no
                // String are left as they are.
                for (Map.Entry<String, Object> entry : params.getUrlParams().entrySet()) {
                    if (entry.getValue() instanceof ArrayList<?>) {

                        ArrayList listObjects = (ArrayList) entry.getValue();
                        for(int i = 0; i < listObjects.size(); i++) {
                            if (listObjects.get(i) instanceof String) {
                                entry.setValue(listObjects.get(i).toString());
                                break;
                            }
                        }
                    }
                }
            }

            if(params != null){
                logger("Saved Params For " + localRequestParam.getEndpoint() + " : " + params.toString());
            } else {
                logger("No Saved Params");
            }

            // params may be null here; RESTClient.post then starts from fresh parameters.
            RESTClient.post(context, localRequestParam.getEndpoint(), params, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // The form is removed before the recursive call, so the next load no longer
                    // sees it and moves on to the following form.
                    removeRequestParams(context, localRequestParam);
                    logger("sent successfully: " + localRequestParam.getEndpoint());
                    sendSavedFormsAtATime(context);
                }

                // Only logs; the form stays queued and is retried on the next call to this method.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    logger("failed to send: " + localRequestParam.getEndpoint());
                }
            });
        }
    }

}
