/*
 * Shows a dialog that lists province or city names as rows and reports which ones the user picked.
 * The caller puts the names in the fragment arguments as one comma-separated string, along with
 * the previously selected text. onViewCreated splits them into Data rows and hands them to the
 * inner DropdownAdapter. Taps in the adapter update each row's checkStatus, lastSelectedPosition
 * and selectedItemSet, all of which the fragment shares. The submit button dismisses the dialog
 * and passes selectedItemSet to the listener resolved in onCreate, which is either the host
 * activity or the target fragment.
 */
package com.torbefen.utils.dialogUtils

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torbefen.R
import com.torbefen.userprofile.model.Data
import com.torbefen.utils.AppConstants.Companion.ALL_ITEMS
import com.torbefen.utils.AppConstants.Companion.FROM
import com.torbefen.utils.AppConstants.Companion.FROMACTIVITY
import com.torbefen.utils.AppConstants.Companion.HAS_UK
import com.torbefen.utils.AppConstants.Companion.MULTISELECT_ALLOWED
import com.torbefen.utils.AppConstants.Companion.OPTION_CITY
import com.torbefen.utils.AppConstants.Companion.OPTION_CLICKED
import com.torbefen.utils.AppConstants.Companion.OPTION_COUNTRY
import com.torbefen.utils.AppConstants.Companion.OPTION_PROVINCE
import com.torbefen.utils.AppConstants.Companion.SELECTED_ITEMS
import kotlinx.android.synthetic.main.dialog_dropdown.*

class DropdownDialogFragment : DialogFragment() {


    // Implemented by whoever opens the dialog. It receives the chosen rows keyed by their value,
    // plus the OPTION_CLICKED argument, so one host can tell which dropdown answered.
    interface DropdownDialogListener {
        fun onFinishSelection(selectedItemSet: HashMap<String, Data>, clickedItem: String?)
    }

