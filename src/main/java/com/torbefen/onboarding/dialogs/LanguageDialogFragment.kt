/*
 * Shows a searchable dialog of languages fetched from the server and hands the chosen entries back
 * to its host when Submit is tapped. onCreate picks the listener, onViewCreated reads the
 * arguments, starts the request and wires the submit button and search box, and callAPI marks
 * preselected entries before installing DropdownAdapter. The adapter shows checkboxes for
 * multi-select or radio buttons for single-select, and each tap updates both Data.checkStatus and
 * selectedItemSet, the map handed back on submit. ValueFilter narrows the shown list by label and
 * recomputes lastSelectedPosition, which decides which radio is checked.
 */
package com.torbefen.onboarding.dialogs

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Filter
import android.widget.Filterable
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
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.Locale

class LanguageDialogFragment : BaseDialog() {

    /**
     * Placeholder adapter over an empty list, replaced in callAPI once data arrives; keeping the
     * field non-null lets the search box call filter before the response, which then filters an
     * empty list.
     */
    private var dropdownAdapter: DropdownAdapter = DropdownAdapter(ArrayList(), false)
    var dropdownDialogListener: DropdownDialogListener? = null
    var allItemsPassed: String = ""
    var from: String = ""
    /**
     * Position, within the currently shown (possibly filtered) list, of the single-selected row,
     * or -1 when none; only single-select binding reads it.
     */
    private var lastSelectedPosition = -1
    var dataList: ArrayList<Data> = ArrayList()

    /**
     * Keyed by Data.value, so selecting the same value twice keeps one entry; in single-select
     * mode each tap replaces this map with a new one.
     */
    var selectedItemSet: HashMap<String, Data> = HashMap()
    var isFromActivity: Boolean? = false


