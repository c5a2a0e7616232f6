// Stand-in for the device's part in starting the app under Robolectric (which picks up a "Test" + application
// class by name): as a device does, it creates the content providers the manifest declares (Picasso's,
// Facebook's, the FileProvider) before the application's own onCreate, and grants the manifest's normal
// permissions, as a device does at install.
package com.torbefen;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class TestApp extends App {
    @Override
    public void onCreate() {
        Shadows.shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // FileProvider keeps its roots in a static cache; each test has new app folders (a new process on a device).
        org.robolectric.util.ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
        try {
            ProviderInfo[] providers = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo p : providers == null ? new ProviderInfo[0] : providers) {
                Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(android.content.ContentProvider.class)).create(p);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
