/*
 * Shows a dialog that lists years so the user can pick one or several, and hands the picked set to
 * a listener. onCreate chooses the listener from the host activity or the target fragment,
 * depending on an argument. onViewCreated decodes the year list from a JSON argument, restores
 * earlier picks from a string, and wires up the list and the submit button. The inner adapter
 * reads and changes the fragment's selectedItemSet and lastSelectedPosition on every tap, so the
 * map handed over on submit holds the latest picks.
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
import com.torbefen.onboarding.model.DropDownRespModel
import com.torbefen.utils.AppConstants
import java.lang.reflect.Type

class YearDialogFragment : DialogFragment() {

    /**
     * Set only in onCreate; when it is null, submit still dismisses the dialog and the callback is
     * skipped by the safe call.
     */
    private var dropdownDialogListener: DropdownDialogListener? = null

    var yearList: ArrayList<DropDownRespModel.Data.Dropdowninfo.Year> = ArrayList()
    var from: String = ""
    /**
     * Keyed by Year.value, so two years with the same value share one entry.
     */
    var selectedItemSet: HashMap<String, DropDownRespModel.Data.Dropdowninfo.Year> = HashMap()
    private var dropdownAdapter : DropdownAdapter = DropdownAdapter(ArrayList(), false)
    /**
     * -1 means no radio row is selected; this is read only when multi-select is off.
     */
    private var lastSelectedPosition: Int = -1

    /**
     * Filled from the SELECTED_ITEMS argument and matched against each year value by
     * case-insensitive substring when the view is built.
     */
    var selectedData : String = ""

    /**
     * Defaults to false, so without the FROMACTIVITY argument the listener is taken from
     * targetFragment.
     */
    var isFromActivity: Boolean? = false

    interface DropdownDialogListener {
        /**
         * Called once per submit, after dismiss, with the fragment's current selection map and the
         * OPTION_CLICKED argument.
         */
        fun onFinishSelectionYear(
            selectedItemSet: HashMap<String, DropDownRespModel.Data.Dropdowninfo.Year>,
            clickedItem: String?
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //get from arguments the bool variable whether the fragment is opened from activity or other fragment
        if(arguments != null && arguments?.containsKey(AppConstants.FROMACTIVITY) == true) {
            isFromActivity = arguments?.getBoolean(AppConstants.FROMACTIVITY)
        }

        // The chosen host is cast to the listener type; if that host is null, the listener stays
        // null.
        dropdownDialogListener = if (isFromActivity == true) {
            activity as DropdownDialogListener?
        } else {
            targetFragment as DropdownDialogListener?
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.dialog_dropdown, container)

    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val clickedItem = arguments?.getString(AppConstants.OPTION_CLICKED)

         selectedData = arguments?.getString(AppConstants.SELECTED_ITEMS).toString()

        // Chooses checkbox rendering (true) or radio rendering in the adapter.
        var multiSelectAllowed = arguments?.getBoolean(AppConstants.MULTISELECT_ALLOWED)

        val gson = Gson()

        val lstOfItemString: String? = arguments?.getString(AppConstants.ALL_ITEMS)
        // If the argument is missing or empty, yearList keeps its earlier contents, which start
        // empty, and the dialog shows no rows.
        if (lstOfItemString != null && lstOfItemString.isNotEmpty()) {
            val type: Type = object : TypeToken<ArrayList<DropDownRespModel.Data.Dropdowninfo.Year>?>() {}.type
            yearList = gson.fromJson(lstOfItemString, type)
        }

        // to restore last selected state
        for (index in yearList.indices) {
            // Case-insensitive substring match. In single-select the first year in list order wins
            // and only one item is marked; in multi-select every matching year is marked. With
            // values "2019" and "2020" and selectedData "2020", index 1 is restored. Restored items
            // are also put in selectedItemSet, so submitting without a tap reports them.
            if (selectedData.contains(yearList[index].value, ignoreCase = true)) {
                // In multi-select this ends up at the last match, but only radio mode reads it.
                lastSelectedPosition = index
                yearList[index].checkStatus = true
                selectedItemSet[yearList[index].value] = yearList[index]
                if (multiSelectAllowed != true) break
            }
        }

        from = arguments?.getString(AppConstants.FROM).toString()


        requireView().findViewById<RecyclerView>(R.id.rv_items).layoutManager = LinearLayoutManager(activity)
        // The adapter gets the same list object, so the checkStatus flags restored above appear on
        // the first bind.
        dropdownAdapter = DropdownAdapter(yearList, multiSelectAllowed)
        requireView().findViewById<RecyclerView>(R.id.rv_items).adapter = dropdownAdapter

        dialog?.setTitle(clickedItem)

        // The listener gets the map object itself, as the adapter left it after the last tap.
        requireView().findViewById<Button>(R.id.btn_submit).setOnClickListener {
                dismiss()
                dropdownDialogListener?.onFinishSelectionYear(selectedItemSet,clickedItem)
        }
    }

    // Inner class for Dropdown Adapter
    inner class DropdownAdapter(
        private val items: List<DropDownRespModel.Data.Dropdowninfo.Year>,
        private val multiSelectAllowed: Boolean?
    ) : RecyclerView.Adapter<DropdownAdapter.DropdownViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DropdownViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_dropdown, parent, false)
            return DropdownViewHolder(view)
        }

        inner class DropdownViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val ll_item: LinearLayout = view.findViewById(R.id.ll_item)
            val tvItem: TextView = view.findViewById(R.id.tv_itemname)
            val cbItem: CheckBox = view.findViewById(R.id.cb_itemstate)
            val rbItem: RadioButton = view.findViewById(R.id.rb_itemstate)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: DropdownViewHolder, position: Int) {
            holder.tvItem.text = items[position].label

            // Checkbox mode, where any number of rows may be checked and each tap toggles one row.
            if (multiSelectAllowed!!) {
                holder.rbItem.visibility = View.GONE
                holder.cbItem.visibility = View.VISIBLE

                // Clears any checked-change listener left on a recycled view, so setting isChecked
                // for this row fires no callback.
                holder.cbItem.setOnCheckedChangeListener(null)

                holder.cbItem.isChecked = items[position].checkStatus

                // Tapping the box and tapping the row share the same toggle. Example: tapping an
                // unchecked "2020" sets its flag and adds "2020" to the map; tapping it again
                // clears the flag and removes the entry.
                holder.cbItem.setOnClickListener(View.OnClickListener {
                    if (!items[position].checkStatus) {
                        items[position].checkStatus = true
                        holder.cbItem.isChecked = items[position].checkStatus
                        selectedItemSet[items[position].value] = items[position]
                    } else {
                        items[position].checkStatus = false
                        holder.cbItem.isChecked = items[position].checkStatus
                        selectedItemSet.remove(items[position].value)
                    }
                })
                holder.ll_item.setOnClickListener(View.OnClickListener {
                    if (!items[position].checkStatus) {
                        items[position].checkStatus = true
                        holder.cbItem.isChecked = items[position].checkStatus
                        selectedItemSet[items[position].value] = items[position]
                    } else {
                        items[position].checkStatus = false
                        holder.cbItem.isChecked = items[position].checkStatus
                        selectedItemSet.remove(items[position].value)
                    }
                })
            } else {
                holder.rbItem.visibility = View.VISIBLE
                holder.cbItem.visibility = View.GONE

                // The radio state comes from lastSelectedPosition, not from the item's
                // checkStatus.
                holder.rbItem.isChecked = lastSelectedPosition == position

                holder.rbItem.tag = position
                holder.rbItem.setOnClickListener(View.OnClickListener {
                    // A new map on every tap keeps single-select to at most one entry. Deselecting
                    // leaves the map empty.
                    selectedItemSet = HashMap()

                    if (!items[position].checkStatus) {
                        // Clears the earlier pick's flag; the range check skips this when
                        // lastSelectedPosition is -1.
                        if (lastSelectedPosition in items.indices) items[lastSelectedPosition].checkStatus = false
                        // The adapter position is stored here, while the flags use the position
                        // captured when the row was bound.
                        lastSelectedPosition = holder.getAdapterPosition()
                        items[position].checkStatus = true
                        holder.rbItem.isChecked = items[position].checkStatus
                        selectedItemSet[items[position].value] = items[position]
                    } else {
                        // Tapping the selected row again deselects it, leaving no radio checked.
                        lastSelectedPosition = -1
                        items[position].checkStatus = false
                        holder.rbItem.isChecked = items[position].checkStatus
                    }

                    // Rebinds every row so the previously checked radio is redrawn unchecked.
                    // Example: pick index 0, then index 2; index 0's flag is cleared,
                    // lastSelectedPosition becomes 2, and after the rebind only row 2 shows
                    // checked.
                    notifyDataSetChanged()
                })
                // A tap on the row does the same as a tap on its radio button.
                holder.ll_item.setOnClickListener(View.OnClickListener {
                    selectedItemSet = HashMap()
                    if (!items[position].checkStatus) {
                        if (lastSelectedPosition in items.indices) items[lastSelectedPosition].checkStatus = false
                        lastSelectedPosition = holder.getAdapterPosition()
                        items[position].checkStatus = true
                        holder.rbItem.isChecked = items[position].checkStatus
                        selectedItemSet[items[position].value] = items[position]
                    } else {
                        lastSelectedPosition = -1
                        items[position].checkStatus = false
                        holder.rbItem.isChecked = items[position].checkStatus
                    }

                    notifyDataSetChanged()
                })
            }
        }
    }
}
