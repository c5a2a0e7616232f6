// Stand-in for Google's account picker (Play services' sign-in screen, absent here): it answers the app's pending
// sign-in request with the device user's Google account, in the library's own result format, which the app reads
// with GoogleSignIn.getSignedInAccountFromIntent. It decides nothing: the app and its server do.
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import java.util.Arrays;
import java.util.HashSet;
import org.robolectric.shadows.ShadowActivity;

public final class GoogleSignInService {
    private GoogleSignInService() {}

    /** The user picks the account (id, e-mail, names) in answer to the sign-in the activity asked for. */
    public static void pick(Activity activity, String id, String email, String givenName, String familyName) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).getNextStartedActivity(); // this screen, which answers in its place
        if (request == null || request.intent.getComponent() == null
                || !SignInHubActivity.class.getName().equals(request.intent.getComponent().getClassName())) {
            throw new IllegalStateException("no Google sign-in was asked for");
        }
        GoogleSignInAccount account = GoogleSignInAccount.zaa(id, null, email, givenName + " " + familyName, givenName,
                familyName, null, System.currentTimeMillis() / 1000 + 3600, id,
                new HashSet<>(Arrays.asList(new Scope(Scopes.EMAIL), new Scope(Scopes.PROFILE))));
        Intent result = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
    }
}