    interface DropdownDialogListener {
        fun onFinishSelectionLanguage(selectedItemSet: HashMap<String, Data>, clickedItem: String?)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_dropdown_with_search, container)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The flag is read only when present, so without the key the listener comes from the
        // target fragment.
        if (arguments?.containsKey(AppConstants.FROMACTIVITY) == true) {
            isFromActivity = arguments?.getBoolean(AppConstants.FROMACTIVITY)
        }
        // The chosen host must implement DropdownDialogListener; a non-null host that does not
        // makes the cast throw a ClassCastException, while a null host leaves the listener null.
        dropdownDialogListener = if (isFromActivity == true) {
            activity as DropdownDialogListener?
        } else {
            targetFragment as DropdownDialogListener?
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        val clickedItem = arguments?.getString(AppConstants.OPTION_CLICKED)
        val selectedItem = arguments?.getString(AppConstants.SELECTED_ITEMS)
        val isMultipleAllowed = arguments?.getBoolean(AppConstants.MULTISELECT_ALLOWED)
        // If the argument is absent, toString on the null String? yields the text "null", not an
        // empty value.
        allItemsPassed = arguments?.getString(AppConstants.ALL_ITEMS).toString()
        from = arguments?.getString(AppConstants.FROM).toString()

        view.findViewById<RecyclerView>(R.id.rv_items).layoutManager = LinearLayoutManager(activity)

        dialog?.setTitle(clickedItem)

        // The language request is started here and awaited inside callAPI, so the list appears
        // only after the response.
        callAPI(ApiHandler.getApiService().getLanguages(), selectedItem, isMultipleAllowed, AppConstants.OPTION_LANGUAGES)

        view.findViewById<Button>(R.id.btn_submit).setOnClickListener {
            // The dialog is dismissed first and the listener then receives the current map, which
            // reflects every tap made before Submit.
            dismiss()
            dropdownDialogListener?.onFinishSelectionLanguage(selectedItemSet, clickedItem)
        }

        view.findViewById<EditText>(R.id.et_search).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Filtering changes which item sits at each position, so the stored position is
                // cleared here and found again from checkStatus when the narrowed list is published.
                lastSelectedPosition = -1
                if (dropdownAdapter != null) dropdownAdapter.filter.filter(s)
            }
        })



    }

    private fun callAPI(req: Deferred<DialogRespModel>, selectedItem: String?,
                        isMultipleAllowed: Boolean?,option:String) {
        setProgressDialogShow()
        // Runs on the main dispatcher so the adapter and progress calls touch views on the UI
        // thread, while await suspends instead of blocking it.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val request =req.await()
                setProgressDialogHide()
                // Any other code or a false status leaves the placeholder adapter in place, so the
                // dialog stays empty.
                if (request.code == 200 && request.status) {
                    dataList=request.data.languages

                    // Example: "English, hindi" becomes ["English", "hindi"] after trimming. A
                    // null selectedItem makes the !! throw, which lands in the catch below, so no
                    // list is shown.
                    val list: ArrayList<String> = ArrayList(selectedItem?.split(",")?.map { it.trim() }!!)
                    if (list.size > 0) {
                        for (i in 0 until dataList.size) {
                            for (selItem in list) {
                                // Matching is against Data.value, not the label, and ignores case,
                                // so "hindi" matches a value of "Hindi".
                                if (dataList[i].value.equals(selItem, ignoreCase = true)) {
                                    dataList[i].checkStatus = true
                                    selectedItemSet[dataList[i].value] = dataList[i]
                                    // Ends up as the highest matched index; with "English,Hindi"
                                    // matched at 0 and 3 it is 3, so in single-select mode only
                                    // row 3 shows a checked radio.
                                    lastSelectedPosition = i
                                    break
                                }
                            }
                        }
                    }
                    // The adapter is created only after check states are set, so the first bind
                    // already shows preselected rows.
                    dropdownAdapter = DropdownAdapter(dataList, isMultipleAllowed)
                    view?.findViewById<RecyclerView>(R.id.rv_items)!!.adapter = dropdownAdapter
                    setProgressDialogHide()
                }
            } catch (e: Throwable) {
                // Any failure, including a view that is gone by the time the response arrives,
                // ends here with the progress hidden and the error logged.
                setProgressDialogHide()
                Log.e("LanguageDialogFragment", "Language request failed", e)
            }
        }
    }

    inner class DropdownAdapter(
        private var items: List<Data>,
        multiSelectAllowed: Boolean?
    ) : RecyclerView.Adapter<DropdownAdapter.DropdownViewHolder>(), Filterable {
        private val multiSelectAllowed: Boolean? = multiSelectAllowed
        /**
         * Full unfiltered list; every search starts from it rather than from the narrowed list,
         * and single-select clears check states across all of it.
         */
        var filterData: List<Data> = items
        var valueFilter: ValueFilter? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DropdownViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_dropdown, parent, false)
            return DropdownViewHolder(view)
        }

        override fun onBindViewHolder(holder: DropdownViewHolder, position: Int) {
            holder.tvItem.text = items[position].label

            // Mode is fixed per adapter; a null value here throws, and it is null only when the
            // fragment has no arguments.
            if (multiSelectAllowed!!) {
                holder.rbItem.visibility = View.GONE
                holder.cbItem.visibility = View.VISIBLE
                // Taps are handled through OnClickListener, so setting isChecked during binding
                // changes no selection state.
                holder.cbItem.setOnCheckedChangeListener(null)
                holder.cbItem.isChecked = items[position].checkStatus

                // position is the one captured at bind time; filtering calls notifyDataSetChanged,
                // so holders are rebound and this index keeps pointing into the current items.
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

                // A tap anywhere on the row toggles the same way as a tap on the checkbox and
                // keeps the box in step.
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
                // The radio's state comes only from lastSelectedPosition, not from checkStatus, so
                // a rebind after notifyDataSetChanged unchecks every other row.
                holder.rbItem.isChecked = lastSelectedPosition == position
                holder.rbItem.tag = position
                holder.rbItem.setOnClickListener {

                    // Single-select keeps at most one entry, so the previous selection is
                    // discarded before the tapped row is evaluated.
                    selectedItemSet = HashMap()

                    if (lastSelectedPosition != position) {
                        // Clearing filterData also reaches rows hidden by the search. Example:
                        // English is selected, the user searches "hi", so lastSelectedPosition
                        // becomes -1; tapping Hindi at position 0 clears English and selects only
                        // Hindi.
                        filterData.forEach { it.checkStatus = false }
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

                // A tap anywhere on the row runs the same steps as a tap on the radio button.
                holder.ll_item.setOnClickListener {

                    selectedItemSet = HashMap()

                    if (lastSelectedPosition != position) {
                        filterData.forEach { it.checkStatus = false }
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
         * Counts the shown list, so it shrinks while a search is active.
         */
        override fun getItemCount(): Int {
            return items.size
        }


        /**
         * Returns a filter that can be used to constrain data with a filtering
         * pattern.
         */
        override fun getFilter(): Filter {

            // One filter instance is created lazily and reused for every search.
            if (valueFilter == null) {
                valueFilter = ValueFilter()
            }
            return valueFilter!!
        }

        inner class DropdownViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val ll_item: LinearLayout = view.findViewById(R.id.ll_item)
            val tvItem: TextView = view.findViewById(R.id.tv_itemname)
            val cbItem: CheckBox = view.findViewById(R.id.cb_itemstate)
            val rbItem: RadioButton = view.findViewById(R.id.rb_itemstate)
        }


        inner class ValueFilter : Filter() {
            // Invoked in a background thread
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val results = FilterResults()

                // With constraint, we filter based on the filter constraint (search text)
                if (constraint != null && constraint.isNotEmpty()) {

                    val filterList: ArrayList<Data> = ArrayList()
                    for (i in filterData){
                        // Case-insensitive substring match on the label in the default locale;
                        // "en" keeps both "English" and "French".
                        if (i.label.lowercase(Locale.getDefault()).contains(constraint.toString().lowercase(Locale.getDefault())) ) {
                            filterList.add(i)
                        }
                    }

                    results.count = filterList.size
                    results.values = filterList
                } else {
                    // Without constraint, return all the data
                    results.count = filterData.size
                    // An empty search returns the full list itself, restoring every row.
                    results.values = filterData
                }
                return results
            }

            @Suppress("UNCHECKED_CAST")
            // Invoked in the UI thread to publish the filtering results in the user interface
            override fun publishResults(constraint: CharSequence, results: FilterResults) {
                // performFiltering stores a List<Data> in values on both paths, which is what this
                // cast expects.
                items = results.values as List<Data>
                // Rebuilt from check states because positions shift after filtering; -1 when no
                // checked item is in the shown list.
                lastSelectedPosition = items.indexOfFirst { it.checkStatus }
                notifyDataSetChanged()
            }
        }

    }

}
