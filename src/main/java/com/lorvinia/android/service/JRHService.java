package com.lorvinia.android.service;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.lorvinia.android.custom.MyJsonHttpResponseHandler;
import com.lorvinia.android.custom.MyRequestParams;
import com.lorvinia.android.helper.RESTClient;
import com.lorvinia.android.helper.Utils;
import com.lorvinia.android.model.LocalRequestParam;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Geo-fence tracking. Started from home once location permission is granted and geo-fence points
 * are saved, stopped at logout. Every CHECK_INTERVAL_MS, while tracking is due (see
 * isTrackingTime), it reads the last known position and, when that lies beyond the radius of
 * every saved geo-fence point, posts it as a geo_fencing record.
 */
public class JRHService extends Service {

    /**
     * Time between two position checks.
     */
    public static final long CHECK_INTERVAL_MS = 5 * 60 * 1000;

    Handler handler;
    boolean isRunning = false;

    private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            checkLocation();
            handler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Home starts the service on every launch. A loop already running is kept, so there is
        // never more than one.
        if (!isRunning) {
            isRunning = true;
            Utils.logger("JRHService: tracking loop started");
            handler.post(checkRunnable);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(checkRunnable);
        isRunning = false;
        Utils.logger("JRHService: tracking loop stopped");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void checkLocation() {
        if (!isTrackingTime(Calendar.getInstance())) {
            Utils.logger("JRHService: not tracking now");
            return;
        }
        // A service started again soon after a report (e.g. after a restart) does not report
        // twice; the loop's next run, a full interval later, always passes this check.
        long sinceLastReport = System.currentTimeMillis() - Utils.loadLastGeoFenceReport(this);
        if (sinceLastReport >= 0 && sinceLastReport < CHECK_INTERVAL_MS / 2) {
            Utils.logger("JRHService: reported recently");
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Utils.logger("JRHService: no location permission");
            return;
        }

        LocationServices.getFusedLocationProviderClient(this).getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // No fix yet: nothing to report until a later run.
                        if (location != null && isOutOfGeoFence(location)) {
                            sendGeoFencing(location);
                        }
                    }
                });
    }

    /**
     * Tracking is due when the tracking flag is on, today is not one of the closed days, and the
     * time of day lies between the opening time plus the grace time and the closing time minus
     * the grace time: the grace minutes allowed for arriving late and leaving early are not
     * tracked. Times are "HH:mm" or "HH:mm:ss"; without both times nothing is tracked. A grace
     * time that is not a whole number counts as 0.
     */
    private boolean isTrackingTime(Calendar now) {
        if (!Utils.loadGeoFenceTracking(this)) return false;
        if (isClosedDay(now)) return false;

        int opening = getMinutesOfDay(Utils.loadOpeningTime(this));
        int closing = getMinutesOfDay(Utils.loadClosingTime(this));
        if (opening < 0 || closing < 0) return false;

        int grace = 0;
        try {
            grace = Integer.parseInt(Utils.loadGraceTime(this).trim());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        int current = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        return current >= opening + grace && current <= closing - grace;
    }

    /**
     * The closed days are English day names separated by commas ("Saturday, Sunday").
     */
    private boolean isClosedDay(Calendar now) {
        String today = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(now.getTime());
        return Arrays.asList(Utils.loadClosedDay(this).split(",\\s*")).contains(today);
    }

    /**
     * Minutes since midnight of a "HH:mm[:ss]" time, or -1 when it does not parse.
     */
    private int getMinutesOfDay(String time) {
        try {
            Date date = new SimpleDateFormat("HH:mm", Locale.ENGLISH).parse(time);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        } catch (ParseException e) {
            return -1;
        }
    }

    /**
     * True only when the position is farther than the radius, in metres, from every saved
     * geo-fence point. No saved point or a radius of 0 turns the check off.
     */
    private boolean isOutOfGeoFence(Location location) {
        long radius = Utils.loadGeoFenceRadius(this);
        ArrayList<LatLng> points = Utils.loadGeoFenceLocations(this);
        if (radius == 0 || points.isEmpty()) return false;

        for (LatLng point : points) {
            Location pointLocation = new Location("");
            pointLocation.setLatitude(point.latitude);
            pointLocation.setLongitude(point.longitude);
            if (location.distanceTo(pointLocation) <= radius) {
                return false;
            }
        }
        Utils.logger("JRHService: out of geo-fence");
        return true;
    }

    /**
     * Posts the position as a geo_fencing record; a failed post is kept for the offline replay
     * at the next home start.
     */
    private void sendGeoFencing(Location location) {
        final String endpoint = "listInfo/v2/all";
        final MyRequestParams params = new MyRequestParams();
        params.add("mobilenumber", Utils.loadMobileNumber(this));
        params.add("post_type", "geo_fencing");
        params.add("post_title", Utils.loadName(this) + "'s Geo Fencing");
        params.add("latitude", location.getLatitude() + "");
        params.add("longitude", location.getLongitude() + "");

        Utils.saveLastGeoFenceReport(this, System.currentTimeMillis());
        RESTClient.post(this, endpoint, params, new MyJsonHttpResponseHandler(this, null) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utils.logger("JRHService: geo-fence report sent");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Utils.logger("JRHService: geo-fence report saved offline");
                Utils.saveRequestParams(JRHService.this, new LocalRequestParam(endpoint, params));
            }
        });
    }
}
