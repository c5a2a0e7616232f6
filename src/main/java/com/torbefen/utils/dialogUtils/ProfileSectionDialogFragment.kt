/*
 * Shows a dialog that loads either the fields-of-study list or the interests list from the API,
 * marks the entries already chosen, and lets the user pick one or several of them. The launching
 * fragment passes the option, a comma-separated list of chosen values and a multi-select flag as
 * arguments. callAPI fetches and marks the data, then builds a DropdownAdapter. Because the
 * adapter is an inner class, its taps edit the dialog's selectedItemSet and lastSelectedPosition
 * directly. Submit hands selectedItemSet to the target fragment.
 */
package com.torbefen.utils.dialogUtils

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torbefen.R
import com.torbefen.base.BaseDialog
import com.torbefen.userprofile.model.Data
import com.torbefen.userprofile.model.DialogRespModel
import com.torbefen.utils.AppConstants
import com.torbefen.utils.retrofit.ApiHandler

import kotlinx.android.synthetic.main.dialog_dropdown.*
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/*Dialog listing profile options (fields of study or interests) for single or multiple selection*/
class ProfileSectionDialogFragment : BaseDialog() {

    /**
     * Taken from targetFragment in onCreate and is null when no target was set, in which case
     * submit only dismisses.
     */
    var dropdownDialogListener: DropdownDialogListener? = null
    /**
     * Chosen items keyed by their value, with a null value stored under an empty key, so two items
     * without a value share one entry.
     */
    var selectedItemSet = HashMap<String, Data>()
    var from: String = ""
    /**
     * Index of the checked row in single-select mode, or -1 when none is checked.
     */
    private var lastSelectedPosition = -1
    /**
     * Held so onDestroyView can cancel the load before the view and its rv_items go away.
     */
    private var loadJob: Job? = null
    var dataList = ArrayList<Data>()

    interface DropdownDialogListener {
        fun onFinishSelection(
            selectedItemSet: HashMap<String, Data>,
            clickedItem: String?
        )
    }

    /**
     * The target fragment must implement DropdownDialogListener, because the cast throws for any
     * non-null target that does not.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dropdownDialogListener =
                targetFragment as DropdownDialogListener?
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_dropdown, container)
    }

    /**
     * Starts with no rows; callAPI assigns a filled adapter once the data loads.
     */
    var dropdownAdapter = DropdownAdapter(arrayListOf(), false)
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val option = arguments?.getString(AppConstants.OPTION_CLICKED)
        val selectedData = arguments?.getString(AppConstants.SELECTED_ITEMS)
        val multiSelectAllowed = arguments?.getBoolean(AppConstants.MULTISELECT_ALLOWED)
        from = arguments?.getString(AppConstants.FROM).toString()

        rv_items.layoutManager = LinearLayoutManager(activity)
        dialog?.setTitle(option)

        // The request runs only when an option argument exists. That also means arguments is
        // non-null there, so the multi-select flag passed on is non-null.
        option?.let {
            callAPI(selectedData, multiSelectAllowed, option)
        }

