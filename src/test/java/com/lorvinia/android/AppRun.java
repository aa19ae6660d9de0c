package com.lorvinia.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app from its launcher under Robolectric against the backend that lorvinia.base_url names, as a person
 * would use it: prints each screen and takes commands from standard input (run-app.sh starts it; not a test).
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    private static final String HELP = "commands: type <id> <text> | click <id or label> | item <n> [list id] | ok | back | quit";

    private final List<Activity> screens = new ArrayList<>();
    private Dialog shownDialog;
    private CharSequence shownToast;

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
        open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        settle();
        show();
        System.out.println(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split(" ", 3);
            Activity screen = current();
            try {
                switch (words[0]) {
                    case "quit":
                        return;
                    case "type":
                        ((EditText) find(screen.getWindow().getDecorView(), words[1])).setText(words.length > 2 ? words[2] : "");
                        break;
                    case "click":
                        View root = shownDialog != null ? shownDialog.getWindow().getDecorView() : screen.getWindow().getDecorView();
                        find(root, line.trim().substring(6)).performClick();
                        break;
                    case "item":
                        RecyclerView list = (RecyclerView) (words.length > 2 ? find(screen.getWindow().getDecorView(), words[2])
                                : first(screen.getWindow().getDecorView(), RecyclerView.class));
                        int position = Integer.parseInt(words[1]);
                        list.scrollToPosition(position);
                        shadowOf(Looper.getMainLooper()).idle();
                        list.findViewHolderForAdapterPosition(position).itemView.performClick();
                        break;
                    case "ok":
                        find(shownDialog.getWindow().getDecorView(), "OK").performClick();
                        break;
                    case "back":
                        screen.onBackPressed();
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

    private Activity current() {
        return screens.get(screens.size() - 1);
    }

    private void open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).create();
        shadowOf((TelephonyManager) controller.get().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(TestSupport.DEVICE_ID);
        screens.add(controller.start().postCreate(null).resume().visible().get());
    }

    /** Lets the requests finish, then follows the screens the app started and drops the ones it finished. */
    private void settle() throws Exception {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Intent next = shadowOf(current()).getNextStartedActivity();
        screens.removeIf(Activity::isFinishing);
        if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals("com.lorvinia.android")) {
            System.out.println("(opens " + next.getComponent().getShortClassName() + ")");
            open(next);
            settle();
        } else if (next != null) {
            System.out.println("(starts " + next + ")");
        }
        if (screens.isEmpty()) {
            System.out.println("(the app closed)");
            System.exit(0);
        }
    }

    private void show() {
        Activity screen = current();
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        shownDialog = dialog != null && dialog.isShowing() ? dialog : null;
        if (shownDialog != null) {
            System.out.println("-- dialog");
            print(shownDialog.getWindow().getDecorView(), "  ");
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && toast != shownToast) System.out.println("-- toast: " + toast);
        shownToast = toast;
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = name(view);
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            System.out.println(indent + "[" + id + "] " + edit.getText() + (edit.length() == 0 ? " (" + edit.getHint() + ")" : "")
                    + (edit.getError() != null && edit.getError().length() > 0 ? "  ! " + edit.getError() : ""));
        } else if (view instanceof Button) {
            System.out.println(indent + "<" + ((Button) view).getText() + ">" + (id.isEmpty() ? "" : " " + id));
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(indent + ((TextView) view).getText() + (id.isEmpty() ? "" : "  [" + id + "]"));
        } else if (view instanceof RecyclerView) {
            RecyclerView.Adapter<?> adapter = ((RecyclerView) view).getAdapter();
            System.out.println(indent + "list " + id + ": " + (adapter == null ? 0 : adapter.getItemCount()) + " items");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), view instanceof RecyclerView ? indent + "  " + i + ". " : indent);
            }
        }
    }

    private static String name(View view) {
        try {
            return view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** The view whose id name or label is the given text. */
    private static View find(View view, String key) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (key.equals(name(view)) || (view instanceof TextView && key.equalsIgnoreCase(((TextView) view).getText().toString()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), key);
                if (found != null) return found;
            }
        }
        return null;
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
