// Adapter onto the Locale plug-in SDK's AbstractPluginActivity: each SDK method hands on to the
// short name that TaskerActivity overrides.
package com.b.b.a.a.c.a;

import android.os.Bundle;

import com.twofortyfouram.locale.sdk.client.ui.activity.AbstractPluginActivity;

public abstract class a_2 extends AbstractPluginActivity {

    /** The settings bundle to hand back to the host. */
    public abstract Bundle a();

    /** Restores the screen from the bundle and blurb saved last time. */
    public abstract void a(Bundle previousBundle, String previousBlurb);

    /** Whether the bundle is one of this plug-in's. */
    public abstract boolean a(Bundle bundle);

    /** The blurb the host shows for the bundle. */
    public abstract String b(Bundle bundle);

    @Override
    public final Bundle getResultBundle() {
        return a();
    }

    @Override
    public final void onPostCreateWithPreviousResult(Bundle previousBundle, String previousBlurb) {
        a(previousBundle, previousBlurb);
    }

    @Override
    public final boolean isBundleValid(Bundle bundle) {
        return a(bundle);
    }

    @Override
    public final String getResultBlurb(Bundle bundle) {
        return b(bundle);
    }
}