        // The listener receives the same map the adapter has been editing, together with the
        // option that opened the dialog.
        btn_submit.setOnClickListener {
            dismiss()
            dropdownDialogListener?.onFinishSelection(selectedItemSet, option)
        }
    }

    override fun onDestroyView() {
        // Cancelling ends the coroutine at its await, so no result is bound to a view that no
        // longer exists.
        loadJob?.cancel()
        loadJob = null
        super.onDestroyView()
    }

    private fun callAPI(selectedData: String?, multiSelectAllowed: Boolean?, option: String?) {

        val apiService = ApiHandler.getApiService()
        setProgressDialogShow()

        // Uses the fields-of-study request when the option matches neither constant. In that case
        // dataList is never reassigned below, and the adapter is built over the empty initial
        // list.
        var call: Deferred<DialogRespModel> =
            apiService.getFOS()

        if (option == AppConstants.OPTION_FOS) {
            call =
                apiService.getFOS()
        } else if (option == AppConstants.OPTION_INTEREST) {

            call =
                apiService.getInterests()
        }

        loadJob = GlobalScope.launch(Dispatchers.Main) {

            try {
                val response =
                    call.await()
                setProgressDialogHide()

                // Only a code of 200 together with a true status fills the list; any other
                // response leaves the dialog without an adapter.
                if (response.code == 200 && response.status) {

                    if (option == AppConstants.OPTION_FOS) {
                        dataList = response.data.fos
                    } else if (option == AppConstants.OPTION_INTEREST) {
                        dataList = response.data.interests
                    }

                    // Example: "Art, music" becomes ["Art", "music"]; a missing argument gives an
                    // empty list, so nothing is pre-marked.
                    val selectedItems =
                        selectedData?.split(",")?.map { it.trim() }.orEmpty()

                    selectedItems.let { list ->
                        if (list.isNotEmpty()) {

                            dataList.forEachIndexed { index, data ->
                                list.forEach {
                                    // Matching ignores case, so an item whose value is "Music" is
                                    // checked by the entry "music".
                                    if (data.value.equals(it, true)) {
                                        dataList[index].checkStatus = true
                                        selectedItemSet[dataList[index].value ?: ""] =
                                            dataList[index]
                                        // When several items match, the last matching index wins,
                                        // so in single-select mode the radio button appears on the
                                        // last of them.
                                        lastSelectedPosition = index
                                    }
                                }
                            }

                        }
                    }



                    // A new adapter is made here because the row list and the mode flag are
                    // constructor values.
                    dropdownAdapter = DropdownAdapter(
                        dataList,
                        multiSelectAllowed
                    )

                    rv_items.adapter = dropdownAdapter
                    setProgressDialogHide()
                }
            } catch (throwable: Throwable) {
                // request and parsing failures only hide the progress dialog
                setProgressDialogHide()
            }
        }
    }

    /**
     * Binds each Data row to either a checkbox or a radio button and records taps in the outer
     * dialog's selection state.
     */
    inner class DropdownAdapter(
        private val items: List<Data>,
        private val multiSelectAllowed: Boolean?
    ) :
        RecyclerView.Adapter<DropdownAdapter.DropdownViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DropdownViewHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.item_dropdown, parent, false)
            return DropdownViewHolder(view)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: DropdownViewHolder, position: Int) {
            holder.tvItem.text = items[position].label
            // The flag comes from callAPI, where it is non-null as noted at the option check.
            if (multiSelectAllowed!!) {

                holder.rbItem.visibility = View.GONE
                holder.cbItem.visibility = View.VISIBLE
                // Removes any checked-change listener left from an earlier binding of this
                // recycled holder before the checked state is set from the data.
                holder.cbItem.setOnCheckedChangeListener(null)
                holder.cbItem.isChecked = items[position].checkStatus

                // Toggles the row. Checking adds it to selectedItemSet and unchecking removes it,
                // so the map always matches the checked rows.
                holder.cbItem.setOnClickListener {
                    if (!items[position].checkStatus) {
                        items[position].checkStatus = true
                        holder.cbItem.isChecked = items[position].checkStatus
                        selectedItemSet[items[position].value ?: ""] = items[position]
                    } else {
                        items[position].checkStatus = false
                        holder.cbItem.isChecked = items[position].checkStatus
                        selectedItemSet.remove(items[position].value ?: "")
                    }
                }

                // Tapping anywhere on the row behaves exactly like tapping the checkbox.
                holder.ll_item.setOnClickListener {

                    if (!items[position].checkStatus) {
                        items[position].checkStatus = true
                        holder.cbItem.isChecked = items[position].checkStatus
                        selectedItemSet[items[position].value ?: ""] = items[position]
                    } else {
                        items[position].checkStatus = false
                        holder.cbItem.isChecked = items[position].checkStatus
                        selectedItemSet.remove(items[position].value ?: "")
                    }
                }

            } else {
                holder.rbItem.visibility = View.VISIBLE
                holder.cbItem.visibility = View.GONE
                // Radio state comes only from lastSelectedPosition, so each rebind after
                // notifyDataSetChanged shows at most one checked row.
                holder.rbItem.isChecked =
                    lastSelectedPosition == position
                holder.rbItem.tag = position

                holder.rbItem.setOnClickListener {
                    // The map is replaced on every tap, so in single-select mode it holds at most
                    // the one row chosen by that tap.
                    selectedItemSet =
                        HashMap()
                    if (lastSelectedPosition != position) {
                        // Every row's checkStatus is cleared first, so the tapped row is always
                        // selected.
                        items.forEach { it.checkStatus = false }
                        if (!items[position].checkStatus) {
                            lastSelectedPosition = holder.adapterPosition
                            items[position].checkStatus = true
                            holder.rbItem.isChecked = items[position].checkStatus
                            selectedItemSet[items[position].value ?: ""] = items[position]
                        } else {
                            lastSelectedPosition = -1
                            items[position].checkStatus = false
                            holder.rbItem.isChecked = items[position].checkStatus
                        }


                        // Rebinding every row unchecks the radio button of the row that was
                        // selected before.
                        notifyDataSetChanged()
                    } else if (lastSelectedPosition == position) {
                        if (!items[position].checkStatus) {
                            lastSelectedPosition = holder.adapterPosition
                            items[position].checkStatus = true
                            holder.rbItem.isChecked = items[position].checkStatus
                            selectedItemSet[items[position].value ?: ""] = items[position]
                        } else {
                            lastSelectedPosition = -1
                            items[position].checkStatus = false
                            holder.rbItem.isChecked = items[position].checkStatus
                        }
                        notifyDataSetChanged()
                    }
                }

                // Tapping the row body repeats the radio button logic, so either target gives the
                // same selection.
                holder.ll_item.setOnClickListener {
                    selectedItemSet =
                        HashMap()
                    if (lastSelectedPosition != position) {
                        items.forEach { it.checkStatus = false }
                        if (!items[position].checkStatus) {
                            lastSelectedPosition = holder.adapterPosition
                            items[position].checkStatus = true
                            holder.rbItem.isChecked = items[position].checkStatus
                            selectedItemSet[items[position].value ?: ""] = items[position]
                        } else {
                            lastSelectedPosition = -1
                            items[position].checkStatus = false
                            holder.rbItem.isChecked = items[position].checkStatus
                        }


                        notifyDataSetChanged()
                    } else if (lastSelectedPosition == position) {
                        if (!items[position].checkStatus) {
                            lastSelectedPosition = holder.adapterPosition
                            items[position].checkStatus = true
                            holder.rbItem.isChecked = items[position].checkStatus
                            selectedItemSet[items[position].value ?: ""] = items[position]
                        } else {
                            lastSelectedPosition = -1
                            items[position].checkStatus = false
                            holder.rbItem.isChecked = items[position].checkStatus
                        }
                        notifyDataSetChanged()
                    }
                }
            }
        }


        /**
         * Looks up the row, its label, checkbox and radio button once per holder, so binding does
         * not search the view tree again.
         */
        inner class DropdownViewHolder(view: View) :
            RecyclerView.ViewHolder(view) {

            val ll_item: LinearLayout = view.findViewById(R.id.ll_item)
            val tvItem: TextView = view.findViewById(R.id.tv_itemname)
            val cbItem: CheckBox = view.findViewById(R.id.cb_itemstate)
            val rbItem: RadioButton = view.findViewById(R.id.rb_itemstate)

        }

    }
}
