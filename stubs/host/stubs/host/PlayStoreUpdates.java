// Stand-in for the Play store's in-app update service: the app-update library's own FakeAppUpdateManager, which
// answers that no update is available. Registered for every run in src/test/resources/robolectric.properties.
package stubs.host;

import android.content.Context;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = AppUpdateManagerFactory.class, isInAndroidSdk = false)
public class PlayStoreUpdates {
    @Implementation
    public static AppUpdateManager create(Context context) {
        return new FakeAppUpdateManager(context);
    }
}
