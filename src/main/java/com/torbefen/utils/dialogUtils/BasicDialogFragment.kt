/*
 * Shows a titled single-choice list in a dialog and reports the chosen item back to the caller.
 * Arguments supply the title, the items, the previously chosen text and a flag saying whether the
 * host activity or the target fragment receives the result; onCreate resolves that listener.
 * onViewCreated preselects the row matching the earlier choice, and row clicks in the adapter
 * toggle lastSelectedPosition and rebuild selectedItemSet. Submit either warns when nothing is
 * chosen or dismisses and hands the map to the listener.
 */
package com.torbefen.utils.dialogUtils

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

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torbefen.R
import com.torbefen.base.BaseDialog
import com.torbefen.utils.AppConstants

import java.util.HashMap

class BasicDialogFragment : BaseDialog() {

    var clickedItem: String? = null
    var dropdownDialogListener: DropdownDialogListener? = null
    /**
     * Holds at most one entry, keyed by the selected position as a string and valued by that
     * item's text. For example, choosing the third item gives {"2" to its text}. The map is empty
     * when nothing is selected.
     */
    var selectedItemSet: HashMap<String, String> = HashMap()
    var fromActivity: Boolean? = false
    /**
     * Index of the checked row, or -1 when none is checked; submit refuses to finish on -1, and
     * every bind compares each row against it.
     */
    private var lastSelectedPosition = -1
    private var dropdownAdapter: DropdownAdapter = DropdownAdapter(ArrayList())
    var selectedData: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        fromActivity = arguments?.getBoolean(AppConstants.FROMACTIVITY)

        // The cast allows null, so a missing host gives a null listener and the result is dropped.
        // A host that does not implement the interface makes the cast throw.
        dropdownDialogListener = if (fromActivity == true) activity as DropdownDialogListener?
        else targetFragment as DropdownDialogListener?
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
        clickedItem = arguments?.getString(AppConstants.OPTION_CLICKED)
        val allItemsList = arguments?.getStringArrayList(AppConstants.ALLITEMSLIST)
        selectedData = arguments?.getString(AppConstants.SELECTED_ITEMS)

        requireView().findViewById<RecyclerView>(R.id.rv_items).layoutManager = LinearLayoutManager(activity)

        dialog?.setTitle(clickedItem)

        if (allItemsList != null) {
            // Matching ignores case, and a null selectedData matches nothing. If several items
            // match, the last one wins, because each match replaces the map.
            for ((index, item) in allItemsList.withIndex()) {
                if (item.equals(selectedData, true)) {
                    lastSelectedPosition = index
                    selectedItemSet = HashMap()
                    selectedItemSet[lastSelectedPosition.toString()] = allItemsList[lastSelectedPosition] ?: ""
                }
            }
        }

        dropdownAdapter = DropdownAdapter(allItemsList)
        requireView().findViewById<RecyclerView>(R.id.rv_items).adapter = dropdownAdapter

        requireView().findViewById<Button>(R.id.btn_submit).setOnClickListener {
            if (lastSelectedPosition == -1) {
                // nothing selected yet
                if (clickedItem?.equals(AppConstants.OPTION_TOPIC, true) == true){
                    Toast.makeText(context, getString(R.string.please_select_topic), Toast.LENGTH_LONG).show()
                }else{
                    Toast.makeText(context,
                            getString(R.string.please_select_an_item),
                            Toast.LENGTH_LONG).show()
                }
            } else {
                dismiss()
                dropdownDialogListener?.onFinishSelectionItem(selectedItemSet, clickedItem)
            }
        }

    }

    inner class DropdownAdapter(private val items: List<String>?) :
            RecyclerView.Adapter<DropdownAdapter.DropdownViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DropdownViewHolder {
            val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.item_dropdown, parent, false)
            return DropdownViewHolder(view)
        }

        override fun getItemCount(): Int {
            return items?.size ?: 0
        }

        override fun onBindViewHolder(holder: DropdownViewHolder, position: Int) {
            holder.tvItem.text = items?.get(position) ?: ""

            holder.rbItem.visibility = View.VISIBLE
            holder.cbItem.visibility = View.GONE

            // Rows are recycled, so each bind must reset the checked state rather than only set it
            // for the chosen row.
            holder.rbItem.isChecked = (lastSelectedPosition == position)
            holder.rbItem.tag = position

            holder.rbItem.setOnClickListener {
                // Building a new map on each click means that unchecking leaves it empty and a new
                // choice replaces any earlier one.
                selectedItemSet = HashMap()
                if (lastSelectedPosition == position) {
                    // unchecking
                    lastSelectedPosition = -1
                } else {
                    // changing lastSelectedPosition
                    lastSelectedPosition = position
                    selectedItemSet[lastSelectedPosition.toString()] = items?.get(lastSelectedPosition) ?: ""
                }
                // Redraws every row so that the previously checked radio button is cleared.
                notifyDataSetChanged()
            }

            // A tap anywhere on the row behaves exactly like a tap on its radio button.
            holder.ll_item.setOnClickListener {
                selectedItemSet = HashMap()
                if (lastSelectedPosition == position) {
                    // unchecking
                    lastSelectedPosition = -1
                } else {
                    // changing lastSelectedPosition
                    lastSelectedPosition = position
                    selectedItemSet[lastSelectedPosition.toString()] = items?.get(lastSelectedPosition) ?: ""
                }
                notifyDataSetChanged()
            }

        }

        inner class DropdownViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val ll_item: LinearLayout = view.findViewById(R.id.ll_item)
            val tvItem: TextView = view.findViewById(R.id.tv_itemname)
            val cbItem: CheckBox = view.findViewById(R.id.cb_itemstate)
            val rbItem: RadioButton = view.findViewById(R.id.rb_itemstate)
        }
    }

    interface DropdownDialogListener {
        /**
         * Called only when submit runs with a selection; the map is the dialog's live field, and
         * clickedItem is the title argument passed back unchanged.
         */
        fun onFinishSelectionItem(selectedItemSet: HashMap<String, String>, clickedItem: String?)
    }
}
