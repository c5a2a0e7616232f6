/*
 * Test helper for the app's dropdown dialogs. pick polls the activity's fragments for a shown
 * DialogFragment whose rv_items list has rows. It clicks each requested row by its trimmed
 * tv_itemname text and presses btn_submit. It then waits until no DialogFragment is still added,
 * so callers can act on the form as soon as it returns.
 */
package com.torbefen.settings;

import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.torbefen.R;
import com.torbefen.TestSupport;

/** Picks rows in the app's dropdown dialogs (a list of rows with a name, and a submit button). */
public final class Dropdowns {
    private Dropdowns() {}

    /** Waits for the open dropdown to list the rows, taps each named row, then submits. */
    public static void pick(FragmentActivity activity, String... labels) {
        // One-slot holder so the polling lambda can hand back the dialog it found; when several
        // qualify, the last in fragment order is kept.
        View[] dialog = new View[1];
        TestSupport.idleUntil("dropdown rows", () -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogFragment && f.getView() != null && rows(f.getView()).getAdapter() != null
                        && rows(f.getView()).getAdapter().getItemCount() > 0) dialog[0] = f.getView();
            }
            return dialog[0] != null;
        });
        for (String label : labels) row(rows(dialog[0]), label).findViewById(R.id.ll_item).performClick();
        dialog[0].findViewById(R.id.btn_submit).performClick();
        TestSupport.idleUntil("dropdown closes", () -> activity.getSupportFragmentManager().getFragments().stream()
                .noneMatch(f -> f instanceof DialogFragment && f.isAdded()));
    }

    private static RecyclerView rows(View dialog) {
        return dialog.findViewById(R.id.rv_items);
    }

    private static View row(RecyclerView list, String label) {
        // Gives the list a 1000 by 100000 pixel frame so the rows within that height are laid out
        // as child views before they are scanned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 100000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_itemname);
            if (label.equals(name.getText().toString().trim())) return list.getChildAt(i);
        }
        // Matching is exact after trimming: a row reading 'England ' matches 'England', but
        // 'england' does not.
        throw new AssertionError("no row " + label);
    }
}
