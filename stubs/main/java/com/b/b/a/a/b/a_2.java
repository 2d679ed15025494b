// Adapter onto the Locale plug-in SDK's AbstractPluginSettingReceiver: each SDK method hands on to
// the short name that TaskerBroadcast overrides.
package com.b.b.a.a.b;

import android.content.Context;
import android.os.Bundle;

import com.twofortyfouram.locale.sdk.client.receiver.AbstractPluginSettingReceiver;

public abstract class a_2 extends AbstractPluginSettingReceiver {

    /** Whether the setting is fired off the main thread. */
    protected abstract boolean a();

    /** Whether the bundle is one of this plug-in's. */
    protected abstract boolean a(Bundle bundle);

    /** Applies the setting. */
    protected abstract void a(Context context, Bundle bundle);

    @Override
    protected final boolean isAsync() {
        return a();
    }

    @Override
    protected final boolean isBundleValid(Bundle bundle) {
        return a(bundle);
    }

    @Override
    protected final void firePluginSetting(Context context, Bundle bundle) {
        a(context, bundle);
    }
}
