// Stand-in for the device that hosts the app: it boots SplashScreenActivity under Robolectric against the
// stand-in backend (stubs/server), follows the screens the app starts, prints the last one (class and the
// texts shown) and writes target/start.png. Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package stubs.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.torbefen.activities.SplashScreenActivity;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import stubs.server.StubServer;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(0);
        System.setProperty("torbefen.server", server.baseUrl());
        Activity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // A device keeps following screens; here the walk stops after five started activities or
        // after eight seconds of wall time with none, so the screen reported is the one reached by
        // then.
        for (int hops = 0; hops < 5; hops++) {
            Intent next = null;
            for (long end = System.currentTimeMillis() + 8000; next == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                next = shadowOf(activity).getNextStartedActivity();
            }
            if (next == null || next.getComponent() == null) break;
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, next).setup().get();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("Screen: " + activity.getClass().getName());
        System.out.println("Texts:" + texts);
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start.png");
        server.stop();
    }

    private static void collect(View v, StringBuilder texts) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }
}
