/*
 * Acts as a plug-in host against TaskerActivity. Editing returns a result bundle with an ISTURNON
 * flag and a blurb, and firing that bundle by broadcast turns FoboService off or on. edit must run
 * before fire, since fire sends the bundle edit got back.
 */
package com.norrarix.tire;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.norrarix.tire.activities.TaskerActivity;
import com.norrarix.tire.services.FoboService;
import com.norrarix.tire.start.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class TaskerTest extends TestBase {
    /**
     * The common prefix of the plug-in protocol's action and extra names.
     */
    private static final String LOCALE = "com.twofortyfouram.locale.intent.";

    /** The plug-in host edits the setting (On/Off), then fires it with the bundle it got back. */
    private Bundle edit(int choice) {
        Activity activity = host.launch(TaskerActivity.class, new Intent(LOCALE + "action.EDIT_SETTING"));
        activity.findViewById(choice).performClick();
        activity.findViewById(R.id.buttonDone).performClick();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        // The blurb must match the choice: "Turn on" for On, "Turn off" for Off.
        assertEquals(choice == R.id.radioButtonOn ? "Turn on" : "Turn off", result.getStringExtra(LOCALE + "extra.BLURB"));
        return result.getBundleExtra(LOCALE + "extra.BUNDLE");
    }

    private void fire(Bundle bundle) {
        // setPackage limits the broadcast to this app.
        host.app.sendBroadcast(new Intent(LOCALE + "action.FIRE_SETTING").setPackage(host.app.getPackageName())
                .putExtra(LOCALE + "extra.BUNDLE", bundle));
        // Runs the queued main-thread work, then the services the receiver started or stopped.
        Host.idle();
        host.runServices();
    }

    @Test
    public void settingTurnsTheServiceOffAndOn() {
        signIn("anna@example.com");
        // Signing in has started FoboService.
        assertNotNull(FoboService.instance);
        Bundle off = edit(R.id.radioButtonOff);
        assertFalse(off.getBoolean("ISTURNON"));
        fire(off);
        assertNull(FoboService.instance);
        fire(edit(R.id.radioButtonOn));
        assertNotNull(FoboService.instance);
    }
}
