package com.lorvinia.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieEntry;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the app from its launcher under Robolectric against the backend that lorvinia.base_url names, as a person
 * would use it: prints each screen and takes commands from standard input (run-app.sh starts it; not a test).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp") // a tall phone: lists and the drawer print whole
public class AppRun {

    private static final String HELP = "commands: type <field> <text> | click <id, label or item> | swipe <id or label> left|right|up|down"
            + " | item <n> [list id] | date <d/m/yyyy>"
            + " | pick <file> | position <latitude> <longitude> | position off | launch <key=value ...> | ok | back | quit";

    /** A screen, with the screen that opened it and the request code it asked a result with (-1: none). */
    private static class Screen {
        ActivityController<? extends Activity> controller;
        Screen opener;
        int requestCode;

        Activity activity() {
            return controller.get();
        }
    }

    private final List<Screen> screens = new ArrayList<>();
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private final List<GoogleMap> shownMaps = new ArrayList<>();
    private Screen asker;
    private int askCode;
    private Dialog shownDialog;
    private PopupWindow shownPopup;
    private Toast shownToast;
    private TextView snackbar, shownSnackbar;
    private long downloaded;
    private Thread.UncaughtExceptionHandler crashPrinter;
    private boolean gps = true;
    private Bitmap frame;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppRun.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // the person allows what the app asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestSupport.wifi(RuntimeEnvironment.getApplication());
        open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), null, -1);
        settle();
        show();
        System.out.println(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            try {
                switch (words[0]) {
                    case "quit":
                        return;
                    case "type":
                        type(rest);
                        break;
                    case "click":
                        if (!infoWindow(rest)) touch(target(top(), rest));
                        break;
                    case "swipe":
                        String direction = rest.substring(rest.lastIndexOf(' ') + 1);
                        swipe(target(top(), rest.substring(0, rest.lastIndexOf(' '))), direction);
                        break;
                    case "item":
                        String[] args = rest.split(" ");
                        RecyclerView list = (RecyclerView) (args.length > 1 ? target(top(), args[1]) : first(top(), RecyclerView.class));
                        int position = Integer.parseInt(args[0]);
                        list.scrollToPosition(position);
                        shadowOf(Looper.getMainLooper()).idle();
                        touch(list.findViewHolderForAdapterPosition(position).itemView);
                        break;
                    case "date":
                        date(rest);
                        break;
                    case "pick":
                        answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(rest).getAbsoluteFile())));
                        break;
                    case "position":
                        position(rest.split(" "));
                        break;
                    case "launch":
                        // the launcher screen opened again with these extras, as a tapped notification opens it
                        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
                        for (String extra : rest.split(" ")) if (extra.contains("=")) launch.putExtra(extra.split("=")[0], extra.split("=", 2)[1]);
                        open(launch, last(), -1);
                        break;
                    case "ok":
                        // a dialog's OK, also when the language names it otherwise
                        touch(target(top(), find(top(), "OK", new ArrayList<>()).isEmpty() ? "md_buttonDefaultPositive" : "OK"));
                        break;
                    case "back":
                        if (asker != null) answer(Activity.RESULT_CANCELED, null);
                        else if (shownPopup != null) shownPopup.dismiss();
                        else if (shownDialog != null) shownDialog.onBackPressed();
                        else current().onBackPressed();
                        break;
                    default:
                        System.out.println(HELP);
                        continue;
                }
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            settle();
            show();
        }
    }

    private Screen last() {
        return screens.get(screens.size() - 1);
    }

    private Activity current() {
        return last().activity();
    }

    private void open(Intent intent, Screen opener, int requestCode) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Screen screen = new Screen();
        screen.controller = Robolectric.buildActivity(type, intent);
        screen.opener = opener;
        screen.requestCode = requestCode;
        // the device's id and GPS switch, as each screen's own managers report them
        TestSupport.deviceId(screen.activity());
        shadowOf((LocationManager) screen.activity().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        if (opener != null && !opener.activity().isFinishing()) opener.controller.pause();
        screen.controller.create().start().postCreate(null).resume().visible();
        screens.add(screen);
    }

    /**
     * Lets the requests finish while the main looper's clock runs with real time, follows the screens the app
     * started and drops the ones it finished, handing their results to the screens that asked for them.
     */
    private void settle() throws Exception {
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // a frame: drawing moves what scrolls by itself, such as the drawer sliding open
            View root = current().getWindow().getDecorView();
            if (root.getWidth() > 0) {
                if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
                    frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                }
                root.draw(new Canvas(frame));
            }
            // a crash the app's handler takes is printed before it
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            if (handler != crashPrinter && handler != null) {
                crashPrinter = (thread, e) -> {
                    System.out.println("(the app crashed in " + thread.getName() + ")");
                    e.printStackTrace(System.out);
                    handler.uncaughtException(thread, e);
                };
                Thread.setDefaultUncaughtExceptionHandler(crashPrinter);
            }
            // a short snackbar may come and go while settling
            for (View bar : find(root, "snackbar_text", new ArrayList<>())) snackbar = (TextView) bar;
        }
        Screen from = last();
        IntentForResult next = shadowOf(from.activity()).getNextStartedActivityForResult();
        boolean changed = false;
        // the services the app starts run, and stop when it stops them
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; changed = true) {
            String type = service.getComponent().getClassName();
            if (!services.containsKey(type)) {
                System.out.println("(runs " + service.getComponent().getShortClassName() + ")");
                services.put(type, Robolectric.buildService(Class.forName(type).asSubclass(Service.class), service).create());
            }
            services.get(type).startCommand(0, 1);
        }
        DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        for (DownloadManager.Request request; (request = shadowOf(downloads).getRequest(downloaded)) != null; downloaded++, changed = true) {
            // the system takes the download and, as it does when one ends, tells the app (nothing is fetched here)
            System.out.println("(the system downloads " + shadowOf(request).getUri() + " to " + shadowOf(request).getDestination() + ")");
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloaded));
        }
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; ) {
            ServiceController<?> stopped = services.remove(service.getComponent().getClassName());
            if (stopped != null) {
                System.out.println("(stops " + service.getComponent().getShortClassName() + ")");
                stopped.destroy();
            }
        }
        for (Screen screen : new ArrayList<>(screens)) {
            if (!screen.activity().isFinishing()) continue;
            screens.remove(screen);
            changed = true;
            Screen opener = screen.opener;
            if (opener != null && screens.contains(opener) && !opener.activity().isFinishing()) {
                if (screen.requestCode >= 0) {
                    shadowOf(opener.activity()).callOnActivityResult(screen.requestCode,
                            shadowOf(screen.activity()).getResultCode(), shadowOf(screen.activity()).getResultIntent());
                }
                if (opener == last()) opener.controller.resume();
            }
        }
        if (next != null && next.intent.getComponent() != null && next.intent.getComponent().getPackageName().equals("com.lorvinia.android")) {
            System.out.println("(opens " + next.intent.getComponent().getShortClassName() + ")");
            open(next.intent, from, next.requestCode);
            changed = true;
        } else if (next != null) {
            System.out.println("(starts " + describe(next.intent) + ")");
            if (next.requestCode >= 0 && screens.contains(from)) {
                asker = from;
                askCode = next.requestCode;
                System.out.println("(waits for the answer: pick <file>, or back)");
            }
        }
        if (screens.isEmpty()) {
            System.out.println("(the app closed)");
            System.exit(0);
        }
        if (changed) settle();
    }

    /** Hands the answer to the pending system request (a picked file, or a cancel) to the screen that asked. */
    private void answer(int resultCode, Intent data) {
        if (asker == null) throw new IllegalStateException("no pick is pending");
        Screen screen = asker;
        asker = null;
        shadowOf(screen.activity()).callOnActivityResult(askCode, resultCode, data);
    }

    /** The device's position, as the application's LocationManager reports it; "off" switches GPS off. */
    private void position(String[] latLong) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        gps = !latLong[0].equals("off");
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        if (!gps) {
            System.out.println("(GPS off)");
            return;
        }
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(latLong[0]));
        fix.setLongitude(Double.parseDouble(latLong[1]));
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        System.out.println("(at " + fix.getLatitude() + ", " + fix.getLongitude() + ")");
    }

    /**
     * Enters the text into the field named by the longest leading words that name one (id, hint or label); a seek
     * bar is tapped where its value is.
     */
    private void type(String words) {
        String[] parts = words.split(" ");
        for (int n = parts.length; n > 0; n--) {
            for (View view : find(top(), String.join(" ", Arrays.copyOfRange(parts, 0, n)), new ArrayList<>())) {
                View field = view instanceof EditText || view instanceof SeekBar ? view : labelled(view);
                String text = String.join(" ", Arrays.copyOfRange(parts, n, parts.length));
                if (field instanceof EditText) {
                    ((EditText) field).setText(text);
                    return;
                } else if (field instanceof SeekBar) {
                    SeekBar bar = (SeekBar) field;
                    int track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
                    touch(bar, (bar.getPaddingLeft() + track * Float.parseFloat(text) / bar.getMax()) / bar.getWidth());
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no field " + words);
    }

    /** Picks the day in the date picker now shown; its OK confirms it. */
    private void date(String day) {
        String[] dmy = day.split("/");
        for (Fragment fragment : current().getFragmentManager().getFragments()) {
            if (fragment instanceof DatePickerDialog && fragment.isVisible()) {
                ((DatePickerDialog) fragment).onDayOfMonthSelected(Integer.parseInt(dmy[2]), Integer.parseInt(dmy[1]) - 1, Integer.parseInt(dmy[0]));
                return;
            }
        }
        throw new IllegalStateException("no date picker is shown");
    }

    /** A tap on the info window of the shown marker of that title, if there is one. */
    private boolean infoWindow(String title) {
        for (GoogleMap map : shownMaps) {
            for (Marker marker : map.getMarkers()) {
                if (title.equalsIgnoreCase(marker.getTitle()) && map.getOnInfoWindowClickListener() != null) {
                    map.getOnInfoWindowClickListener().onInfoWindowClick(marker);
                    return true;
                }
            }
        }
        return false;
    }

    /** A tap in the middle of the view's part on screen (scrolled to first), dispatched from its window's root. */
    private static void touch(View view) {
        touch(view, 0.5f);
    }

    /** A tap at that fraction of the view's width, half way down. */
    private static void touch(View view, float across) {
        Rect shown = new Rect();
        if (!view.getGlobalVisibleRect(shown)) {
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
            view.getGlobalVisibleRect(shown);
        }
        float x = shown.right - view.getWidth() + view.getWidth() * across;
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, shown.exactCenterY(), 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, shown.exactCenterY(), 0));
    }

    /** A quick stroke across the view from 80% to 20% of its size, towards the side named (left, right, up, down). */
    private static void swipe(View view, String towards) {
        Rect shown = new Rect();
        view.getGlobalVisibleRect(shown);
        float dx = towards.equals("left") ? -0.6f : towards.equals("right") ? 0.6f : 0, dy = towards.equals("up") ? -0.6f : towards.equals("down") ? 0.6f : 0;
        long now = SystemClock.uptimeMillis();
        for (int step = 0; step <= 5; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float x = shown.exactCenterX() + shown.width() * dx * (step / 5f - 0.5f), y = shown.exactCenterY() + shown.height() * dy * (step / 5f - 0.5f);
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + step * 10, action, x, y, 0));
        }
    }

    /** What a touch reaches first: a shown list (popup), a shown dialog, an open drawer or the screen. */
    private View top() {
        if (shownPopup != null) return shownPopup.getContentView();
        if (shownDialog != null) return shownDialog.getWindow().getDecorView();
        View root = current().getWindow().getDecorView();
        DrawerLayout drawers = (DrawerLayout) first(root, DrawerLayout.class);
        for (int i = 0; drawers != null && i < drawers.getChildCount(); i++) {
            if (((DrawerLayout.LayoutParams) drawers.getChildAt(i).getLayoutParams()).gravity != 0 && drawers.isDrawerOpen(drawers.getChildAt(i))) {
                return drawers.getChildAt(i);
            }
        }
        return root;
    }

    private void show() {
        Activity screen = current();
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView(), "  ");
        // the maps, as their fragments hand them out
        shownMaps.clear();
        for (Object fragment : screen instanceof FragmentActivity ? ((FragmentActivity) screen).getSupportFragmentManager().getFragments() : List.of()) {
            if (fragment instanceof SupportMapFragment && ((SupportMapFragment) fragment).isVisible()) ((SupportMapFragment) fragment).getMapAsync(shownMaps::add);
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (GoogleMap map : shownMaps) {
            System.out.println("-- map at " + map.getCameraPosition().target);
            for (Marker marker : map.getMarkers()) System.out.println("  marker " + marker.getTitle() + " " + marker.getPosition());
            for (Circle circle : map.getCircles()) System.out.println("  circle " + circle.getCenter() + " " + circle.getRadius() + " m");
        }
        shownDialog = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) shownDialog = dialog;
        }
        if (shownDialog != null) {
            System.out.println("-- dialog");
            print(shownDialog.getWindow().getDecorView(), "  ");
        }
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        shownPopup = popup != null && popup.isShowing() ? popup : null;
        if (shownPopup != null) {
            System.out.println("-- list");
            print(shownPopup.getContentView(), "  ");
        }
        if (snackbar != shownSnackbar) System.out.println("-- snackbar: " + text(snackbar.getText()));
        shownSnackbar = snackbar;
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != shownToast) System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
        shownToast = toast;
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = name(view);
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            System.out.println(indent + "[" + id + "] " + text(edit.getText()) + (edit.length() == 0 || id.isEmpty() ? " (" + text(edit.getHint()) + ")" : "")
                    + (edit.getError() != null && edit.getError().length() > 0 ? "  ! " + edit.getError() : ""));
        } else if (view instanceof Button) {
            System.out.println(indent + "<" + text(((Button) view).getText()) + ">" + (id.isEmpty() ? "" : " " + id)
                    + (view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " (on)" : " (off)") : ""));
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(indent + text(((TextView) view).getText()) + (id.isEmpty() ? "" : "  [" + id + "]"));
        } else if (view instanceof SeekBar) {
            System.out.println(indent + "[" + id + "] " + ((SeekBar) view).getProgress() + " of 0-" + ((SeekBar) view).getMax());
        } else if (view instanceof ImageView && view.isClickable() && (!id.isEmpty() || view.getContentDescription() != null)) {
            System.out.println(indent + "<" + (view.getContentDescription() != null ? text(view.getContentDescription()) : id) + ">");
        } else if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
            System.out.println(indent + text(shadowOf((WebView) view).getLastLoadDataWithBaseURL().data.replaceAll("<[^>]*>", " ").trim())
                    + (id.isEmpty() ? "" : "  [" + id + "]"));
        } else if (view instanceof Chart && ((Chart<?>) view).getData() != null) {
            ChartData<?> data = ((Chart<?>) view).getData();
            for (int i = 0; i < data.getDataSetCount(); i++) {
                DataSet<?> set = data.getDataSetByIndex(i);
                StringBuilder entries = new StringBuilder();
                for (int j = 0; j < set.getEntryCount(); j++) {
                    Entry entry = set.getEntryForIndex(j);
                    entries.append(j > 0 ? ", " : "").append(entry instanceof PieEntry ? ((PieEntry) entry).getLabel() : String.valueOf(entry.getY()));
                }
                System.out.println(indent + "chart " + set.getLabel() + ": " + entries + (id.isEmpty() ? "" : "  [" + id + "]"));
            }
        } else if (view instanceof RecyclerView) {
            RecyclerView.Adapter<?> adapter = ((RecyclerView) view).getAdapter();
            System.out.println(indent + "list" + (id.isEmpty() ? "" : " " + id) + ": " + (adapter == null ? 0 : adapter.getItemCount()) + " items");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                print(child, view instanceof RecyclerView ? indent + "  " + ((RecyclerView) view).getChildAdapterPosition(child) + ". " : indent);
            }
        }
        if (view instanceof AbsListView) {
            // the rows out of sight, which the list has not laid out
            AbsListView rows = (AbsListView) view;
            for (int i = 0; i < rows.getCount(); i++) {
                if (i < rows.getFirstVisiblePosition() || i >= rows.getFirstVisiblePosition() + rows.getChildCount()) System.out.println(indent + rows.getItemAtPosition(i));
            }
        }
    }

    /** An intent with its extras, a chooser's intent among them. */
    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.toString());
        Bundle extras = intent.getExtras();
        for (String key : extras == null ? new String[0] : extras.keySet().toArray(new String[0])) {
            Object value = extras.get(key);
            text.append(" ").append(key).append("=").append(value instanceof Intent ? describe((Intent) value)
                    : value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        }
        return text.toString();
    }

    /** The view's id name; "" for an id set in code. */
    private static String name(View view) {
        try {
            return view.getId() == View.NO_ID || view.getId() >>> 24 == 0 ? "" : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** The text as shown, without the direction marks of some locales' strings. */
    private static String text(Object text) {
        return String.valueOf(text).replaceAll("[\\u200e\\u200f]", "").replace('\n', ' ');
    }

    /** The views whose id name, text, hint or description is the key, in screen order. */
    private static List<View> find(View view, String key, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return found;
        if (key.equals(name(view)) || key.equalsIgnoreCase(text(view.getContentDescription()))
                || view instanceof TextView && (key.equalsIgnoreCase(text(((TextView) view).getText())) || key.equalsIgnoreCase(text(((TextView) view).getHint())))) {
            found.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            find(((ViewGroup) view).getChildAt(i), key, found);
        }
        return found;
    }

    /**
     * The view a tap on the key is meant for: a clickable one before others, for a label the field after it; the
     * first list is scrolled to it when it is not in sight.
     */
    private static View target(View root, String key) {
        List<View> found = find(root, key, new ArrayList<>());
        View list = first(root, RecyclerView.class);
        if (list == null) list = first(root, AbsListView.class);
        RecyclerView.Adapter<?> adapter = list instanceof RecyclerView ? ((RecyclerView) list).getAdapter() : null;
        int rows = adapter != null ? adapter.getItemCount() : list instanceof AbsListView ? ((AbsListView) list).getCount() : 0;
        for (int i = 0; found.isEmpty() && i < rows; i++) {
            if (list instanceof RecyclerView) ((RecyclerView) list).scrollToPosition(i);
            else ((AbsListView) list).setSelection(i);
            shadowOf(Looper.getMainLooper()).idle();
            find(root, key, found);
        }
        if (found.isEmpty()) throw new IllegalArgumentException("nothing of that id or label is shown");
        for (View view : found) {
            if (view.isClickable()) return view;
        }
        View field = labelled(found.get(0));
        return field != null ? field : found.get(0);
    }

    /** The field a label names: the view after it, when the label is a plain text outside a list's rows. */
    private static View labelled(View label) {
        if (!(label instanceof TextView) || label instanceof EditText || label instanceof Button || label.isClickable()) return null;
        for (ViewParent parent = label.getParent(); parent instanceof View; parent = parent.getParent()) {
            if (parent instanceof AdapterView || parent instanceof RecyclerView) return null;
        }
        ViewGroup parent = (ViewGroup) label.getParent();
        int at = parent.indexOfChild(label);
        return at + 1 < parent.getChildCount() && parent.getChildAt(at + 1).getVisibility() == View.VISIBLE ? parent.getChildAt(at + 1) : null;
    }

    private static View first(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
