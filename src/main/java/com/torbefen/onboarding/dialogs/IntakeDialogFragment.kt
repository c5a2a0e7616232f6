/*
 * Shows a list of Years options, decoded from a JSON argument, and lets the user pick one or
 * several before reporting the picks to a listener. onCreate finds the listener: the host activity
 * when the FROMACTIVITY argument is true, the target fragment otherwise. onViewCreated reads the
 * arguments, preselects items that match the earlier selection text, and installs the inner
 * adapter. The adapter changes each item's checkStatus, the shared selectedItemSet and
 * lastSelectedPosition as rows are tapped. The submit button dismisses the dialog and passes
 * selectedItemSet, keyed by item value, to the listener.
 */
package com.torbefen.onboarding.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.torbefen.R
import com.torbefen.onboarding.model.DropDownRespModel.Data.Dropdowninfo.Years
import com.torbefen.utils.AppConstants

class IntakeDialogFragment : DialogFragment() {

    /**
     * Set in onCreate by a cast, so a host that does not implement the interface throws
     * ClassCastException there, while a null host leaves this null and submit then reports
     * nothing.
     */
    var dropdownDialogListener: DropdownDialogListener? = null
    var yearList: ArrayList<Years> = ArrayList()
    var from: String = ""
    /**
     * Keyed by Years.value, so items sharing a value collapse into one entry; in single-select the
     * adapter replaces this map on every tap rather than clearing it.
     */
    var selectedItemSet: HashMap<String, Years> = HashMap()
    /**
     * Empty placeholder, replaced in onViewCreated once the item list and the selection mode are
     * known.
     */
    private var dropdownAdapter: DropdownAdapter = DropdownAdapter(ArrayList(), false)
    /**
     * Index of the radio row shown as checked in single-select; -1 means none, and both the
     * preselection loop and the adapter write it.
     */
    private var lastSelectedPosition = -1
    var selectedData = ""
    var isFromActivity: Boolean? = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments?.containsKey(AppConstants.FROMACTIVITY) == true) {
            isFromActivity = arguments?.getBoolean(AppConstants.FROMACTIVITY)
        }
        // isFromActivity stays false unless the argument is present and true, so the target
        // fragment is the default listener.
        dropdownDialogListener =
            if (isFromActivity == true) activity as DropdownDialogListener? else targetFragment as DropdownDialogListener?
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
        val clickedItem = arguments?.getString(AppConstants.OPTION_CLICKED)
        // When SELECTED_ITEMS is missing, toString on the null result gives the text "null" rather
        // than an empty string.
        selectedData = arguments?.getString(AppConstants.SELECTED_ITEMS).toString()
        val multiSelectAllowed = arguments?.getBoolean(AppConstants.MULTISELECT_ALLOWED)

        val gson = Gson()
        // A missing or empty ALL_ITEMS argument leaves yearList empty, so the dialog shows no
        // rows.
        arguments?.getString(AppConstants.ALL_ITEMS)?.let {
            if (it.isNotEmpty()) {
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // Years objects instead of generic maps.
                val typeToken = object : TypeToken<ArrayList<Years?>?>() {}.type
                val optional: ArrayList<Years> =
                    gson.fromJson<ArrayList<Years>>(it, typeToken)
                yearList = optional
            }
        }

        // Preselect the items whose value appears in the previously selected data
        for (position in 0..yearList.size - 1) {
            // This is a case-insensitive substring test. In single-select the loop stops at the
            // first hit, so only one item is preselected; in multi-select every hit is marked.
            // For example, selectedData "2021,2022" marks both "2021" and "2022" in multi-select.
            if (selectedData.contains(yearList[position].value, ignoreCase = true)) {
                // In multi-select this ends as the index of the last match.
                lastSelectedPosition = position
                yearList[position].checkStatus = true
                selectedItemSet[yearList[position].value] = yearList[position]
                if (multiSelectAllowed != true) break

            }
        }
        from = arguments?.getString(AppConstants.FROM).toString()
        view.findViewById<RecyclerView>(R.id.rv_items).layoutManager =
            LinearLayoutManager(activity)
        // The adapter gets the same list object as yearList, so checkStatus changes made by taps
        // are visible here too.
        dropdownAdapter = DropdownAdapter(yearList, multiSelectAllowed)
        view.findViewById<RecyclerView>(R.id.rv_items).adapter = dropdownAdapter

        // The same OPTION_CLICKED text is returned to the listener on submit.
        dialog?.setTitle(clickedItem)

        view.findViewById<Button>(R.id.btn_submit).setOnClickListener {
            dismiss()
            // The listener gets the selectedItemSet map as it stands at the moment of the tap,
            // after the dialog is dismissed.
            dropdownDialogListener?.onFinishSelectionIntake(
                selectedItemSet,
                clickedItem
            )
        }

    }

    inner class DropdownAdapter(
        private val items: List<Years>,
        private val multiSelectAllowed: Boolean?
    ) : RecyclerView.Adapter<DropdownAdapter.DropdownViewHolder>() {

        inner class DropdownViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val ll_item = view.findViewById<LinearLayout>(R.id.ll_item)
            val tvItem = view.findViewById<TextView>(R.id.tv_itemname)
            val cbItem = view.findViewById<CheckBox>(R.id.cb_itemstate)
            val rbItem = view.findViewById<RadioButton>(R.id.rb_itemstate)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DropdownViewHolder {
            return DropdownViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_dropdown,
                    parent,
                    false
                )
            )
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: DropdownViewHolder, position: Int) {
            holder.tvItem.setText(items[position].label)
            if (multiSelectAllowed!!) {
                holder.rbItem.visibility = View.GONE
                holder.cbItem.visibility = View.VISIBLE
                // Clears any checked-change listener before isChecked is set from the model, so
                // setting it here fires no callback on a recycled view.
                holder.cbItem.setOnCheckedChangeListener(null)
                holder.cbItem.isChecked = items[position].checkStatus
                // The box and the whole row share one toggle: for example, tapping an unchecked
                // "2022" row sets checkStatus, ticks the box and adds key "2022", and a second tap
                // reverses all three.
                holder.cbItem.setOnClickListener {
                    if (!items[position].checkStatus) {
                        items[position].checkStatus = true
                        holder.cbItem.isChecked = items[position].checkStatus
                        selectedItemSet[items[position].value] = items[position]
                    } else {
                        items[position].checkStatus = false
                        holder.cbItem.isChecked = items[position].checkStatus
                        selectedItemSet.remove(items[position].value)
                    }
                }

                holder.ll_item.setOnClickListener {
                    if (!items[position].checkStatus) {
                        items[position].checkStatus = true
                        holder.cbItem.isChecked = items[position].checkStatus
                        selectedItemSet[items[position].value] = items[position]
                    } else {
                        items[position].checkStatus = false
                        holder.cbItem.isChecked = items[position].checkStatus
                        selectedItemSet.remove(items[position].value)
                    }

                }

            } else {
                holder.rbItem.visibility = View.VISIBLE
                holder.cbItem.visibility = View.GONE
                // The radio state comes from lastSelectedPosition, not from checkStatus, so only
                // one row can show as checked.
                holder.rbItem.isChecked = lastSelectedPosition == position
                holder.rbItem.tag = position
                holder.rbItem.setOnClickListener {
                    // A fresh map on every tap keeps at most one entry; tapping the already
                    // selected row leaves the map empty and lastSelectedPosition at -1.
                    selectedItemSet = hashMapOf()
                    if (!items[position].checkStatus) {
                        items.forEach { it.checkStatus = false }
                        // The adapter position is read at tap time, while items is indexed by the
                        // position captured at bind time.
                        lastSelectedPosition = holder.adapterPosition
                        items[position].checkStatus = true
                        holder.rbItem.isChecked = items[position].checkStatus
                        selectedItemSet[items[position].value] = items[position]
                    } else {
                        lastSelectedPosition = -1
                        items[position].checkStatus = false
                        holder.rbItem.isChecked = items[position].checkStatus
                    }
                    // A full rebind is needed so the row that was checked before redraws its radio
                    // as unchecked.
                    notifyDataSetChanged()

                }

                // A tap on the row repeats the radio logic, so the whole row acts as the radio
                // target.
                holder.ll_item.setOnClickListener {
                    selectedItemSet = hashMapOf()
                    if (!items[position].checkStatus) {
                        items.forEach { it.checkStatus = false }
                        lastSelectedPosition = holder.adapterPosition
                        items[position].checkStatus = true
                        holder.rbItem.isChecked = items[position].checkStatus
                        selectedItemSet[items[position].value] = items[position]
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
     * Called on submit with the selected items keyed by value and with the dialog's title text.
     */
    interface DropdownDialogListener {
        fun onFinishSelectionIntake(
            selectedItemSet: HashMap<String, Years>,
            clickedItem: String?
        )
    }

}
