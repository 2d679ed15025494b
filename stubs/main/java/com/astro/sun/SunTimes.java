// Stand-in for the astro library's SunTimes (not to be had), over
// org.shredzone.commons.suncalc.SunTimes. suncalc gives the moment the sun's upper edge crosses
// the visual horizon, so each event starts and ends at that moment, at the horizon's angle.
package com.astro.sun;

import com.astro.sun.events.SunEvent;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class SunTimes {

    /**
     * The sunrise and sunset that follow dayStart at the given place, in dayStart's time zone.
     * An event suncalc does not find (sun always up or down) is left out.
     */
    public static Iterable<SunEvent> calculate(Calendar dayStart, double latitude, double longitude) {
        org.shredzone.commons.suncalc.SunTimes times = org.shredzone.commons.suncalc.SunTimes.compute()
                .on(dayStart)
                .at(latitude, longitude)
                .execute();
        double horizon = org.shredzone.commons.suncalc.SunTimes.Twilight.VISUAL.getAngle();
        List<SunEvent> events = new ArrayList<>();
        if (times.getRise() != null) {
            events.add(new SunEvent(SunEvent.Type.SUNRISE, toCalendar(times.getRise()),
                    toCalendar(times.getRise()), horizon, horizon));
        }
        if (times.getSet() != null) {
            events.add(new SunEvent(SunEvent.Type.SUNSET, toCalendar(times.getSet()),
                    toCalendar(times.getSet()), horizon, horizon));
        }
        return events;
    }

    private static Calendar toCalendar(ZonedDateTime time) {
        return GregorianCalendar.from(time);
    }
}
