/*
 * Shows accommodation listings in a paged RecyclerView backed by the shared
 * FirebaseUtils.accommodationListGlobal instead of a field of its own. reload() replaces that list
 * with an empty one, resets paging, redraws and fetches offset 0. Scrolling to the bottom fetches
 * the next page at the current size. Each finished fetch appends to the list and calls setAdapter,
 * which notifies the adapter and toggles the empty text. ListingAdapter reads the shared list
 * directly, so every change to the list must be followed by setAdapter. The college and wishlist
 * filters, and a saved add or edit, all end in reload.
 */
package com.torbefen.accommodation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.squareup.picasso.Picasso
import com.torbefen.R
import com.torbefen.base.BaseFragment
import com.torbefen.card.CardActivity
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.userprofile.model.University
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.dialogUtils.UniversityDialogFragment
import com.torbefen.utils.retrofit.ApiHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Accommodation listings. Students, permanent residents and workers browse them by college or
 * their wishlist; other users see their own listings and add, edit or delete them. The list is
 * FirebaseUtils.accommodationListGlobal, shared with CardActivity, which opens on a tap.
 */
class AccommodationFragment : BaseFragment(), UniversityDialogFragment.DropdownDialogListener {
    /**
     * Request code for both adding and editing; onActivityResult reloads only for this code with
     * RESULT_OK.
     */
    private val ADD_LISTING = 108
    /**
     * True from the start of a fetch until its coroutine finishes, so hitting the bottom again
     * while a page is loading does not request the same offset twice.
     */
    private var isLoading = false
    /**
     * Becomes false once a page comes back with fewer than 10 listings, which stops scroll
     * loading; reload sets it back to true.
     */
    private var hasMore = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_accommodation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Owner means any user type other than student, permanent resident or worker; owners get
        // the add button and no filter row.
        val isOwner = !UtilFunctions.isUserTypeStudentPermanentAndWorker()
        view.findViewById<View>(R.id.ll_filter).visibility = if (isOwner) View.GONE else View.VISIBLE
        view.findViewById<Button>(R.id.btn_add_listing).visibility = if (isOwner) View.VISIBLE else View.GONE