    var dropdownDialogListener: DropdownDialogListener? = null
    // Filled only by row taps in DropdownAdapter. The single-select path replaces it with a new
    // map on each tap, so there it holds at most one entry.
    var selectedItemSet: HashMap<String, Data> = HashMap()
    var allItemsPassed: String = ""
    var from: String = ""
    var hasUK: Boolean = false
    var allItemsList: ArrayList<String> = ArrayList()
    // Index of the row whose radio button shows as checked; -1 means none. It is set first from
    // the preselected text and later by radio taps.
    private var lastSelectedPosition = -1
    var isFromActivity: Boolean?=false
    // Despite the name, rows for both the province list and the city list are gathered here.
    var provinceDatList: ArrayList<Data> = ArrayList()
    // Empty placeholder so the field is non-null before onViewCreated swaps in a filled adapter.
    private var dropdownAdapter: DropdownAdapter =
        DropdownAdapter(arrayListOf(), false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // FROMACTIVITY decides where the result goes. When it is absent, the default false routes
        // it to targetFragment.
        if (arguments?.containsKey(FROMACTIVITY) == true) {
            isFromActivity = arguments?.getBoolean(FROMACTIVITY)
        }
        // The nullable cast yields null when the host is null. It throws ClassCastException when
        // the host exists but does not implement DropdownDialogListener.
        dropdownDialogListener = if (isFromActivity == true)
            activity as DropdownDialogListener?
        else
            targetFragment as DropdownDialogListener?
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_dropdown, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //pull keys from arguments to get args
        val optionClicked = arguments?.getString(OPTION_CLICKED)
        val selectedItems = arguments?.getString(SELECTED_ITEMS)
        val multiSelectAllowed = arguments?.getBoolean(MULTISELECT_ALLOWED)
        // If ALL_ITEMS is absent, toString on a null String? gives the text "null", not an empty
        // string, so the emptiness checks below still pass.
        allItemsPassed =arguments?.getString(ALL_ITEMS).toString()
        from =arguments?.getString(FROM).toString()

        if (arguments?.containsKey(HAS_UK) == true) {
            hasUK = arguments?.getBoolean(HAS_UK) ?: false
        }

        rv_items.layoutManager = LinearLayoutManager(activity)
        dialog?.setTitle(optionClicked)

        // This runs after the first setTitle, so OPTION_COUNTRY replaces the clicked option as the
        // title whenever HAS_UK is true.
        if (hasUK) dialog?.setTitle(OPTION_COUNTRY)

        when {
            optionClicked == OPTION_PROVINCE -> {
                if (allItemsPassed!!.isNotEmpty()) {

                    if (allItemsPassed!!.contains(",")) {
                        // Splitting on commas keeps spaces: "Ontario, Quebec" yields "Ontario" and
                        // " Quebec". Text without a comma becomes a single row.
                        allItemsList =  allItemsPassed!!.split(",") as ArrayList<String>
                    } else {
                        allItemsList.add(allItemsPassed!!)
                    }
                    for (i in 0 until allItemsList.size) {
                        var checkStat = false

                        // Matching is by substring. With selectedItems "Ontario,Quebec" both rows
                        // are marked checked, and lastSelectedPosition ends at the later index.
                        // Only that row's radio button then appears checked, while both rows keep
                        // checkStatus true.
                        if (selectedItems != null && !TextUtils.isEmpty(selectedItems)) {
                            if (selectedItems.contains(allItemsList[i])) {
                                checkStat = true
                                lastSelectedPosition = i
                            }
                        }
                        // The same name fills both text arguments of Data, and the number is
                        // always 0.
                        provinceDatList?.add(
                            Data(
                                allItemsList[i],
                                allItemsList[i],
                                checkStat,
                                0
                            )
                        )
                    }

                    // Passing false makes every row use the radio-button, single-select branch of
                    // onBindViewHolder.
                    dropdownAdapter = DropdownAdapter(provinceDatList, false)
                    this.rv_items.adapter = dropdownAdapter
                }

            }

            // Same steps as the province branch. Any other optionClicked leaves the list with no
            // adapter items.
            optionClicked==OPTION_CITY ->{
                if (allItemsPassed!!.isNotEmpty()) {

                    if (allItemsPassed!!.contains(",")) {
                        allItemsList =  allItemsPassed!!.split(",") as ArrayList<String>
                    } else {
                        allItemsList.add(allItemsPassed!!)
                    }
                    for (i in 0 until allItemsList.size) {
                        var checkStat = false

                        if (selectedItems != null && !TextUtils.isEmpty(selectedItems)) {
                            if (selectedItems.contains(allItemsList[i])) {
                                checkStat = true
                                lastSelectedPosition = i
                            }
                        }
                        provinceDatList?.add(
                                Data(
                                        allItemsList[i],
                                        allItemsList[i],
                                        checkStat,
                                        0
                                )
                        )
                    }

                    dropdownAdapter = DropdownAdapter(provinceDatList, false)
                    this.rv_items.adapter = dropdownAdapter
                }
            }
        }

        // selectedItemSet starts empty and is not seeded from preselected rows, so submitting
        // without any tap reports an empty map.
        btn_submit.setOnClickListener {

            dismiss()
            dropdownDialogListener?.onFinishSelection(selectedItemSet, optionClicked)
        }
    }

