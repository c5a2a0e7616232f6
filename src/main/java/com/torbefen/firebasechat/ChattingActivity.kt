/*
 * Runs a one-to-one chat. onCreate resolves both user ids, builds the messages reference and wires
 * the buttons. onStart attaches one listener to the peer's user node and one to the messages, and
 * onStop removes both, so updates and read marking happen only while the screen is visible.
 * ChattingAdapter shares chatList and peerUser with this activity, so changes reach the rows
 * through notifyDataSetChanged. Selection flows from the adapter to setCopyView, and copySelected
 * resets it.
 */
package com.torbefen.firebasechat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.torbefen.R
import com.torbefen.activities.HomeActivity
import com.torbefen.base.BaseActivity
import com.torbefen.utils.UtilFunctions

/**
 * One-to-one chat with the user whose id comes in Fir_senderID. Messages live under
 * UserMessages/<chat id>/Messages. Sending adds each user to the other's chatUsers, so the chat
 * shows in both chat lists. Messages to the current user are marked read while the screen shows.
 */
class ChattingActivity : BaseActivity() {
    /**
     * An empty peer id makes onCreate finish at once.
     */
    private var peerId = ""
    private var fromNotification = false
    private val chatList = ArrayList<ChatModel>()
    /**
     * Replaced by the list the adapter passes to setCopyView, so copySelected works on the
     * adapter's selection.
     */
    private var selectedList = ArrayList<ChatModel>()
    /**
     * The adapter keeps this object, so the peer's details are copied into it.
     */
    private val peerUser = UserModel()
    private var adapter: ChattingAdapter? = null
    private val database = FirebaseDatabase.getInstance().reference
    /**
     * Stays null only when onCreate finished early; the ?. calls on it then do nothing.
     */
    private var messagesRef: DatabaseReference? = null
    private var messagesListener: ValueEventListener? = null
    private var peerListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chatting)
        peerId = intent.getStringExtra(FirebaseUtils.Fir_senderID) ?: ""
        fromNotification = intent.getBooleanExtra(FirebaseUtils.Fir_fromNotification, false)

        // Opened from a notification, the current user may not be set up yet.
        if (FirebaseUtils.currentUser == null) {
            // If no stored account info is found either, myId stays null and the check below
            // closes the screen.
            getUserPreferenceAccountInfo()?.let { updateFirebaseUserDetails(it) }
        }
        val myId = FirebaseUtils.currentUser?.userId
        if (myId.isNullOrEmpty() || peerId.isEmpty()) {
            // Calling finish in onCreate skips onStart; onStart also returns on its own when there
            // is no current user.
            finish()
            return
        }
        // The adapter holds this object from the start, so the id is set before the details
        // arrive.
        peerUser.userId = peerId
        messagesRef = database.child(FirebaseUtils.firUserMessages)
            .child(FirebaseUtils.setOneToOneChatId(myId, peerId))
            .child(FirebaseUtils.firMessages)

        adapter = ChattingAdapter(chatList, peerUser, this)
        findViewById<RecyclerView>(R.id.rv_chat).adapter = adapter
        findViewById<AppCompatImageView>(R.id.iv_back).setOnClickListener { onBackPressed() }
        findViewById<AppCompatImageView>(R.id.iv_send).setOnClickListener { sendMessage(myId) }
        findViewById<TextView>(R.id.tv_copy).setOnClickListener { copySelected() }
    }

    override fun onStart() {
        super.onStart()
        val myId = FirebaseUtils.currentUser?.userId ?: return
        // Listens to the whole peer node, so any change of name, image or status redraws the
        // header and the rows.
        peerListener = database.child(FirebaseUtils.firUser).child(peerId)
            .addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // A missing peer node leaves the current details in place.
                    val user = snapshot.getValue(UserModel::class.java) ?: return
                    peerUser.firstName = user.firstName
                    peerUser.lastName = user.lastName
                    peerUser.profileImg = user.profileImg
                    peerUser.status = user.status
                    showPeer()
                }

                override fun onCancelled(error: DatabaseError) {
                }
            })
        // Each change delivers the whole Messages node, so the loop walks every message each time;
        // matching by msgId keeps it from adding duplicates.
        messagesListener = messagesRef?.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                for (child in snapshot.children) {
                    val chat = child.getValue(ChatModel::class.java) ?: continue
                    // A message already shown is updated in place, so its selection stays.
                    val shown = chatList.firstOrNull { it.msgId == chat.msgId }
                    // Only isRead is copied into a message already shown. For example, it turns
                    // from 0 to 1 when the peer opens the chat.
                    if (shown != null) shown.isRead = chat.isRead else chatList.add(chat)
                    // Writing 1 fires this listener again, but the message then has isRead 1, so
                    // it is not written a second time.
                    if (chat.receiverId == myId && chat.isRead == 0) {
                        messagesRef?.child(child.key!!)?.child(FirebaseUtils.Fir_isRead)?.setValue(1)
                    }
                }
                adapter?.notifyDataSetChanged()
                // Push keys sort by creation time, so the newest message is last, and the list
                // scrolls there.
                if (chatList.isNotEmpty()) findViewById<RecyclerView>(R.id.rv_chat).scrollToPosition(chatList.size - 1)
            }

            override fun onCancelled(error: DatabaseError) {
            }
        })
    }

    override fun onStop() {
        super.onStop()
        // The same path is rebuilt, because removing a listener needs the reference it was
        // attached to.
        peerListener?.let { database.child(FirebaseUtils.firUser).child(peerId).removeEventListener(it) }
        messagesListener?.let { messagesRef?.removeEventListener(it) }
    }

    private fun showPeer() {
        findViewById<TextView>(R.id.tv_user_name).text =
            ((peerUser.firstName ?: "") + " " + (peerUser.lastName ?: "")).trim()
        UtilFunctions.setImageOrCharacter(
            peerUser.profileImg, findViewById<ImageView>(R.id.iv_user_image),
            peerUser.firstName?.take(1)?.uppercase() ?: "", findViewById<TextView>(R.id.tv_character), true
        )
        findViewById<View>(R.id.view_status).setBackgroundResource(
            if (peerUser.status == 0) R.drawable.offline_status_bg else R.drawable.online_status_bg
        )
        // Rows may show the peer's name or image, so they are redrawn too.
        adapter?.notifyDataSetChanged()
    }

    /**
     * Blank text is not sent.
     */
    private fun sendMessage(myId: String) {
        val editText = findViewById<EditText>(R.id.et_message)
        val text = editText.text.toString().trim()
        if (text.isEmpty()) return
        // push() creates a new unique key on the client. That key becomes msgId, so the listener
        // can match the message when it comes back.
        val ref = messagesRef?.push() ?: return
        val chat = ChatModel()
        chat.msgId = ref.key
        chat.senderId = myId
        chat.receiverId = peerId
        chat.msgText = text
        // isRead keeps its default of 0 until the receiver's screen marks it read.
        chat.sentTime = System.currentTimeMillis()
        // No completion listener is attached; the input is cleared right away.
        ref.setValue(chat)
        editText.setText("")
        // Both sides are updated, so the chat shows in both users' lists.
        addChatUser(myId, peerId)
        addChatUser(peerId, myId)
    }

    /**
     * Adds otherId to Users/<userId>/chatUsers unless it is there already.
     */
    private fun addChatUser(userId: String, otherId: String) {
        // Reads the whole list once, then writes it back whole.
        val ref = database.child(FirebaseUtils.firUser).child(userId).child(FirebaseUtils.Fir_chatUsers)
        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val chatUsers = ArrayList<String?>()
                // Entries are read as Strings; one that is not a String becomes null.
                for (child in snapshot.children) chatUsers.add(child.getValue(String::class.java))
                if (!chatUsers.contains(otherId)) {
                    chatUsers.add(otherId)
                    ref.setValue(chatUsers)
                }
            }

            override fun onCancelled(error: DatabaseError) {
            }
        })
    }

    /**
     * Called by ChattingAdapter with the messages tapped so far; the copy action shows while any
     * is selected.
     */
    fun setCopyView(selectedList: ArrayList<ChatModel>) {
        // Keeps the adapter's own list object, so clearing it here also clears the adapter's
        // selection.
        this.selectedList = selectedList
        findViewById<TextView>(R.id.tv_copy).visibility =
            if (selectedList.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun copySelected() {
        // The selected texts are joined one per line in list order; a null text adds an empty
        // line.
        val text = selectedList.joinToString("\n") { it.msgText ?: "" }
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("chat", text))
        Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show()
        // The flags are reset before the list is cleared, because they live on the ChatModel
        // objects that chatList still shows.
        selectedList.forEach { it.isSelected = false }
        selectedList.clear()
        adapter?.notifyDataSetChanged()
        // Called with the now empty list, so the copy action hides.
        setCopyView(selectedList)
    }

    /**
     * Opened from a notification there is no screen below, so home is opened.
     */
    override fun onBackPressed() {
        // HomeActivity starts first, then super.onBackPressed closes this screen.
        if (fromNotification) startActivity(Intent(this, HomeActivity::class.java))
        super.onBackPressed()
    }
}
