// Stand-in for Google Play services' LocationRequest, which needs the Play services host app.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    long interval;
    float smallestDisplacement;
    /**
     * Starts at 0, so GPS is used; a real LocationRequest starts at balanced power.
     */
    int priority;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
