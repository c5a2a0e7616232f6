package com.torbefen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import java.io.File;
import java.nio.file.Files;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Steps many tests take: the next screen of a kind, a pick in the app's dropdown, a photo, a server row. */
public final class Flow {
    private Flow() {}

    /** Waits until the activity starts one of this class (other starts, e.g. permission requests, are passed over). */
    public static Intent startedOf(Activity from, Class<?> cls) {
        Intent[] next = new Intent[1];
        TestSupport.idleUntil("start of " + cls.getSimpleName(), () -> {
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) next[0] = i;
            }
            return next[0] != null;
        });
        return next[0];
    }

    /** Picks one item in the app's dropdown dialog (tag "add_dropdown_dialog") and submits it. */
    public static void pick(FragmentActivity activity, String item) {
        DialogFragment[] dialog = new DialogFragment[1];
        TestSupport.idleUntil("dropdown", () -> (dialog[0] = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("add_dropdown_dialog")) != null && dialog[0].getView() != null);
        RecyclerView items = dialog[0].getView().findViewById(R.id.rv_items);
        TestSupport.idleUntil("item " + item, () -> {
            for (int i = 0; i < items.getChildCount(); i++) {
                View v = items.getChildAt(i);
                if (item.equals(((TextView) v.findViewById(R.id.tv_itemname)).getText().toString())) {
                    v.findViewById(R.id.ll_item).performClick();
                    return true;
                }
            }
            items.scrollBy(0, 100);
            return false;
        });
        TestSupport.idleUntil("selection", () -> true);
        dialog[0].getView().findViewById(R.id.btn_submit).performClick();
    }

    /**
     * Taps a photo-adding control with camera and photo permissions granted, answers the chooser with a
     * photo (one of the server's own images, as a file) and runs the crop stand-in, handing each result back.
     */
    public static void pickPhoto(Activity activity, View control) throws java.io.IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        control.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked" + System.nanoTime() + ".png");
        try (okhttp3.Response r = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(TestSupport.server().baseUrl() + "assets/services/2.png").build()).execute()) {
            Files.write(picked.toPath(), r.body().bytes());
        }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent cropRequest = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, cropRequest).setup().get();
        shadowOf(activity).receiveResult(cropRequest, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    /** The first row of a server table whose key holds this value, or null. */
    public static JsonObject row(String table, String key, String value) {
        for (JsonElement e : TestSupport.server().table(table)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && value.equals(o.get(key).getAsString())) return o;
        }
        return null;
    }
}
