/*
 * Shows a dialog listing the strings passed in the ALL_ITEMS argument and lets the user pick one
 * with radio buttons or several with check boxes, depending on MULTISELECT_ALLOWED. onCreate
 * resolves the listener. onViewCreated turns the strings into Data rows, pre-checks the one
 * matching SELECTED_ITEMS and builds the adapter. Taps in the inner adapter update each row's
 * checkStatus, the shared selectedItemSet and, for single-select, lastSelectedPosition. The submit
 * button checks that state, dismisses the dialog and hands the map and the OPTION_CLICKED string
 * to the listener.
 */
package com.torbefen.onboarding.dialogs

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torbefen.R
import com.torbefen.userprofile.model.Data
import com.torbefen.utils.AppConstants

class GenderDialogFragment : DialogFragment() {
    /**
     * Called once submit passes validation; selectedItemSet is the map keyed by item string, and
     * clickedItem is the OPTION_CLICKED argument that also titles the dialog.
     */
    interface DropdownDialogListener {
        fun onFinishGenderSelection(
            selectedItemSet: HashMap<String, Data>,
            clickedItem: String?
        )
    }


    var dropdownDialogListener: DropdownDialogListener? = null
    /**
     * Rows keyed by Data.value: multi-select adds and removes entries, while each single-select
     * tap replaces the whole map, so afterwards it holds at most one entry.
     */
    var selectedItemSet = HashMap<String, Data>()
    var allData = ArrayList<Data>()
    var allItemsList: ArrayList<String> = ArrayList()
    /**
     * Index of the chosen radio row, or -1 when nothing is chosen; submit in single-select mode
     * requires it to differ from -1.
     */
    private var lastSelectedPosition = -1
    var dataList = ArrayList<Data>()
    /**
     * Empty placeholder so the field is non-null until onViewCreated replaces it with an adapter
     * built from the arguments.
     */
    private var dropdownAdapter = DropdownAdapter(ArrayList(), false)
    var isFromActivity: Boolean? = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null && arguments!!.containsKey(AppConstants.FROMACTIVITY)) {
            isFromActivity = arguments?.getBoolean(AppConstants.FROMACTIVITY)
        }
        // With FROMACTIVITY true the host activity is the listener, otherwise the target fragment;
        // the nullable cast yields null when there is no target, and a host that does not
        // implement the interface throws ClassCastException.
        dropdownDialogListener = if (isFromActivity == true) {
            activity as DropdownDialogListener?
        } else {
            targetFragment as DropdownDialogListener?
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflates dialog_dropdown; rv_items and btn_submit are looked up in it during
        // onViewCreated.
        return inflater.inflate(R.layout.dialog_dropdown, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // OPTION_CLICKED becomes the title and the clickedItem callback argument, while
        // SELECTED_ITEMS names the row to pre-check.
        val selectedItems = arguments?.getString(AppConstants.OPTION_CLICKED)
        val selectedItem = arguments?.getString(AppConstants.SELECTED_ITEMS)
        val multiSelectAllowed = arguments?.getBoolean(AppConstants.MULTISELECT_ALLOWED)
        // ALL_ITEMS is required: if it or the arguments are missing, the !! throws
        // NullPointerException.
        allItemsList = arguments?.getStringArrayList(AppConstants.ALL_ITEMS)!!
        if (allItemsList.size > 0) {
            // Each string becomes a Data row with the string in both text fields, and a
            // case-insensitive match against SELECTED_ITEMS marks it checked. Example: items
            // [Male, Female, Other] with SELECTED_ITEMS "female" check row 1, set
            // lastSelectedPosition to 1 and seed the map with Female.
            for (i in allItemsList.indices) {
                if (allItemsList[i].equals(selectedItem, ignoreCase = true)) {
                    dataList.add(
                        Data(
                            allItemsList[i],
                            allItemsList[i],
                            true, 0
                        )
                    )
                    // The seed entry is keyed by Data.value, the same key taps in the list use.
                    lastSelectedPosition = i
                    selectedItemSet[allItemsList[i]] = Data(
                        allItemsList[i],
                        allItemsList[i],
                        true, 0
                    )
                } else {
                    dataList.add(Data(allItemsList[i], allItemsList[i], false, 0))
                }
            }
        }
        // The adapter's !! needs a non-null multiSelectAllowed, which getBoolean supplies whenever
        // arguments exist, returning false when the key is absent.
        dropdownAdapter = DropdownAdapter(dataList, multiSelectAllowed)
        requireView().findViewById<RecyclerView>(R.id.rv_items).adapter = dropdownAdapter
        requireView().findViewById<RecyclerView>(R.id.rv_items).layoutManager =
            LinearLayoutManager(activity)
        dialog?.setTitle(selectedItems)
        requireView().findViewById<Button>(R.id.btn_submit).setOnClickListener {
            // Multi-select needs at least one checked entry; single-select needs a selected
            // position, which an item pre-checked from the arguments also sets.
            if (if (multiSelectAllowed == true) selectedItemSet.isNotEmpty() else lastSelectedPosition != -1) {
                // The dialog is dismissed before the callback runs, and the map passed is whatever
                // selectedItemSet references now, which single-select taps may have replaced.
                dismiss()
                dropdownDialogListener?.onFinishGenderSelection(selectedItemSet, selectedItems)
            } else {
                Toast.makeText(context, "Please select atleast one option", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * As an inner class it reads and writes the fragment's selectedItemSet and
     * lastSelectedPosition directly, and items is the fragment's dataList, so checkStatus changes
     * persist in those Data objects.
     */
    inner class DropdownAdapter(
        private val items: List<Data>,
        private val multiSelectAllowed: Boolean?
    ) : RecyclerView.Adapter<DropdownAdapter.DropdownViewHolder>() {
        inner class DropdownViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val ll_item: LinearLayout = view.findViewById(R.id.ll_item)
            val tvItem: TextView = view.findViewById(R.id.tv_itemname)
            val cbItem: CheckBox = view.findViewById(R.id.cb_itemstate)
            val rbItem: RadioButton = view.findViewById(R.id.rb_itemstate)


        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DropdownViewHolder {
            val view: View = LayoutInflater.from(parent.context).inflate(
                R.layout.item_dropdown,
                parent, false
            )
            return DropdownViewHolder(view)
        }

        /**
         * The click lambdas capture position at bind time; notifyDataSetChanged in single-select
         * rebinds every row, which refreshes each lambda and radio state.
         */
        override fun onBindViewHolder(holder: DropdownViewHolder, @SuppressLint("RecyclerView") position: Int) {
            holder.tvItem.text = items[position].label
            if (multiSelectAllowed!!) {
                holder.rbItem.visibility = View.GONE
                holder.cbItem.visibility = View.VISIBLE
                // Removes any change listener left on a recycled check box, so setting isChecked
                // for this row triggers none.
                holder.cbItem.setOnCheckedChangeListener(null)
                holder.cbItem.isChecked = items[position].checkStatus
                // The check box and the whole row run the same toggle: flip checkStatus, sync the
                // box, then add or remove the entry by value. Example: tapping an unchecked Other
                // adds Other to the map, and tapping it again removes it.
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
                // Row taps repeat the check box toggle, so the whole row acts as a touch target.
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
                // The radio state follows lastSelectedPosition, which also marks a pre-checked
                // item.
                holder.rbItem.isChecked = lastSelectedPosition == position
                holder.rbItem.tag = position
                holder.rbItem.setOnClickListener {
                    // A fresh map drops any earlier choice, and the next line clears checkStatus
                    // on every other row, so at most the tapped row stays selected.
                    selectedItemSet = HashMap()
                    items.forEachIndexed { i, d -> if (i != position) d.checkStatus = false }
                    // A different row becomes the selection, while the same row, already checked,
                    // is deselected to -1 and leaves the map empty, so submit then shows the
                    // toast. Continuing the example: tapping Other (row 2) sets
                    // lastSelectedPosition to 2 and the map to {Other}; tapping Other again resets
                    // it to -1.
                    if (lastSelectedPosition != position) {
                        // Other items were cleared above, so an item tapped here is unchecked and
                        // becomes the selection.
                        if (!items[position].checkStatus) {
                            lastSelectedPosition = holder.adapterPosition
                            items[position].checkStatus = true
                            holder.rbItem.isChecked = items[position].checkStatus
                            selectedItemSet[items[position].value] = items[position]
                        } else {
                            lastSelectedPosition = -1
                            items[position].checkStatus = false
                            holder.rbItem.isChecked = items[position].checkStatus
                        }
                        // Rebinding all rows turns off the previously selected radio, whose index
                        // no longer equals lastSelectedPosition.
                        notifyDataSetChanged()
                    } else if (lastSelectedPosition == position) {
                        if (!items[position].checkStatus) {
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
                // Row taps run the same single-select logic as the radio button itself.
                holder.ll_item.setOnClickListener {
                    selectedItemSet = HashMap()
                    items.forEachIndexed { i, d -> if (i != position) d.checkStatus = false }
                    if (lastSelectedPosition != position) {
                        if (!items[position].checkStatus) {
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
                    } else if (lastSelectedPosition == position) {
                        if (!items[position].checkStatus) {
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
         * The count follows the list given at construction, so the placeholder adapter reports
         * zero.
         */
        override fun getItemCount(): Int {
            return items.size
        }
    }
}
