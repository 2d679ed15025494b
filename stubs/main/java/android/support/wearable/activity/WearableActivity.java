// Stand-in for the Wear support library's WearableActivity (com.google.android.support:wearable,
// not served). Ambient mode needs a watch, so enabling it does nothing here.
package android.support.wearable.activity;

import android.app.Activity;

public class WearableActivity extends Activity {

    public final void setAmbientEnabled() {
    }
}
