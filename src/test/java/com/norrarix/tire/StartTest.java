/*
 * Follows the app's start. Main without a user passes to Login, whose form appears once the logo
 * animation has ended. A valid address signs in, stores the session and opens the terms screen TC,
 * while a malformed one stays on Login with an alert. Agreeing to the terms opens Main and records
 * the agreement per e-mail; declining deactivates the user, stops the scanner service and closes.
 * A fresh install gets its cars back from the server on sign-in.
 */
package com.norrarix.tire;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.ViewFlipper;

import com.norrarix.tire.activities.Login;
import com.norrarix.tire.activities.Main;
import com.norrarix.tire.activities.TC;
import com.norrarix.tire.data.Incar;
import com.norrarix.tire.data.User;
import com.norrarix.tire.internet.LoginTask;
import com.norrarix.tire.services.BTScanner;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends TestBase {

    /** Starts the app and signs in with the e-mail; returns the screen that opens. */
    private Activity login(String email) {
        // Main finds no user and starts Login; follow brings that screen to the front.
        host.launch(Main.class, null);
        host.follow();
        host.step("login=" + email);
        return host.activity();
    }

    @Test
    public void mainWithoutUserOpensLoginWhoseFormShowsAfterTheLogo() {
        host.launch(Main.class, null);
        Activity login = host.follow();
        assertTrue(login instanceof Login);
        // The host plays the animation's frames while the screen comes up.
        Animation logo = login.findViewById(R.id.logo).getAnimation();
        // hasEnded shows the animation was played through to its end before the checks.
        assertTrue(logo instanceof TranslateAnimation && logo.hasEnded());
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginMenu).getVisibility());
        // Child 1 of the flipper is the form, shown after the logo.
        assertEquals(1, ((ViewFlipper) login.findViewById(R.id.flipper)).getDisplayedChild());
    }

    @Test
    public void newEmailSignsInStoresTheSessionAndOpensTerms() throws Exception {
        // The address goes in with a leading space and capitals, and is stored trimmed and
        // lowercased.
        assertTrue(login(" Anna@Example.com") instanceof TC);
        User user = User.getOneBy("email", "anna@example.com");
        assertTrue(user.active);
        SharedPreferences prefs = host.app.getSharedPreferences("com.norrarix.tire", 0);
        assertEquals(user.token, prefs.getString("token", null));
        assertEquals(user.secretKey, prefs.getString("secretKey", null));
        assertEquals("anna@example.com", prefs.getString("email", null));
        // The agreement key is the e-mail plus TCAGREEMENT; it exists but stays false until the
        // terms are agreed.
        assertTrue(prefs.contains("anna@example.comTCAGREEMENT"));
        assertFalse(prefs.getBoolean("anna@example.comTCAGREEMENT", true));
    }

    @Test
    public void signingInReportsTheLoginTaskSuccessful() {
        host.launch(Main.class, null);
        Activity login = host.follow();
        host.step("login=eli@example.com");
        // loginTask is a private field, so it is read through reflection.
        assertTrue(((LoginTask) ReflectionHelpers.getField(login, "loginTask")).isSuccessful());
    }

    @Test
    public void malformedEmailShowsTheAlertAndSendsNothing() throws Exception {
        host.launch(Main.class, null);
        Activity login = host.follow();
        // The address has no @.
        host.step("login=anna.example.com");
        assertSame(login, host.activity());
        assertTrue(host.screen().contains(host.app.getString(R.string.msg_invalidEmail)));
        // A null loginTask shows that no login request was made.
        assertNull(ReflectionHelpers.getField(login, "loginTask"));
        assertNull(User.getCurrentUser());
    }

    @Test
    public void signingInAgainOnAFreshInstallBringsTheCarsBack() throws Exception {
        signIn("bo@example.com");
        // install=fresh drops this install's local data after the car was synced to the server.
        steps("car=Van", "sync", "install=fresh");
        // The account agreed to the terms before, so Main opens at once.
        host.follow();
        host.step("login=bo@example.com");
        // The first list row can only come from the server, since the local data was dropped.
        assertEquals("Van", ((Incar) host.list(host.activity()).getItemAtPosition(0)).name);
    }

    @Test
    public void termsShowTheTermsFileAndAgreeingOpensMain() {
        Activity tc = login("cy@example.com");
        // The English terms file is loaded from the assets.
        assertEquals("file:///android_asset/tc_en.html",
                shadowOf((WebView) tc.findViewById(R.id.webview)).getLastLoadedUrl());
        host.step("agree");
        assertTrue(host.activity() instanceof Main);
        assertTrue(host.app.getSharedPreferences("com.norrarix.tire", 0).getBoolean("cy@example.comTCAGREEMENT", false));
    }

    @Test
    public void decliningDeactivatesTheUserStopsTheScannerAndCloses() throws Exception {
        Activity tc = login("dee@example.com");
        tc.findViewById(R.id.decline).performClick();
        assertFalse(User.getOneBy("email", "dee@example.com").active);
        // The next stopped service must be BTScanner.
        assertEquals(BTScanner.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
        assertTrue(tc.isFinishing());
    }
}
