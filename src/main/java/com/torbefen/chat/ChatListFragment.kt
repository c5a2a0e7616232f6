/*
 * Shows the signed-in user's chat partners in a searchable list, ordered by the newest message in
 * each one-to-one chat. On every resume the fragment reads the current user's record once, strips
 * its own id and blank ids from chatUsers, then attaches a live listener to each partner's user
 * node and keeps it in userListeners so pause can detach it. Each partner update starts a one-shot
 * read of that chat's latest message; a partner with no messages has the channel and both
 * chatUsers entries deleted. The adapter's list is refilled only once listData holds as many rows
 * as chatUsers has ids, and currentRunning blocks view changes while paused.
 */
package com.torbefen.chat

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.torbefen.R
import com.torbefen.base.BaseFragment
import com.torbefen.firebasechat.ChatModel
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.firebasechat.UserListAdapter
import com.torbefen.firebasechat.UserModel
import com.torbefen.utils.AppConstants
import java.util.ArrayList
import java.util.Collections

class ChatListFragment : BaseFragment() {
    /**
     * Database root, set in initView; getLastMessage reads message channels under it.
     */
    var myRef: DatabaseReference? = null
    var database: FirebaseDatabase? = null
    var valueEventListener: ValueEventListener? = null
    // The listener kept on each chat user's node, so each can be removed from that node again.
    var userListeners: HashMap<String?, ValueEventListener> = HashMap()
    /**
     * The list object handed to UserListAdapter; after initView it is never reassigned, only
     * cleared and refilled with listData's rows.
     */
    var list: ArrayList<UserModel>? = null
    /**
     * Working list built one partner at a time by getLastMessage; created fresh per fetch, and its
     * size is compared with chatUsers to decide when to show it.
     */
    var listData: ArrayList<UserModel>? = null
    var adapter: UserListAdapter? = null
    /**
     * The users node; the current-user read, each partner listener and removeUserListeners all go
     * through it.
     */
    var myRefUsers: DatabaseReference? = null
    /**
     * False between onPause and onResume; setDataView does nothing while it is false, because
     * database callbacks can still arrive after pause.
     */
    var currentRunning = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_chat, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    /**
     * Called from onViewCreated because every step uses requireView, which throws before the view
     * exists. Any failure setting the empty-state icon is swallowed.
     */
    private fun initView() {
        try {
            requireView().findViewById<AppCompatImageView>(R.id.iv_no_post)
                .setImageDrawable(context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_no_chat) })
        } catch (e: Exception) {
        }
        list = ArrayList()
        database = FirebaseDatabase.getInstance()

        myRef = database?.reference//initialize reference point

        myRefUsers = myRef?.child(FirebaseUtils.firUser)

      // Fixed size plus a cache of 20 item views for the partner rows.
      requireView().findViewById<RecyclerView>(R.id.rv_users).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rv_users).setItemViewCacheSize(20)
        adapter = list?.let { UserListAdapter(it, context) }
        adapter?.notifyDataSetChanged()
        requireView().findViewById<RecyclerView>(R.id.rv_users).adapter = adapter

        // Reaches the SearchView's inner text field by its search_src_text id to recolor text and
        // hint; the cast throws if that view is not an EditText.
        val searchEditText = requireView().findViewById<SearchView>(R.id.sv_userList).findViewById<View>(
            R.id.search_src_text
        ) as EditText
        searchEditText.setTextColor(resources.getColor(R.color.white))
        searchEditText.setHintTextColor(resources.getColor(R.color.white))

        searchEditText.setOnClickListener {
            FirebaseUtils.setAnalytics(context,AppConstants.FirEventName.searchButton,AppConstants.FirEventScreen.chat)
        }
        requireView().findViewById<SearchView>(R.id.sv_userList).setOnQueryTextListener(object :
            SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            // Each text change runs the adapter's Filter on the new text; returning false leaves
            // the SearchView's default handling in place.
            override fun onQueryTextChange(newText: String): Boolean {
                if (adapter != null) {
                    adapter?.filter?.filter(newText)
                }
                return false
            }
        })

    }


    /**
     * The progress dialog is shown only while the shared first-time flag is set, and the flag is
     * cleared at once, so later resumes load silently.
     */
    private fun getUserProfileWithMessage() {
        if (FirebaseUtils.isFirstTimeChat) {
            setProgressDialogShow()
            FirebaseUtils.isFirstTimeChat = false
        }

        // Listeners from the previous fetch must go first; otherwise both old and new listeners
        // would fire for one partner and add duplicate rows.
        removeUserListeners()

        //fetch current user details
        myRefUsers?.child(FirebaseUtils.currentUser?.userId.toString())
            ?.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    if (snapshot.exists()) {
                        // Replaces the shared currentUser with the fresh copy, then cleans it
                        // before the size check, so its own id or blank entries never count as
                        // partners.
                        FirebaseUtils.currentUser = (snapshot.getValue(UserModel::class.java))
                        removeSelfFromChatIfExist()
                        if (FirebaseUtils.currentUser != null && FirebaseUtils.currentUser?.chatUsers != null && (FirebaseUtils.currentUser?.chatUsers?.size
                                ?: 0) > 0
                        ) {
                            setDataView(true)
                            listData = ArrayList()
                            // valueEventListener keeps only the last listener added;
                            // userListeners, keyed by partner id, keeps each of them.
                            FirebaseUtils.currentUser?.chatUsers?.forEach { userId ->
                                valueEventListener =
                                    myRefUsers?.child(userId)
                                        ?.addValueEventListener(object : ValueEventListener {
                                            override fun onDataChange(dataSnapshot: DataSnapshot) {
                                                if (FirebaseUtils.currentUser != null && dataSnapshot.exists()) {
                                                    val otherUserDetails =
                                                        dataSnapshot.getValue(UserModel::class.java)
                                                    // A partner node that turns out to be the current
                                                    // user is dropped from chatUsers rather than listed,
                                                    // which also lowers the count getLastMessage waits
                                                    // for.
                                                    if (otherUserDetails != null && FirebaseUtils.currentUser?.userId == otherUserDetails.userId) {
                                                        if (FirebaseUtils.currentUser?.chatUsers != null && (FirebaseUtils.currentUser?.chatUsers?.size
                                                                ?: 0) > 0
                                                        ) {
                                                            FirebaseUtils.currentUser?.chatUsers?.remove(
                                                                FirebaseUtils.currentUser?.userId
                                                            )
                                                        }
                                                    } else {
                                                        // The listener fires again on every change to the
                                                        // partner's record, so the old row is removed before
                                                        // refetching. Example: 3 of 3 rows loaded, partner
                                                        // edits a field, listData drops to 2, getLastMessage
                                                        // adds it back to 3 and re-sorts.
                                                        if (listData!!.any { it?.userId == otherUserDetails?.userId }) {
                                                            this@ChatListFragment.listData?.removeAll { it?.userId == otherUserDetails?.userId }
                                                        }
                                                        getLastMessage(otherUserDetails)
                                                    }
                                                } else if (FirebaseUtils.currentUser != null) {
                                                    // A user whose record is gone counts as no chat, so
                                                    // the other rows can still match the count.
                                                    FirebaseUtils.currentUser?.chatUsers?.remove(userId)
                                                    if (FirebaseUtils.currentUser?.chatUsers.isNullOrEmpty()) {
                                                        setProgressDialogHide()
                                                        setDataView(false)
                                                    }
                                                }
                                            }

                                            // A failed partner read hides the dialog and shows the
                                            // empty view for the whole list.
                                            override fun onCancelled(databaseError: DatabaseError) {
                                                setProgressDialogHide()
                                                Log.e("other user error", databaseError.message)
                                                setDataView(false)
                                            }
                                        })
                                // Store each listener under its partner id so removeUserListeners
                                // can detach it from the same child node.
                                valueEventListener?.let { userListeners[userId] = it }
                            }

                        } else {
                            // Reached when the user has no chat partners left after cleaning.
                            setProgressDialogHide()
                            setDataView(false)
                        }
                    } else {
                        setProgressDialogHide()
                        setDataView(false)
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    setProgressDialogHide()
                    setDataView(false)
                    Log.e("Firebase user detail er", databaseError.message)
                }
            })
    }

    /**
     * Reads the chat channel keyed by setOneToOneChatId of both ids, ordered by key and limited to
     * the last one, so the loop sees at most the newest message.
     */
    fun getLastMessage(otherUserDetails: UserModel?) {
        myRef?.child(FirebaseUtils.firUserMessages)
            ?.child(
                FirebaseUtils.setOneToOneChatId(
                    FirebaseUtils.currentUser?.userId,
                    otherUserDetails?.userId
                )
            )
            ?.child(FirebaseUtils.firMessages)
            ?.orderByKey()
            ?.limitToLast(1)
            ?.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    if (snapshot.exists()) {
                        for (dataSnapshot: DataSnapshot in snapshot.children) {
                            val lastChannelMessage =
                                dataSnapshot.getValue(ChatModel::class.java)
                            otherUserDetails?.lastMessage = lastChannelMessage
                        }
                        // The sort below dereferences lastMessage with !!, so every row added gets
                        // at least an empty ChatModel.
                        if (otherUserDetails?.lastMessage == null) {
                            otherUserDetails?.lastMessage = ChatModel()
                        }
                        otherUserDetails?.let { listData?.add(it) }
                    } else {
                        // A channel with no messages is deleted and the partner removed from
                        // chatUsers, so the count at the next check shrinks instead of waiting for
                        // that row.
                        removeUnusedChannels(otherUserDetails)
                    }
                    // Waits until every partner is accounted for. Example: chatUsers holds 3, two
                    // rows arrive, the third channel is empty; removeUnusedChannels shrinks
                    // chatUsers to 2, so 2 == 2 and the list is shown.
                    if (listData?.size == FirebaseUtils.currentUser?.chatUsers?.size) {
                        setProgressDialogHide()
                        if (listData != null) {
                            // newest last message first
                            listData?.sortWith { o1: UserModel?, o2: UserModel? ->
                                o2!!.lastMessage!!.sentTime.compareTo(o1!!.lastMessage!!.sentTime)
                            }
                        }
                        // The view may already be gone when this callback arrives, so it is
                        // checked before touching the RecyclerView.
                        if (view?.findViewById<RecyclerView>(
                               R.id.rv_users
                            ) != null
                        ) {
                            // Replaces the adapter's rows wholesale; the item animator is turned
                            // off for this swap.
                            list?.clear()
                            requireView().findViewById<RecyclerView>(R.id.rv_users).itemAnimator =
                                null
                            list?.addAll(listData!!)
                            // Clears recycled row views and redraws on the UI thread.
                            ThreadUtils.runOnUiThread {
                               requireView().findViewById<RecyclerView>(R.id.rv_users).recycledViewPool.clear()
                                  adapter?.notifyDataSetChanged()
                            }
                        }
                    }
                }

                // On failure the row gets an empty message but is not added to listData.
                override fun onCancelled(databaseError: DatabaseError) {
                    Log.e("last message error", databaseError.message)
                    otherUserDetails?.lastMessage = ChatModel()
                }
            })
    }

    /**
     * Shows list and search bar when isData is true, otherwise the empty-chat view; skipped while
     * paused, since requireView throws once the view is destroyed.
     */
    fun setDataView(isData: Boolean) {
        if (currentRunning) {
            if (isData) {
               requireView().findViewById<RecyclerView>(R.id.rv_users).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.ll_search).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.empty_view_chat).visibility =
                    View.GONE
            } else {
               requireView().findViewById<RecyclerView>(R.id.rv_users).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.ll_search).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.empty_view_chat).visibility =
                    View.VISIBLE
            }
        }
    }

    /**
     * Runs only when chatUsers holds the user's own id or an empty string; nulls are stripped then
     * too, but a null alone does not trigger it. Example: [me, "", a] becomes [a] and is written
     * to the user's chatUsers node.
     */
    fun removeSelfFromChatIfExist() {
        if (FirebaseUtils.currentUser != null
            && FirebaseUtils.currentUser?.chatUsers != null
            && (FirebaseUtils.currentUser?.chatUsers?.contains(FirebaseUtils.currentUser?.userId) == true
                    || FirebaseUtils.currentUser?.chatUsers?.contains("") == true)
        ) {
            val chatUsers = FirebaseUtils.currentUser?.chatUsers
            chatUsers?.remove(FirebaseUtils.currentUser?.userId)
            chatUsers?.removeAll(Collections.singleton(null))
            chatUsers?.removeAll(Collections.singleton(""))
            FirebaseUtils.currentUser?.chatUsers = chatUsers
            //Firebase
            val firebaseDatabase = FirebaseDatabase.getInstance()
            val databaseReference = firebaseDatabase.reference
            databaseReference.child(FirebaseUtils.firUser)
                .child(FirebaseUtils.currentUser?.userId!!)
                .child(FirebaseUtils.Fir_chatUsers)
                .setValue(FirebaseUtils.currentUser?.chatUsers)
        }
    }

    /**
     * Deletes the whole message channel, drops the current user from the partner's chatUsers and
     * the partner from the current user's, writing both lists back.
     */
    fun removeUnusedChannels(otherUserDetails: UserModel?) {
        if (otherUserDetails != null && FirebaseUtils.currentUser != null) {
            //Firebase
            val firebaseDatabase = FirebaseDatabase.getInstance()
            val databaseReference = firebaseDatabase.reference

            databaseReference.child(FirebaseUtils.firUserMessages)
                .child(
                    FirebaseUtils.setOneToOneChatId(
                        FirebaseUtils.currentUser?.userId,
                        otherUserDetails.userId
                    )
                )
                .removeValue()


            val list = otherUserDetails.chatUsers
            if (list != null && !list.isEmpty()) {
                list.remove(FirebaseUtils.currentUser?.userId)


                //Firebase
                databaseReference.child(FirebaseUtils.firUser).child(otherUserDetails.userId)
                    .child(FirebaseUtils.Fir_chatUsers).setValue(list)

            }
            // The in-memory currentUser list shrinks too, which the size check in getLastMessage
            // relies on.
            val list2 = FirebaseUtils.currentUser?.chatUsers
            if (list2 != null && !list2.isEmpty()) {
                list2.remove(otherUserDetails.userId)


                FirebaseUtils.currentUser?.chatUsers = list2
                //Firebase
                databaseReference.child(FirebaseUtils.firUser)
                    .child(FirebaseUtils.currentUser?.userId!!)
                    .child(FirebaseUtils.Fir_chatUsers)
                    .setValue(FirebaseUtils.currentUser?.chatUsers)

            }
        }
    }

    /**
     * currentRunning is set before the fetch so its callbacks may update the view; the list is
     * reloaded on every resume.
     */
    override fun onResume() {
        super.onResume()
        currentRunning = true
        getUserProfileWithMessage()

    }

    /**
     * Flag cleared first so late callbacks leave the view alone.
     */
    override fun onPause() {
        super.onPause()
        currentRunning = false
        // onResume adds them again with the next fetch.
        removeUserListeners()
    }

    /**
     * Detaches each stored listener from its partner node under myRefUsers, then empties the map
     * so the next fetch starts clean.
     */
    private fun removeUserListeners() {
        userListeners.forEach { (userId, listener) -> myRefUsers?.child(userId)?.removeEventListener(listener) }
        userListeners.clear()
    }
}
