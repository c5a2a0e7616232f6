/*
 * Shows bookmarked users in a RecyclerView, filters them by full name, opens a card screen when a
 * row is tapped, and removes a bookmark through an API call. `bookmarkedList` is what gets drawn;
 * `filterData` starts as the same list object and is the source the filter searches. Publishing a
 * non-empty query points `bookmarkedList` at a new filtered list. The delete icon runs
 * `toggleBookMark`. On a 200 response it clears the user's flag in one shared cached list, removes
 * the user from both adapter lists, and asks the fragment for its empty view once both lists are
 * empty.
 */
package com.torbefen.bookmark

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.torbefen.R
import com.torbefen.card.CardActivity
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.home.BookmarkUserRequest
import com.torbefen.home.student.UserDetails
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.retrofit.ApiHandler

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import retrofit2.HttpException

/**
 * When `isFollower` is true, rows still open the card screen, but the delete icon is hidden.
 */
class BookmarkUserListAdapter(
    var bookmarkedList: ArrayList<UserDetails>?,
    var context: Context,
    var fragment: BookmarkFragment,
    private val isFollower: Boolean
) :
    RecyclerView.Adapter<BookmarkUserListAdapter.MyViewHolder>(), Filterable {
    /**
     * Created lazily by `getFilter` and reused on every later call.
     */
    var valueFilter: ValueFilter? = null
    /**
     * Holds the unfiltered list for searching. Because it starts as the same reference as
     * `bookmarkedList`, a removal from one is visible in the other until a filter result replaces
     * `bookmarkedList`.
     */
    var filterData: ArrayList<UserDetails>? = bookmarkedList


    /**
     * Looks up each child view once per inflated row, so binding does no repeated `findViewById`
     * calls.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var rl_main: RelativeLayout
        internal var tv_title: TextView
        internal var tv_sub_title: TextView
        internal var tv_character: TextView
        internal var iv_user_image: ImageView
        internal var iv_delete: ImageView
        internal var viewStatus: View

        init {
            this.rl_main = itemView.findViewById(R.id.rl_main)
            this.tv_title = itemView.findViewById(R.id.tv_title)
            this.tv_sub_title = itemView.findViewById(R.id.tv_sub_title)
            this.tv_character = itemView.findViewById(R.id.tv_character)
            this.iv_user_image = itemView.findViewById(R.id.iv_user_image)
            this.iv_delete = itemView.findViewById(R.id.iv_delete)
            this.viewStatus = itemView.findViewById(R.id.view_status)

        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BookmarkUserListAdapter.MyViewHolder {
        // `attachToRoot` is false because the RecyclerView attaches the row itself.
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.bookmark_uset_list_adapter, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        // With a null list nothing is bound, which matches `getItemCount` returning 0.
        if (bookmarkedList != null) {
            val tempData = bookmarkedList!![position]
            holder.tv_title.text = tempData.first_name + " " + tempData.last_name
            holder.tv_sub_title.text = tempData.about
            holder.iv_delete.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_clear
                )
            )
            // The fallback character is the upper-cased first letter of the first name, for
            // example "anna" gives "A". An empty first name gives "".
            UtilFunctions.setImageOrCharacter(
                tempData.image,
                holder.iv_user_image,
                tempData.first_name.uppercase(Locale.getDefault()).firstOrNull()?.toString() ?: "",
                holder.tv_character,
                true
            )
            // Tapping a row publishes the current list to `CardActivity` through a static field
            // and passes this row's position. That position indexes the filtered list if a filter
            // is active.
            holder.itemView.setOnClickListener {
                CardActivity.usersList = bookmarkedList
                val intent = Intent(context, CardActivity::class.java);
                intent.putExtra(AppConstants.PutExtraKeys.positionKey, position);
                intent.putExtra(AppConstants.PutExtraKeys.typeKey, AppConstants.BOOKMARK);
                intent.putExtra(
                    AppConstants.PutExtraKeys.pageTitleKey,
                    AppConstants.BOOKMARK
                );
                context.startActivity(intent)
            }
            // `INVISIBLE` keeps the icon's layout space, so follower rows keep the same layout as
            // the other rows.
            if (isFollower) {
                holder.iv_delete.visibility = View.INVISIBLE;
            } else {
                holder.iv_delete.visibility = View.VISIBLE;
            }
            // Passing true makes `toggleBookMark` take the delete branch.
            holder.iv_delete.setOnClickListener {
                toggleBookMark(tempData.user_id, tempData.role_type, true)
            }
        }
    }

    override fun getItemCount(): Int {
         return bookmarkedList?.size ?: 0
    }

    override fun getFilter(): Filter {
        if (valueFilter == null) {
            valueFilter = ValueFilter()
        }
        return valueFilter!!
    }

    inner class ValueFilter : Filter() {

        /**
         * A row matches when the lower-cased "first last" text contains the lower-cased query. For
         * example, "Anna Lee" matches "a l" because "anna lee" contains it. A null or empty query
         * returns `filterData` itself, not a copy.
         */
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val results = FilterResults()
            if (constraint != null && constraint.isNotEmpty()) {
                val tempData = ArrayList<UserDetails>()
                for (i in filterData!!.indices) {
                    if ((filterData!![i].first_name.lowercase(Locale.getDefault()) + " " + filterData!![i].last_name.lowercase(Locale.getDefault())).contains(
                            constraint.toString().lowercase(Locale.getDefault())
                        )
                    ) {
                        tempData.add(filterData!![i])
                    }
                }
                results.count = tempData.size
                results.values = tempData
            } else {
                results.count = filterData?.size ?: 0
                results.values = filterData
            }
            return results
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // A non-empty query leaves `bookmarkedList` pointing to a new list, separate from
            // `filterData`. That is why `toggleBookMark` removes the user from each list
            // separately.
            bookmarkedList = results.values as ArrayList<UserDetails>?
            notifyDataSetChanged()

        }
    }

    /**
     * Only the delete branch is reached from this adapter. Every outcome, success, failure code or
     * exception, hides the progress dialog that is shown first.
     */
    private fun toggleBookMark(userId: String, roleType: String, isBookMarked: Boolean) {
        fragment.setProgressDialogShow()
        val apiService = ApiHandler.getApiService()
        // If `bookmarkedList` is null, the request is sent with empty ids.
        val requestBody = if (bookmarkedList != null) {
            BookmarkUserRequest(user_id = userId, role = roleType)
        } else {
            BookmarkUserRequest(user_id = "", role = "")
        }
        // Runs on the main dispatcher, so the toasts, `notifyDataSetChanged` and fragment calls
        // happen on the UI thread after the await.
        GlobalScope.launch(Dispatchers.Main) {
            val deferred = if (!isBookMarked) {
                apiService.bookMarkUserAsync(
                    SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
                    requestBody
                )
            } else {
                apiService.deleteBookmarkUserAsync(
                    SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
                    requestBody
                )
            }
            try {
                val response = deferred.await()
                fragment.setProgressDialogHide()
                response.code
                // Only code 200 updates the lists; any other code just shows the server message.
                if (response.code == 200) {
                    if (bookmarkedList != null) {
                        // Clear the bookmark flag in the first cached list that holds this user
                        if (FirebaseUtils.studentListResponseGlobal != null && FirebaseUtils.studentListResponseGlobal!!.any { it.user_id == userId }) {
                            val index =
                                FirebaseUtils.studentListResponseGlobal!!.indexOfFirst { it.user_id == userId }
                            FirebaseUtils.studentListResponseGlobal!![index].bookmarked = false
                        } else if (FirebaseUtils.listFellowAspirantsGlobal != null && FirebaseUtils.listFellowAspirantsGlobal!!.any { it.user_id == userId }) {
                            val index =
                                FirebaseUtils.listFellowAspirantsGlobal!!.indexOfFirst { it.user_id == userId }
                            FirebaseUtils.listFellowAspirantsGlobal!![index].bookmarked = false
                        } else if (FirebaseUtils.seniourBuddyListResponseGlobal != null && FirebaseUtils.seniourBuddyListResponseGlobal!!.any { it.user_id == userId }) {
                            val index =
                                FirebaseUtils.seniourBuddyListResponseGlobal!!.indexOfFirst { it.user_id == userId }
                            FirebaseUtils.seniourBuddyListResponseGlobal!![index].bookmarked = false
                        } else if (FirebaseUtils.mentorListGlobal != null && FirebaseUtils.mentorListGlobal!!.any { it.user_id == userId }) {
                            val index =
                                FirebaseUtils.mentorListGlobal!!.indexOfFirst { it.user_id == userId }
                            FirebaseUtils.mentorListGlobal!![index].bookmarked = false
                        }
                        // The index is computed before the presence check, so an index of -1 is
                        // never passed to `removeAt`.
                        val index =bookmarkedList!!.indexOfFirst { it.user_id == userId }
                            if (bookmarkedList!!.any { it.user_id == userId }) {
                                bookmarkedList!!.removeAt(index)
                            }
                        // When `filterData` is still the same object as `bookmarkedList`, the user
                        // is already gone, so `any` is false and nothing is removed twice.
                        if (filterData != null) {
                            val filterIndex =filterData!!.indexOfFirst { it.user_id == userId }
                            if (filterData!!.any { it.user_id == userId }) {
                                filterData!!.removeAt(filterIndex)
                            }
                        }

                            // The empty view is requested only when both lists are empty. For
                            // example, a search showing 0 matches while `filterData` still holds 3
                            // users does not trigger it.
                            if (bookmarkedList!!.size == 0) {
                                if (filterData?.size ?: 0 == 0) {
                                    fragment.setDataView(false)
                                }
                            }
                    }
                    // Called even when `bookmarkedList` is null, so a 200 response always
                    // refreshes the rows.
                    notifyDataSetChanged()

                    Toast.makeText(context, response.message, Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(context, response.message, Toast.LENGTH_LONG).show()
                }
            } catch (e: HttpException) {
                // HTTP errors and any other throwable are only logged, with no toast. The dialog
                // is hidden in both cases.
                Log.d("droidTest", "e 1 :: " + e.message())
                fragment.setProgressDialogHide()
            } catch (e: Throwable) {
                Log.d("droidTest", "e 2 :: " + e.message)
                fragment.setProgressDialogHide()
            }
        }

    }
}
