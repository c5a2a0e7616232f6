/*
 * Bottom sheet callback that ignores every state change and every slide, so attaching it changes
 * nothing.
 */
package com.torbefen.activities

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior

class BonusMembershipCallback: BottomSheetBehavior.BottomSheetCallback() {
    override fun onStateChanged(bottomSheet: View, newState: Int) {
    }
    override fun onSlide(bottomSheet: View, slideOffset: Float) {
    }
}
