/*
 * Shows one car's four tire readings in psi and °F, checking each tire's fields and the first
 * tab's colour and icon as readings arrive, go stale or report a fault. view finds a view by its
 * id name, and tab gives the first tab's text colour in hex with its icon's resource name.
 */
package com.norrarix.tire;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrarix.tire.utils.Application;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LiveTiresTest extends TestBase {

    private View view(String name) {
        return host.activity().findViewById(Application.getResourceId(name, "id"));
    }

    /** The first tab's title colour and icon. */
    private String tab() {
        View tab = host.activity().getActionBar().getTabAt(0).getCustomView();
        return Integer.toHexString(((TextView) tab.findViewById(R.id.tabTitle)).getCurrentTextColor()) + " "
                + host.app.getResources().getResourceEntryName(shadowOf(((ImageView) tab.findViewById(R.id.tabImage)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void fourTiresShowTheirReadingsInTheChosenUnitsStaleAndFaultyAsDrawn() {
        signInAnd("anna@example.com", "car=Blue");
        // The units as the car's settings screen stores the user's choice: psi and °F.
        Application.getPreferencesEditor().putInt("pressureUnit", 2).putInt("tempUnit", 1).commit();
        host.step("tap=0");
        host.step("reading=3:230:25:31");
        // One fresh reading makes the tab ok; after 200 s with no reading it turns gray and RL's
        // cover shows, so reading 3 is the rear-left tire.
        host.step("wait=1");
        assertEquals("ff007bff tab_maintire_ok", tab());
        host.step("wait=200");
        assertEquals("ff999999 tab_maintire_gray", tab());
        assertEquals(View.VISIBLE, view("coverTireRL").getVisibility());

        host.step("reading=1:230:25:31");
        host.step("reading=2:300:25:31");
        host.step("reading=4:230:25:31:2");
        host.step("wait=1");
        // Reading 1 is front right: 230 kPa shows as 33.4 psi and 25 °C as 77 °F, with a full
        // battery icon and no cover.
        assertEquals("33.4", ((TextView) view("pressureTireFR")).getText().toString());
        assertEquals("77", ((TextView) view("tempTireFR")).getText().toString());
        assertEquals(R.drawable.btr_100, shadowOf(((ImageView) view("btrLvlTireFR")).getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, view("coverTireFR").getVisibility());
        // Reading 2, at 300 kPa, is rear right and marked alerted.
        assertEquals("43.6", ((TextView) view("pressureTireRR")).getText().toString());
        assertEquals(View.VISIBLE, view("alertedTireRR").getVisibility());
        // The fifth field, 2, on reading 4 hides front left's pressure, shows its error mark and
        // turns the tab red.
        assertEquals(View.GONE, view("pressureTireFL").getVisibility());
        assertEquals(View.VISIBLE, view("errTireFL").getVisibility());
        assertEquals("ffff0000 tab_maintire_error", tab());
    }
}