    // Binds each Data row to item_dropdown. As an inner class, it reads and writes the fragment's
    // selectedItemSet and lastSelectedPosition directly.
    inner class DropdownAdapter(
        private val items: List<Data>,
        private val multiSelectAllowed: Boolean?
    ) :
        RecyclerView.Adapter<DropdownAdapter.DropdownViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DropdownViewHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_dropdown, parent, false)
            return DropdownViewHolder(v)
        }

        /**
         * Return the size of your data set (invoked by the layout manager)
         */
        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Replace the contents of a view (invoked by the layout manager)
         */
        override fun onBindViewHolder(holder: DropdownViewHolder, position: Int) {
            // - get element from your data set at this position
            // - replace the contents of the view with that element
            holder.tvItem.text = items[position].label
            // A null multiSelectAllowed throws here; the fragment always passes false.
            if (multiSelectAllowed!!) {
                holder.rbItem.visibility = View.GONE
                holder.cbItem.visibility = View.VISIBLE
                // Clearing the listener before setting isChecked keeps a recycled holder's earlier
                // listener from firing for the new row.
                holder.cbItem.setOnCheckedChangeListener(null)
                holder.cbItem.isChecked = items[position].checkStatus

                // Each tap flips the row's checkStatus and adds or removes its value key in
                // selectedItemSet, so the map mirrors the checked boxes.
                holder.cbItem.setOnClickListener {
                    if (items[position].checkStatus == false) {
                        items[position].checkStatus = true
                        holder.cbItem.isChecked = items[position].checkStatus
                        selectedItemSet.put(items[position].value, items[position])
                    } else {
                        items[position].checkStatus = false
                        holder.cbItem.isChecked = items[position].checkStatus
                        selectedItemSet.remove(items[position].value)
                    }

                }

                // Tapping anywhere on the row toggles it exactly as the checkbox does.
                holder.ll_item.setOnClickListener {
                    if (items[position].checkStatus == false) {
                        items[position].checkStatus = true
                        holder.cbItem.isChecked = items[position].checkStatus
                        selectedItemSet.put(items[position].value, items[position])
                    } else {
                        items[position].checkStatus = false
                        holder.cbItem.isChecked = items[position].checkStatus
                        selectedItemSet.remove(items[position].value)
                    }
                }
            } else {
                holder.rbItem.visibility = View.VISIBLE
                holder.cbItem.visibility = View.GONE
                // The radio state comes from lastSelectedPosition, not checkStatus, so only one
                // row is shown checked.
                holder.rbItem.isChecked = (lastSelectedPosition == position)
                holder.rbItem.tag = position

                holder.rbItem.setOnClickListener {
                    // A fresh map drops the previous choice. Tapping an unchecked row clears every
                    // checkStatus and records only this one. Tapping the checked row leaves the
                    // map empty and lastSelectedPosition at -1.
                    selectedItemSet = HashMap()
                    if (items[position].checkStatus == false) {
                        lastSelectedPosition = holder.adapterPosition
                        items.forEach { it.checkStatus = false }
                        items[position].checkStatus = true
                        holder.rbItem.isChecked = items[position].checkStatus
                        selectedItemSet.put(items[position].value, items[position])
                    } else {
                        lastSelectedPosition = -1
                        items[position].checkStatus = false
                        holder.rbItem.isChecked = items[position].checkStatus
                    }
                    // Rebinding all rows unchecks the radio button of the previously selected row.
                    notifyDataSetChanged()
                }

                // Tapping the row repeats the radio-button logic, including the fresh map and full
                // rebind.
                holder.ll_item.setOnClickListener {
                    selectedItemSet = HashMap()
                    if (items[position].checkStatus == false) {
                        lastSelectedPosition = holder.adapterPosition
                        items.forEach { it.checkStatus = false }
                        items[position].checkStatus = true
                        holder.rbItem.isChecked = items[position].checkStatus
                        selectedItemSet.put(items[position].value, items[position])
                    } else {
                        lastSelectedPosition = -1
                        items[position].checkStatus = false
                        holder.rbItem.isChecked = items[position].checkStatus
                    }
                    notifyDataSetChanged()
                }
            }


        }

        /**
         * Caches the row's views, found by id in item_dropdown. Both the radio button and the
         * checkbox are present, and onBindViewHolder hides one of them.
         */
        inner class DropdownViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            /**
             * Row container that takes whole-row taps in both selection modes.
             */
            val ll_item = view.findViewById<LinearLayout>(R.id.ll_item)
            /**
             * Shows the row's label.
             */
            val tvItem = view.findViewById<TextView>(R.id.tv_itemname)
            val cbItem = view.findViewById<CheckBox>(R.id.cb_itemstate)
            val rbItem = view.findViewById<RadioButton>(R.id.rb_itemstate)
        }


    }

}
