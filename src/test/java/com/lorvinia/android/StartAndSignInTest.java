/*
 * Drives the start, login, one-time-code and logout screens through Robolectric against the stub
 * backend that TestSupport starts and points the app's REST client at. Each test first prepares
 * the device through TestSupport: device grants the phone-state permission, and signedIn also
 * saves a number and key. It then builds an activity and calls its handler directly. Because
 * replies arrive on request threads, waitUntil, started or answered run the main looper until the
 * reply has changed the screen or launched the next one. The helpers home and login bring a test
 * to a loaded home screen or a submitted login form.
 */
package com.lorvinia.android;

import static com.lorvinia.android.TestSupport.answered;
import static com.lorvinia.android.TestSupport.backend;
import static com.lorvinia.android.TestSupport.device;
import static com.lorvinia.android.TestSupport.signedIn;
import static com.lorvinia.android.TestSupport.started;
import static com.lorvinia.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.lorvinia.android.helper.Utils;
import com.lorvinia.android.service.JRHService;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** J1 start, J2 notices marquee, J3 login, J4 OTP, J5 logout against the stub backend. */
@RunWith(RobolectricTestRunner.class)
public class StartAndSignInTest {

    /**
     * Saving the number and key is what makes MainActivity open as signed in. The wait needs both
     * a grid adapter and marquee text, so grid and notice assertions run only after the home
     * replies have been applied.
     */
    private static MainActivity home(String mobile) {
        signedIn(mobile);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> activity.gridAdapter != null
                && ((TextView) activity.findViewById(R.id.main_marquee_text)).length() > 0);
        return activity;
    }

    private static LoginActivity login(String mobile) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The device id is set on this activity's own telephony service, after setup. The login
        // sends it as the app key, which is why the OTP intent is later expected to carry
        // DEVICE_ID.
        TestSupport.deviceId(activity);
        ((MaterialEditText) activity.findViewById(R.id.login_mobile)).setText(mobile);
        // A null stands in for the tapped view. The helper returns without waiting, so each caller
        // waits for the screen or error it expects.
        activity.onLogin(null);
        return activity;
    }

    @Test
    public void startWithoutSavedLoginOpensLogin() {
        device();
        // No number was saved, so the start screen hands over to login and finishes itself.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        started(activity, LoginActivity.class);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startOfSignedInUserShowsHomeGridDrawerAndNotices() {
        MainActivity activity = home("9000000001");
        // The grid has 16 tiles, which puts logout at position 15 in the logout test.
        assertEquals(16, activity.gridAdapter.getItemCount());
        assertEquals("Asha Verma", Utils.loadUserDisplayName(activity));
        assertTrue(activity.navBody.getDrawerItems().size() > 0);
        // newest notice first, each title followed by " | "
        String marquee = ((TextView) activity.findViewById(R.id.main_marquee_text)).getText().toString();
        assertTrue(marquee, marquee.startsWith("Office closed on public holiday | Submit hand pump survey | "));
    }

    @Test
    public void loginChecksTheNumberThenAsksForTheOtp() {
        device();
        // "900000010" has nine digits, one fewer than the numbers accepted elsewhere, so the field
        // shows the invalid-mobile error and no screen is started.
        LoginActivity activity = login("900000010");
        MaterialEditText mobile = activity.findViewById(R.id.login_mobile);
        assertEquals(activity.getString(R.string.error_invalid_mobile), mobile.getError().toString());
        assertNull(shadowOf(activity).peekNextStartedActivity());

        mobile.setText("9000000101");
        activity.onLogin(null);
        Intent otp = started(activity, OtpActivity.class);
        assertEquals("9000000101", otp.getStringExtra("mobileNumber"));
        assertEquals(TestSupport.DEVICE_ID, otp.getStringExtra("appKey"));
        // The backend keeps the code it issued per number; the OTP test reads it the same way to
        // type the right code.
        assertNotNull(backend().lastOtp("9000000101"));
    }

    @Test
    public void aPhoneStatePermissionRefusedAfterTheScreenTurnedShowsWhyItIsNeeded() {
        // device is not called here, so the permission is not granted and onLogin has to request
        // it; the request code is kept for the answer.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        ((MaterialEditText) login.get().findViewById(R.id.login_mobile)).setText("9000000103");
        login.get().onLogin(null);
        ShadowActivity.PermissionsRequest asked = shadowOf(login.get()).getLastRequestedPermission();
        // recreate rebuilds the activity as a screen turn does. The refusal is delivered to the
        // new instance, which must still show the telephone-permission snackbar.
        LoginActivity turned = login.recreate().get();
        turned.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        waitUntil(() -> turned.findViewById(R.id.snackbar_text) != null);
        assertEquals(turned.getString(R.string.permissions_telephone),
                ((TextView) turned.findViewById(R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void otpRetriesOnAWrongCodeAndOpensTheProfileOfANewUser() {
        device();
        Intent otpIntent = started(login("9000000102"), OtpActivity.class);
        final OtpActivity activity = Robolectric.buildActivity(OtpActivity.class, otpIntent).setup().get();
        MaterialEditText otp = activity.findViewById(R.id.login_otp);
        String code = backend().lastOtp("9000000102");

        // The wrong code must differ from the real one: "1111" if the issued code is "0000",
        // otherwise "0000".
        otp.setText(code.equals("0000") ? "1111" : "0000");
        activity.onVerify(null);
        waitUntil(() -> activity.findViewById(R.id.snackbar_text) != null);
        assertEquals("Invalid OTP. Please enter again",
                ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());

        otp.setText(code);
        activity.onVerify(null);
        // The saved number is checked only after the correct code has been accepted and the
        // profile screen started with redirect "home".
        Intent profile = started(activity, ProfileActivity.class);
        assertEquals("home", profile.getStringExtra("redirect"));
        assertEquals("9000000102", Utils.loadMobileNumber(activity));
    }

    @Test
    public void aReplyWithoutTheLoginObjectOrTheBlockArrayCrashesNoScreen() throws Exception {
        device();
        // Only replies to this path reach the app in changed form; here the body carries just a
        // code and message, with neither the login object nor the block array.
        TestSupport.changed("loginRegisterValidate/v2/user", body -> "{\"code\":\"busy\",\"message\":\"Try later\"}", () -> {
            // login falls through to home, as for a missing redirect
            LoginActivity login = login("9000000101");
            started(login, MainActivity.class);
            Intent open = new Intent(login, OtpActivity.class)
                    .putExtra("mobileNumber", "9000000101").putExtra("appKey", TestSupport.DEVICE_ID);
            OtpActivity otp = Robolectric.buildActivity(OtpActivity.class, open).setup().get();
            ((MaterialEditText) otp.findViewById(R.id.login_otp)).setText("1234");
            otp.onVerify(null);
            // answered waits until every counted request has finished. The OTP reply has therefore
            // been handled before the checks that the OTP screen neither finished nor started
            // another.
            answered();
            // home, the next screen, waits for its own reply
            MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            // A hidden progress dialog shows that home's own request has come back.
            waitUntil(() -> !home.getProgressDialog().isShowing());
            assertFalse(otp.isFinishing());
            assertNull(shadowOf(otp).getNextStartedActivity());
            assertFalse(home.isFinishing());
        });
        // The second change removes only block_panchayat from userdata. After the home screen
        // loads, the saved jurisdiction is expected to be the empty string.
        TestSupport.changed("loginRegisterValidate/v2/user", body -> {
            JSONObject reply = new JSONObject(body);
            reply.getJSONObject("userdata").remove("block_panchayat");
            return reply.toString();
        }, () -> assertEquals("", Utils.loadUserJurisdiction(home("9000000001"))));
    }

    @Test
    public void logoutTileClearsTheLoginAndOpensLogin() {
        MainActivity activity = home("9000000002");
        RecyclerView grid = activity.findViewById(R.id.main_grid_list);
        // Scrolling first makes the last tile bind a view holder; without it
        // findViewHolderForAdapterPosition returns null and the click has no view.
        grid.scrollToPosition(15);
        waitUntil(() -> grid.findViewHolderForAdapterPosition(15) != null);
        grid.findViewHolderForAdapterPosition(15).itemView.performClick();

        started(activity, LoginActivity.class);
        // A null saved number shows the login was cleared; the next stopped service must be
        // JRHService.
        assertNull(Utils.loadMobileNumber(activity));
        Intent stopped = shadowOf(activity).getNextStoppedService();
        assertEquals(JRHService.class.getName(), stopped.getComponent().getClassName());
    }
}