        // The college filter lives in FirebaseUtils, so it survives a recreated fragment; an empty
        // value means no college filter.
        view.findViewById<TextView>(R.id.tv_college).text = FirebaseUtils.selectedUniversity
        view.findViewById<TextView>(R.id.tv_college).setOnClickListener {
            val dialog = UniversityDialogFragment()
            dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)
            dialog.arguments = UtilFunctions.getFragmentBundles(
                AppConstants.OPTION_UNIVERSITY, FirebaseUtils.selectedUniversity, false, false
            )
            // Lets the dialog reach this fragment, which implements its DropdownDialogListener.
            dialog.setTargetFragment(this, 0)
            dialog.show(requireActivity().supportFragmentManager, "add_dropdown_dialog")
        }
        val cbBookmarked = view.findViewById<CheckBox>(R.id.cb_bookmarked)
        // The checkbox is set before its listener is attached, so restoring the saved state does
        // not trigger a reload.
        cbBookmarked.isChecked = FirebaseUtils.isBookmarkedFilterAccommodation
        cbBookmarked.setOnCheckedChangeListener { _, isChecked ->
            FirebaseUtils.isBookmarkedFilterAccommodation = isChecked
            reload()
        }
        view.findViewById<Button>(R.id.btn_add_listing).setOnClickListener {
            startActivityForResult(Intent(context, AddAccommodationActivity::class.java), ADD_LISTING)
        }
        view.findViewById<SwipeRefreshLayout>(R.id.swipe_accommodation).setOnRefreshListener {
            // The swipe spinner is hidden at once; the progress dialog shown by the fetch covers
            // the loading instead.
            view.findViewById<SwipeRefreshLayout>(R.id.swipe_accommodation).isRefreshing = false
            reload()
        }

        val rvListings = view.findViewById<RecyclerView>(R.id.rv_accommodation)
        // The adapter is created once and always reads the shared list, so later changes only need
        // a notify.
        rvListings.adapter = ListingAdapter(isOwner)
        rvListings.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The next page loads at the end of the list; the wishlist comes in one page.
                if (!recyclerView.canScrollVertically(1) && !isLoading && hasMore && !FirebaseUtils.isBookmarkedFilterAccommodation) {
                    // The offset is the number of listings already loaded: after two full pages it
                    // is 20. A null list gives 0.
                    getAccommodationList(FirebaseUtils.accommodationListGlobal?.size ?: 0)
                }
            }
        })
    }

    /**
     * The shared list is null at first, and after CardActivity unbookmarked a listing under the
     * wishlist filter.
     */
    override fun onResume() {
        super.onResume()
        // A list already in place, for example when coming back from CardActivity, is kept with
        // its loaded pages and only redrawn.
        if (FirebaseUtils.accommodationListGlobal == null) reload() else setAdapter()
    }

    private fun reload() {
        // A new list object replaces the shared one, so the adapter and any later CardActivity see
        // it empty until the first page arrives.
        FirebaseUtils.accommodationListGlobal = ArrayList()
        hasMore = true
        setAdapter()
        getAccommodationList(0)
    }

    /**
     * Owners ask for their own listings (user=self); the others filter by the chosen college.
     */
    private fun getAccommodationList(offset: Int) {
        // Query filters: "user"="self" for owners, "college" for the others. A student with no
        // college chosen sends an empty map.
        val map = HashMap<String, String>()
        if (!UtilFunctions.isUserTypeStudentPermanentAndWorker()) {
            map["user"] = "self"
        } else if (FirebaseUtils.selectedUniversity.isNotEmpty()) {
            map["college"] = FirebaseUtils.selectedUniversity
        }
        val token = SharedPrefsUtils.getStringPreference(AppConstants.TOKEN)
        val service = ApiHandler.getApiService()
        // A page is added to the list it was asked for, even if a reload replaced it meanwhile.
        val list = FirebaseUtils.accommodationListGlobal
        // isLoading is set before the coroutine starts, so the scroll listener is blocked from the
        // moment of the call.
        isLoading = true
        setProgressDialogShow()
        // Runs on the main thread: await suspends without blocking it, and the code after it
        // touches views.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // The wishlist request takes neither the offset nor the filter map.
                val listing = if (FirebaseUtils.isBookmarkedFilterAccommodation) {
                    service.getAccommodationListBookmarked(token).await()
                } else service.getAccommodationList(token, 10, offset, map).await()
                // If status is false, nothing is added and hasMore keeps its value.
                if (listing.status) {
                    list?.addAll(listing.message)
                    // A full page of 10 means another may follow. A page of 7 sets hasMore false.
                    hasMore = listing.message.size >= 10
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                // context is null when the fragment was detached while the request ran; the toast
                // is then skipped.
                context?.let { Toast.makeText(it, e.message ?: e.toString(), Toast.LENGTH_LONG).show() }
            }
            // Reached after both success and failure, so the loading flag and the progress dialog
            // are always cleared.
            isLoading = false
            setProgressDialogHide()
            setAdapter()
        }
    }

    private fun setAdapter() {
        // view is null after onDestroyView, which a coroutine finishing late can hit; nothing is
        // updated then.
        val rootView = view ?: return
        rootView.findViewById<RecyclerView>(R.id.rv_accommodation).adapter?.notifyDataSetChanged()
        // Right after reload the list is empty, so the empty text also shows during the first
        // load.
        rootView.findViewById<TextView>(R.id.tv_empty).visibility =
            if (FirebaseUtils.accommodationListGlobal.isNullOrEmpty()) View.VISIBLE else View.GONE
    }

    private fun openCard(position: Int) {
        // CardActivity gets this same list object, not a copy, and the position indexes into it.
        CardActivity.accommodationList = FirebaseUtils.accommodationListGlobal
        val intent = Intent(context, CardActivity::class.java)
        intent.putExtra(AppConstants.PutExtraKeys.positionKey, position)
        intent.putExtra(AppConstants.PutExtraKeys.typeKey, AppConstants.TYPE_ACCOMMODATION)
        intent.putExtra(AppConstants.PutExtraKeys.pageTitleKey, getString(R.string.accommodation))
        startActivity(intent)
    }

    private fun editListing(message: Message) {
        val intent = Intent(context, AddAccommodationActivity::class.java)
        // Marks the launch as an edit; the listing travels as the Parcelable Message.
        intent.putExtra(AppConstants.UPDATE_ACCO, true)
        intent.putExtra(AppConstants.ACC_DETAILS, message)
        startActivityForResult(intent, ADD_LISTING)
    }

    private fun deleteListing(message: Message) {
        val builder = AlertDialog.Builder(requireContext())
        builder.setMessage(R.string.are_you_sure_delete_listing)
        builder.setPositiveButton(R.string.yes) { dialog, _ ->
            dialog.dismiss()
            setProgressDialogShow()
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    val response = ApiHandler.getApiService().deleteAccommodation(
                        SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
                        BookmarkAccommodation(message.acco_id ?: "")
                    ).await()
                    // On success the listing is removed locally without refetching. Message is a
                    // data class, so remove drops the first element equal to it in every field.
                    if (response.status) FirebaseUtils.accommodationListGlobal?.remove(message)
                    else Toast.makeText(context, response.message, Toast.LENGTH_LONG).show()
                } catch (e: Throwable) {
                    e.printStackTrace()
                    context?.let { Toast.makeText(it, e.message ?: e.toString(), Toast.LENGTH_LONG).show() }
                }
                setProgressDialogHide()
                setAdapter()
            }
        }
        // A null listener makes Cancel just close the dialog.
        builder.setNegativeButton(R.string.cancel, null)
        builder.show()
    }

    /**
     * AddAccommodationActivity returns its server message in "result" after a save.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ADD_LISTING && resultCode == Activity.RESULT_OK) {
            data?.getStringExtra("result")?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show() }
            // Reloads from offset 0 so the saved listing comes from the server.
            reload()
        }
    }

    /**
     * An empty selection clears the college filter.
     */
    override fun onFinishSelectionUniversity(selectedItemSet: HashMap<String, University>, clickedItem: String?) {
        // The first key of the selection becomes the filter. An empty set gives "", which
        // getAccommodationList leaves out of the query.
        FirebaseUtils.selectedUniversity = selectedItemSet.keys.firstOrNull() ?: ""
        view?.findViewById<TextView>(R.id.tv_college)?.text = FirebaseUtils.selectedUniversity
        reload()
    }

    /**
     * isOwner is fixed when the adapter is created and decides whether the edit and delete icons
     * show.
     */
    inner class ListingAdapter(private val isOwner: Boolean) : RecyclerView.Adapter<ListingAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_accommodation, parent, false))
        }

        override fun getItemCount(): Int {
            return FirebaseUtils.accommodationListGlobal?.size ?: 0
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Reads the shared list at bind time, so the rows always match its current contents.
            val message = FirebaseUtils.accommodationListGlobal[position]
            holder.tvTitle.text = message.title
            // The formatted rent and currency are joined before " / Month". With both null the
            // text is just the spaces and " / Month".
            holder.tvRent.text = "${message.rent?.let { UtilFunctions.getFormatedPrice(it) } ?: ""} ${message.currency ?: ""} / Month"
            holder.tvAddress.text = message.address
            val image = message.images?.firstOrNull()
            // A null image list, no first image or an empty string all show the placeholder
            // without a Picasso request.
            if (image.isNullOrEmpty()) {
                holder.ivProperty.setImageResource(R.drawable.property_placeholder)
            } else {
                // The placeholder also replaces a recycled row's old image while loading; error()
                // covers failed loads.
                Picasso.get().load(image).error(R.drawable.property_placeholder)
                    .placeholder(R.drawable.property_placeholder).into(holder.ivProperty)
            }
            holder.ivEdit.visibility = if (isOwner) View.VISIBLE else View.GONE
            holder.ivDelete.visibility = if (isOwner) View.VISIBLE else View.GONE
            // The listeners capture the listing bound now; binding the holder again replaces them.
            holder.ivEdit.setOnClickListener { editListing(message) }
            holder.ivDelete.setOnClickListener { deleteListing(message) }
            // adapterPosition is read at click time, so it follows rows removed or inserted after
            // binding.
            holder.itemView.setOnClickListener { openCard(holder.adapterPosition) }
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val ivProperty: ImageView = view.findViewById(R.id.iv_property)
            val tvTitle: TextView = view.findViewById(R.id.tv_title)
            val tvRent: TextView = view.findViewById(R.id.tv_rent)
            val tvAddress: TextView = view.findViewById(R.id.tv_address)
            val ivEdit: ImageView = view.findViewById(R.id.iv_edit)
            val ivDelete: ImageView = view.findViewById(R.id.iv_delete)
        }
    }
}
