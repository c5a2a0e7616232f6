/*
 * Shows story avatars in a RecyclerView where position 0 is always the current user's own slot and
 * each later position shows one entry of storiesList, shifted by one. Tapping a slot opens
 * StoryViewActivity with the matching list and index. When the user has no own stories, tapping
 * the first slot starts adding one instead, going first through a terms dialog until its agreement
 * is stored in a shared preference.
 */
package com.torbefen.stories

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.torbefen.R
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions

class MainStoryListAdapter(
    var selfStoriesList: ArrayList<AllStoriesResult>?,
    var storiesList: ArrayList<AllStoriesResult>?,
    var context: Activity
) : RecyclerView.Adapter<MainStoryListAdapter.MyViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.story_view_circle_image_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // Position 0 is drawn from the saved account info rather than from either list.
        if (position == 0) {
            holder.iv_add.visibility = View.VISIBLE
            holder.tv_user_name.text = "Your story"
            holder.iv_add.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_add_plus
                )
            )
            // The fallback character is the first letter of the first name, uppercased ("anna"
            // gives "A"), or an empty string when there is no name.
            UtilFunctions.setImageOrCharacter(
                UtilFunctions.getUserPreferenceAccountInfo()?.data?.image,
                holder.iv_user_image,
                UtilFunctions.getUserPreferenceAccountInfo()?.data?.first_name?.firstOrNull()?.uppercaseChar()
                    ?.toString() ?: "", holder.tv_character, true
            )
        } else {
            // With a null storiesList the item count is 1, so only position 0 is ever bound.
            if (storiesList != null) {
                // Set to GONE on every other row because recycled holders may still show the plus
                // icon set for position 0.
                holder.iv_add.visibility = View.GONE
                // Adapter positions 1..n map to list indices 0..n-1.
                val singleUserStory = storiesList?.get(position - 1)
                holder.tv_user_name.text = singleUserStory?.user?.first_name
                UtilFunctions.setImageOrCharacter(
                    singleUserStory?.user?.image,
                    holder.iv_user_image,
                    singleUserStory?.user?.first_name?.firstOrNull()?.uppercaseChar()?.toString() ?: "",
                    holder.tv_character,
                    true
                )
            }
        }

        // The listener captures the position seen at bind time, so the index it sends reflects the
        // data at binding.
        holder.itemView.setOnClickListener {
            if (position == 0) {
                // Only a non-null, empty own list leads to adding a story; a non-empty or null
                // list goes to the viewer branch.
                if (selfStoriesList != null && selfStoriesList?.size == 0) {

                    // A true result makes the tap do nothing.
                    if (UtilFunctions.isFreeServiceProvider(context)) return@setOnClickListener

                    // The default 0 means the terms were never accepted; the dialog's button
                    // stores 1, so later taps go straight to AddStoryActivity.
                    if (SharedPrefsUtils.getIntegerPreference(
                            AppConstants.GuestUserAndTerm.TERMAGREE_STORY,
                            0
                        ) == 0
                    ) {
                        openTermDialog()
                    } else {
                        val intent = Intent(context, AddStoryActivity::class.java)
                        context.startActivity(intent)
                    }

                } else {
                    val intent = Intent(context, StoryViewActivity::class.java)
                    // The whole own list is passed with index 0, since this branch runs only for
                    // position 0.
                    intent.putExtra(AppConstants.PutExtraKeys.allStories, selfStoriesList)
                    intent.putExtra(
                        AppConstants.PutExtraKeys.currentStory, position
                    )
                    context.startActivity(intent)
                }
            } else {
                val intent = Intent(context, StoryViewActivity::class.java)
                // The full list plus the shifted index lets the viewer start at the tapped user,
                // e.g. position 3 opens index 2.
                intent.putExtra(AppConstants.PutExtraKeys.allStories, storiesList)
                intent.putExtra(
                    AppConstants.PutExtraKeys.currentStory,
                    position - 1
                )
                context.startActivity(intent)
            }
        }
    }

    override fun getItemCount(): Int {
        // One fixed own slot plus one row per entry: 3 entries give 4 items, a null list gives 1.
        return 1 + (storiesList?.size ?: 0)
    }

    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var tv_user_name: TextView = view.findViewById(R.id.tv_user_name)
        internal var tv_character: TextView = view.findViewById(R.id.tv_character)
        internal var iv_user_image: ImageView = view.findViewById(R.id.iv_user_image)
        internal var iv_add: ImageView = view.findViewById(R.id.iv_add)
    }

    override fun getItemId(position: Int): Long {
        // Ids are positions, so an item's id changes whenever the list contents shift.
        return position.toLong()
    }

    fun openTermDialog() {
        val dialogBuilder = AlertDialog.Builder(
            ContextThemeWrapper(
                context, R.style.CustomDialog
            )
        )
        dialogBuilder.setView(R.layout.dialog_term_post_story)

        val alertDialog = dialogBuilder.create()
        // Must run before show(), because a window feature can only be requested before its
        // content is installed.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Shown before the lookups below so that the dialog's layout has been inflated and
        // findViewById can find its views.
        alertDialog.show()

        (alertDialog.findViewById<View>(R.id.iv_guide_1) as AppCompatImageView).setImageDrawable(
            ContextCompat.getDrawable(alertDialog.context, R.drawable.ic_story_guid_1)
        )
        (alertDialog.findViewById<View>(R.id.iv_guide_2) as AppCompatImageView).setImageDrawable(
            ContextCompat.getDrawable(alertDialog.context, R.drawable.ic_story_guid_2)
        )
        (alertDialog.findViewById<View>(R.id.iv_guide_3) as AppCompatImageView).setImageDrawable(
            ContextCompat.getDrawable(alertDialog.context, R.drawable.ic_story_guid_3)
        )
        (alertDialog.findViewById<View>(R.id.iv_guide_4) as AppCompatImageView).setImageDrawable(
            ContextCompat.getDrawable(alertDialog.context, R.drawable.ic_story_guid_4)
        )
        (alertDialog.findViewById<View>(R.id.iv_guide_5) as AppCompatImageView).setImageDrawable(
            ContextCompat.getDrawable(alertDialog.context, R.drawable.ic_story_guid_5)
        )

        val sourceString: String = alertDialog.context.resources.getString(R.string.before_you_start_posting)
        // Only the exact text "posting stories:" is wrapped in the colour tag; if the resource
        // lacks it, the string stays unchanged.
        val newSourceString = sourceString.replace(
            "posting stories:",
            "<font color='#fe6007'>posting stories:</font>"
        )

        // From API 24 the mode-taking fromHtml is used; older versions only have the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            (alertDialog.findViewById<View>(R.id.tv_story_sub_title) as AppCompatTextView).text =
                Html.fromHtml(newSourceString,
                    Html.FROM_HTML_MODE_LEGACY
                )
        } else {
            (alertDialog.findViewById<View>(R.id.tv_story_sub_title) as AppCompatTextView).text =
                Html.fromHtml(newSourceString)
        }


        val btnDismiss = alertDialog.findViewById<Button>(R.id.btn_dismiss_dialog)
        // Accepting stores the agreement before opening AddStoryActivity, so the dialog is not
        // shown again on later taps.
        btnDismiss!!.setOnClickListener {
            SharedPrefsUtils.setIntegerPreference(
                AppConstants.GuestUserAndTerm.TERMAGREE_STORY,
                1
            )
            alertDialog.dismiss()
            val intent = Intent(alertDialog.context, AddStoryActivity::class.java)
            alertDialog.context.startActivity(intent)
        }
    }
}
