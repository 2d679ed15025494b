// Stand-in for Google Play services' ConnectionResult, which needs the Play services host app.
// The stand-in client never fails to connect, so this is only the type the listeners name.
package com.google.android.gms.common;

public class ConnectionResult {
}
