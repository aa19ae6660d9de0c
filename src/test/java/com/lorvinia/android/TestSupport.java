package com.lorvinia.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.ResponseHandlerInterface;
import com.lorvinia.android.helper.RESTClient;
import com.lorvinia.android.helper.Utils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.function.BooleanSupplier;

import backend.StubBackend;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

/**
 * The stub backend, started once for all tests on a free port that RESTClient is pointed at, and helpers
 * to let the app's requests finish on the main looper.
 */
public final class TestSupport {

    /** The device id the seeded users of the backend's data file were validated with. */
    public static final String DEVICE_ID = "356938035643809";

    private static StubBackend backend;

    public static synchronized StubBackend backend() {
        if (backend == null) {
            try {
                backend = StubBackend.start(0);
                System.setProperty("lorvinia.base_url", "http://127.0.0.1:" + backend.port() + "/wp-json/");
                // loopj runs all requests in one shared HttpContext, where a request can read another's
                // connection as it is released ("Connection has been shut down", not retried): each
                // request gets its own context on top of the shared one
                RESTClient.client = new AsyncHttpClient() {
                    @Override
                    protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext shared,
                            HttpUriRequest request, String type, ResponseHandlerInterface handler, Context context) {
                        return super.newAsyncHttpRequest(client, new BasicHttpContext(shared), request, type, handler, context);
                    }
                };
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return backend;
    }

    /** Runs the main looper until the condition holds, while the requests run on their threads. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in time");
    }

    /** The phone grants the phone-state permission. */
    public static Context device() {
        backend();
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        return context;
    }

    /** The screen reads the device id that the login sends as appkey. */
    public static void deviceId(Context screen) {
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
    }

    /** The screen's network: a type of ConnectivityManager with a TelephonyManager subtype. */
    public static void network(Context screen, int type, int subtype) {
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    /** On Wi-Fi, which the app does not count as slow, so it sends its posts at once. */
    public static void wifi(Context screen) {
        network(screen, ConnectivityManager.TYPE_WIFI, 0);
    }

    /** A user who signed in on this device before: the app kept the number and the key. */
    public static Context signedIn(String mobile) {
        Context context = device();
        Utils.saveMobileNumber(context, mobile);
        Utils.saveAppKey(context, DEVICE_ID);
        return context;
    }
}
