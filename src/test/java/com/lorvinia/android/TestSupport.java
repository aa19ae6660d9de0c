package com.lorvinia.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.ResponseHandlerInterface;
import com.lorvinia.android.helper.RESTClient;
import com.lorvinia.android.helper.Utils;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePickerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import backend.StubBackend;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

/**
 * The stub backend, started once for all tests on a free port that RESTClient is pointed at, helpers
 * to let the app's requests finish on the main looper, and the user's steps the test classes share.
 */
public final class TestSupport {

    /** The device id the seeded users of the backend's data file were validated with. */
    public static final String DEVICE_ID = "356938035643809";

    private static StubBackend backend;
    /** The paths of the requests the app sent, in order; unanswered counts those not answered yet. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    private static final AtomicInteger unanswered = new AtomicInteger();

    public static synchronized StubBackend backend() {
        if (backend == null) {
            try {
                backend = StubBackend.start(0);
                System.setProperty("lorvinia.base_url", "http://127.0.0.1:" + backend.port() + "/wp-json/");
                // loopj runs all requests in one shared HttpContext, where a request can read another's
                // connection as it is released ("Connection has been shut down", not retried): each
                // request gets its own context on top of the shared one; each is counted till it is answered
                RESTClient.client = new AsyncHttpClient() {
                    @Override
                    protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext shared,
                            HttpUriRequest request, String type, ResponseHandlerInterface handler, Context context) {
                        requests.add(request.getURI().getPath());
                        unanswered.incrementAndGet();
                        return new AsyncHttpRequest(client, new BasicHttpContext(shared), request, handler) {
                            @Override
                            public void run() {
                                try {
                                    super.run();
                                } finally {
                                    unanswered.decrementAndGet();
                                }
                            }
                        };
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

    /** Runs the main looper until the backend has answered every request the app sent. */
    public static void answered() {
        waitUntil(() -> unanswered.get() == 0);
    }

    /** What a backend's answer becomes on its way to the app. */
    public interface Change {
        String apply(String body) throws Exception;
    }

    /**
     * Runs the steps while the backend's answers to the path reach the app changed: a fresh backend
     * listens elsewhere, and a forwarder on the backend's port changes its answers.
     */
    public static void changed(String path, Change change, Runnable steps) throws Exception {
        StubBackend fresh = StubBackend.start(0);
        try {
            answering(exchange -> {
                URI uri = exchange.getRequestURI();
                HttpURLConnection to = (HttpURLConnection) new URL("http://127.0.0.1:" + fresh.port() + uri).openConnection();
                to.setRequestMethod(exchange.getRequestMethod());
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                if (type != null) to.setRequestProperty("Content-Type", type);
                byte[] sent = exchange.getRequestBody().readAllBytes();
                if (sent.length > 0) {
                    to.setDoOutput(true);
                    to.getOutputStream().write(sent);
                }
                int status = to.getResponseCode();
                String body = new String((status < 400 ? to.getInputStream() : to.getErrorStream()).readAllBytes(), UTF_8);
                try {
                    if (uri.getPath().endsWith(path)) body = change.apply(body);
                } catch (Exception e) {
                    throw new IOException(e);
                }
                byte[] answer = body.getBytes(UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(status, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            }, steps);
        } finally {
            fresh.stop();
        }
    }

    /** Runs the steps while the backend's address answers each request with a server error page, no JSON. */
    public static void errorPage(Runnable steps) throws Exception {
        answering(exchange -> {
            byte[] page = "<html><body>Internal Server Error</body></html>".getBytes(UTF_8);
            exchange.sendResponseHeaders(500, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        }, steps);
    }

    /** Runs the steps while the handler answers on the backend's port in its stead. */
    private static void answering(HttpHandler handler, Runnable steps) throws IOException {
        StubBackend shared = backend();
        shared.stop();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", shared.port()), 0);
        server.createContext("/", handler);
        server.start();
        try {
            steps.run();
        } finally {
            server.stop(0);
            shared.restart();
        }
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

    /** The intent of the screen the activity starts next, once it has started it. */
    public static Intent started(Activity from, Class<?> screen) {
        waitUntil(() -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(screen.getName());
        });
        return shadowOf(from).getNextStartedActivity();
    }

    /** The screen the activity starts next, built from its intent. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        return Robolectric.buildActivity(screen, started(from, screen)).setup().get();
    }

    /** The user taps the drawer's item of this name. */
    public static void drawer(MainActivity home, int name) {
        for (IDrawerItem item : home.navBody.getDrawerItems()) {
            if (item instanceof PrimaryDrawerItem && ((PrimaryDrawerItem) item).getName().getTextRes() == name) {
                ((PrimaryDrawerItem) item).getOnDrawerItemClickListener().onItemClick(null, 0, item);
            }
        }
    }

    /** A picture file in the cache folder. */
    public static File png(Context context, String name) throws Exception {
        File file = new File(context.getCacheDir(), name);
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** The user picks a photo: open starts the picker, which asks the system for one and hands its copy back. */
    public static void photo(Activity screen, Runnable open) throws Exception {
        open.run();
        Intent pick = started(screen, ImagePickerActivity.class);
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick).setup().get();
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png(screen, "photo.png"))));
        shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }
}
