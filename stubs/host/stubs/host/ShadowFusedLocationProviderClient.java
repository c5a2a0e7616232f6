// Stand-in for Play services' fused location, which has no Play services to talk to under Robolectric: the last
// location is the device's last GPS fix (LocationManager's, which the host sets). Registered for every run in
// src/test/resources/robolectric.properties.
package stubs.host;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = FusedLocationProviderClient.class, isInAndroidSdk = false)
public class ShadowFusedLocationProviderClient {
    @RealObject private FusedLocationProviderClient real;

    @Implementation
    public Task<Location> getLastLocation() {
        LocationManager lm = (LocationManager) real.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        return Tasks.forResult(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }
}
