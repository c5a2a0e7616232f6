/*
 * Binds notification records to list rows and turns taps into a post id or a user id passed to the
 * caller's callback. onBindViewHolder fills the title, body, formatted time and delete icon, and
 * attaches click listeners to the title, the body and the whole row. The delete icon sends that
 * row's id to the update endpoint. If the server reports success, the record is removed from the
 * list and every row is rebound. The constructor's list is mutated in place, so the caller's list
 * shrinks as well.
 */
package com.torbefen.notifications

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.torbefen.R
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.retrofit.ApiHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import retrofit2.HttpException

class NotificationsAdapter(val context: Context, private val items: ArrayList<SingleNotification>,
                           private val onNotificationClicked: (postId: String?,
                                                               likedByUserId: String?) -> Unit
) :
    RecyclerView.Adapter<NotificationsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.notification_item, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.tv_title.text = items.get(position).message_title
        holder.tv_description.text = items.get(position).message_body
        holder.tv_time.text = UtilFunctions.getFormatedDateFromTimestamp(items.get(position).created)
        holder.iv_delete.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_clear))

        holder.iv_delete.setOnClickListener {
            // The position is captured at bind time. After a removal, notifyDataSetChanged rebinds
            // every row, so the listeners get the shifted positions.
            deleteNotifications(position)
        }

        holder.tv_title.setOnClickListener {
            if (items.get(position).message_info != null) {
                onNotificationClicked(items.get(position).message_info!!.post_id, null)
            } else {
                onNotificationClicked(null, null)
            }
        }

        // For the body, liked_by wins over post_id, while the title and the row always pass
        // post_id. Example: with post_id "p" and liked_by "u", tapping the title opens post p, but
        // tapping the body opens user u.
        holder.tv_description.setOnClickListener {
            if (items.get(position).message_info != null) {
                if (items.get(position).message_info!!.liked_by != null) {
                    onNotificationClicked(null, items.get(position).message_info!!.liked_by)
                } else {
                    onNotificationClicked(items.get(position).message_info!!.post_id, null)
                }
            } else {
                onNotificationClicked(null, null)
            }
        }

        holder.itemView.setOnClickListener(View.OnClickListener { v: View? ->
            if (items.get(position).message_info != null) {
                onNotificationClicked(items.get(position).message_info!!.post_id, null)
            } else {
                onNotificationClicked(null, null)
            }
        })

    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val tv_title = view.findViewById<TextView>(R.id.tv_title)
        val tv_description = view.findViewById<TextView>(R.id.tv_description)
        val tv_time = view.findViewById<TextView>(R.id.tv_time)
        val iv_delete = view.findViewById<AppCompatImageView>(R.id.iv_delete)
    }

    /**
     * The record is read before launching, so the coroutine removes that exact object even if
     * positions change meanwhile. GlobalScope means the request is not cancelled along with the
     * activity.
     */
    private fun deleteNotifications(position: Int) {
        val apiService = ApiHandler.getApiService()
        val item = items.get(position)
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // The endpoint takes a list of ids, and only this row's id is sent.
                val ids = arrayListOf<String>()
                ids.add(item._id)
                val notification = UpdateNotifications(ids)

                val response = apiService.updateNotifications(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN), notification).await()

                // If the status is false, the row stays. If an exception occurs, nothing is
                // removed and the error is only logged.
                if (response.status) {
                    // SingleNotification does not override equals, so remove matches this exact
                    // instance by identity.
                    items.remove(item)
                    notifyDataSetChanged()
                }
            } catch (e: HttpException) {
                e.printStackTrace()
                Log.d("droidTest", "e 1 :: " + e.message())
            } catch (e: Throwable) {
                e.printStackTrace()
                Log.d("droidTest", "e 2 :: " + e.message)
            }
        }
    }
}
