/*
 * Tests the floating overlay. With the overlay setting on and the app sent home, a bubble window
 * shows the car read last, and tapping it adds a second window with that car's tire values.
 * Dragging the bubble snaps it to a screen edge. Windows are read back through host.windows(),
 * with the bubble first.
 */
package com.norrarix.tire;

import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.norrarix.tire.data.Incar;
import com.norrarix.tire.start.Car;
import com.norrarix.tire.utils.Application;

import org.junit.Test;

import java.sql.SQLException;

import static org.junit.Assert.assertEquals;

public class OverlayTest extends TestBase {

    /**
     * Finds a view of an overlay window by its id name, resolved through
     * Application.getResourceId.
     */
    private String text(View window, String name) {
        return ((TextView) window.findViewById(Application.getResourceId(name, "id"))).getText().toString();
    }

    @Test
    public void bubbleShowsTheCarReadLastTapOpensItsTiresDragSnapsToTheEdge() throws SQLException {
        // tap=3 in the settings list turns on the overlay option, the fourth row, which
        // SettingsTest checks.
        signInAnd("anna@example.com", "car=Blue", "car=Red", "tap=0", "back", "tap=1", "back",
                "menu=main_gSetting", "tap=3", "back", "wait=5", "home");
        Car.reading(Incar.getOneBy("name", "Red").airpair, "2", 250, 30, 31, 0);
        host.step("wait=2");
        // Blue is read two seconds after Red, so it is the car read last and the one the bubble
        // opens.
        Car.reading(Incar.getOneBy("name", "Blue").airpair, "1", 230, 25, 31, 0);
        host.step("wait=1");
        assertEquals(1, host.windows().size());
        host.step("bubble");
        assertEquals(2, host.windows().size());
        View detail = host.windows().get(1);
        assertEquals("230", text(detail, "pressure_0"));
        assertEquals("25°C", text(detail, "temperature_0"));
        // The second tire has had no reading, so it shows "--".
        assertEquals("--", text(detail, "pressure_1"));
        // A sensor fault hides the temperature; an overheat reading after it shows it again.
        Car.reading(Incar.getOneBy("name", "Blue").airpair, "1", 230, 25, 31, 2);
        host.step("wait=1");
        Car.reading(Incar.getOneBy("name", "Blue").airpair, "1", 240, 80, 31, 0);
        host.step("wait=1");
        assertEquals(View.VISIBLE, detail.findViewById(Application.getResourceId("temperature_0", "id")).getVisibility());
        assertEquals("80°C", text(detail, "temperature_0"));

        // Dropped past the middle, it moves down by 50 and sticks to the right edge.
        host.step("drag=250:50");
        View bubble = host.windows().get(0);
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) bubble.getLayoutParams();
        assertEquals(host.app.getResources().getDisplayMetrics().widthPixels - bubble.getMeasuredWidth(), at.x);
        // 150 is the starting y of 100 plus the 50 dragged; x is the display width less the
        // bubble's measured width.
        assertEquals(150, at.y);
    }
}
