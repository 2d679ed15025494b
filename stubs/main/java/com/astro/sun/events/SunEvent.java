// Stand-in for the astro library's SunEvent (not to be had): one sun event of a day, as
// com.astro.sun.SunTimes computes it with commons-suncalc.
package com.astro.sun.events;

import java.util.Calendar;

public class SunEvent {
    public enum Type {
        SUNRISE,
        SUNSET
    }

    private final Type type;
    private final Calendar startTime;
    private final Calendar endTime;
    private final double startAngle;
    private final double endAngle;

    public SunEvent(Type type, Calendar startTime, Calendar endTime, double startAngle, double endAngle) {
        this.type = type;
        this.startTime = startTime;
        this.endTime = endTime;
        this.startAngle = startAngle;
        this.endAngle = endAngle;
    }

    public Type getType() {
        return type;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public Calendar getEndTime() {
        return endTime;
    }

    /** Sun altitude in degrees when the event starts. */
    public double getStartAngle() {
        return startAngle;
    }

    /** Sun altitude in degrees when the event ends. */
    public double getEndAngle() {
        return endAngle;
    }
}
