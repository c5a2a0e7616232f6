// Stand-in for Facebook's login dialog and Graph API (a web dialog and a server that can't be had here): it
// answers the app's pending login with the device user's Facebook account, in the SDK's own result format (an
// access token to the app's registered callback), and answers a Graph "me" request made with that token from the
// same account. It decides nothing: the app and its server do. GraphMe is registered for every run in
// src/test/resources/robolectric.properties; other Graph requests go to the real client.
package stubs.host;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

public final class FacebookLoginService {
    /** The accounts that logged in, by their access token. */
    private static final Map<String, JSONObject> ACCOUNTS = new HashMap<>();

    private FacebookLoginService() {}

    /** The user logs in with the account (id, e-mail, names) in answer to the login the activity asked for. */
    public static void logIn(Activity activity, String id, String email, String firstName, String lastName) throws Exception {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).getNextStartedActivity(); // this screen, which answers in its place
        if (asked == null || asked.intent.getComponent() == null
                || !FacebookActivity.class.getName().equals(asked.intent.getComponent().getClassName())) {
            throw new IllegalStateException("no Facebook login was asked for");
        }
        Parcelable request = asked.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        Class<?> requestClass = request.getClass();
        Method permissions = requestClass.getDeclaredMethod("getPermissions");
        permissions.setAccessible(true);
        AccessToken token = new AccessToken("fb-token-" + id, FacebookSdk.getApplicationId(), id,
                (Collection<String>) permissions.invoke(request), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                null, null, null);
        ACCOUNTS.put(token.getToken(), new JSONObject().put("id", id).put("email", email).put("first_name", firstName)
                .put("last_name", lastName).put("name", firstName + " " + lastName));
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", requestClass, AccessToken.class);
        tokenResult.setAccessible(true);
        Intent result = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token));
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, result);
    }

    /** Graph's "me" for a token of a logged-in account: the asked fields that the account has. */
    @Implements(value = GraphRequest.class, isInAndroidSdk = false)
    public static class GraphMe {
        @RealObject GraphRequest request;

        @Implementation
        protected GraphRequestAsyncTask executeAsync() throws JSONException {
            JSONObject account = request.getAccessToken() == null ? null : ACCOUNTS.get(request.getAccessToken().getToken());
            if (account == null || !"me".equals(request.getGraphPath())) {
                return reflector(Real.class, request).executeAsync();
            }
            JSONObject me = new JSONObject();
            for (String field : request.getParameters().getString("fields", "id").split(",")) {
                if (account.has(field.trim())) me.put(field.trim(), account.get(field.trim()));
            }
            new Handler(Looper.getMainLooper()).post(() ->
                    request.getCallback().onCompleted(new GraphResponse(request, null, me.toString(), me)));
            return null;
        }
    }

    @ForType(GraphRequest.class)
    interface Real {
        @Direct
        GraphRequestAsyncTask executeAsync();
    }
}
