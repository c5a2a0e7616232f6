package com.torbefen.onboarding;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.torbefen.R;
import com.torbefen.TestSupport;
import org.robolectric.shadows.ShadowDialog;

/** The user's taps on the app's own screens and pickers (dialog_dropdown lists). */
public final class Pickers {
    private Pickers() {}

    public static <T extends Fragment> T shown(FragmentActivity a, Class<T> type) {
        Object[] found = new Object[1];
        TestSupport.idleUntil(type.getSimpleName(), () -> {
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.isResumed() && f.getView() != null) found[0] = f;
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    public static void click(Fragment f, int id) {
        click(f.requireView().findViewById(id));
    }

    /** Taps a view once the screen has settled. */
    public static void click(View v) {
        settle();
        v.performClick();
        TestSupport.idleUntil("click", () -> true);
    }

    /** Ticks the rows with these labels in the open picker and submits it. */
    public static void pick(FragmentActivity a, String... labels) {
        DialogFragment d = shown(a, DialogFragment.class);
        RecyclerView rv = d.requireView().findViewById(R.id.rv_items);
        for (String label : labels) tapRow(rv, R.id.ll_item, label);
        d.requireView().findViewById(R.id.btn_submit).performClick();
        TestSupport.idleUntil("picker closed", () -> !d.isAdded());
    }

    /** Taps the view (or row label) in the list row showing this label, scrolling down to it. */
    public static void tapRow(RecyclerView rv, int target, String label) {
        TestSupport.idleUntil("row " + label, () -> {
            for (int i = 0; i < rv.getChildCount(); i++) {
                View row = rv.getChildAt(i);
                TextView name = row.findViewById(R.id.tv_itemname) != null ? row.findViewById(R.id.tv_itemname) : row.findViewById(R.id.tv_servicename);
                if (label.equals(name.getText().toString())) {
                    row.findViewById(target).performClick();
                    return true;
                }
            }
            if (rv.getChildCount() > 0) rv.scrollBy(0, rv.getHeight() / 2);
            return false;
        });
    }

    /** Waits until no progress dialog is up, as a user waits for the spinner to go. */
    public static void settle() {
        TestSupport.idleUntil("progress dialogs gone", () -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d.isShowing() && d.findViewById(R.id.tv_itemname) == null && hasProgressBar(d.getWindow().getDecorView())));
    }

    public static boolean hasProgressBar(View v) {
        if (v instanceof ProgressBar) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (hasProgressBar(((ViewGroup) v).getChildAt(i))) return true;
        }
        return false;
    }
}
