/*
 * Loads a list of countries from the API for a given type and shows it in a RecyclerView, with
 * checkboxes for multi-select or radio buttons for single-select, then passes the user's choice to
 * a listener when submit is pressed. onCreate reads the activity flag and allowed countries, then
 * resolves the listener. onViewCreated reads the remaining arguments, starts the request and wires
 * the submit button. callAPI fills dataList through one of three branches chosen by `from` and the
 * stored user type, then installs DropdownAdapter. The adapter's click handlers change checkStatus
 * on the shared Data objects and write the outer selectedItemSet and lastSelectedPosition, which
 * submit then hands over.
 */
package com.torbefen.onboarding.dialogs

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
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
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.retrofit.ApiHandler

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CountryDialogFragment : BaseDialog() {

    /**
     * Stays null when no activity or target fragment is set, in which case submit only dismisses.
     * A host that does not implement the interface makes the cast in onCreate throw
     * ClassCastException.
     */
    var dropdownDialogListener: DropdownDialogListener? = null

    interface DropdownDialogListener {
        /**
         * selectedItemSet is keyed by Data.value, and clickedItem is the OPTION_CLICKED argument,
         * which is also used as the dialog title.
         */
        fun onFinishSelectionCountry(selectedItemSet: HashMap<String, Data>, clickedItem: String?)
    }

    /**
     * Filled only by taps in the adapter, never by the preselection in callAPI, so a preselected
     * row is absent until the user taps it. Single-select replaces it with a new map on every tap,
     * so it holds at most one entry.
     */
    var selectedItemSet: HashMap<String, Data> = HashMap()
    var from = ""
    var allItemsList: ArrayList<String> = ArrayList()
    var allItemsPassed = ""

    /**
     * Index into the adapter's list of the checked radio row, where -1 means none. callAPI and the
     * adapter both write it, and onBindViewHolder reads it to decide which radio is checked.
     */
    private var lastSelectedPosition = -1
    var dataList: ArrayList<Data> = ArrayList()
    var countryType: String = AppConstants.COUNTRY_TYPE_COUNTRY
    var provinceDatList: ArrayList<Data> = ArrayList()
    /**
     * Placeholder with no rows until callAPI replaces it with one built on dataList.
     */
    private var dropdownAdapter: DropdownAdapter = DropdownAdapter(ArrayList(), false)
    var isFromActivity: Boolean? = false
    var allowedCountries = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this guard the flag keeps its default of false, so the listener comes from
        // targetFragment.
        if (arguments?.containsKey(AppConstants.FROMACTIVITY) == true) {
            isFromActivity = arguments?.getBoolean(AppConstants.FROMACTIVITY)
        }

        if (arguments?.containsKey(AppConstants.ALLOWED_COUNTRIES) == true) {
            allowedCountries =
                arguments?.getString(AppConstants.ALLOWED_COUNTRIES, "") ?: ""
        }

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
        return inflater.inflate(R.layout.dialog_dropdown, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val clickedOption = arguments?.getString(AppConstants.OPTION_CLICKED)
        val selectedItems = arguments?.getString(AppConstants.SELECTED_ITEMS)
        val multiselectAllowed = arguments?.getBoolean(AppConstants.MULTISELECT_ALLOWED)
        // A missing argument makes toString() on null yield the text "null", so these fields are
        // never Kotlin null.
        countryType = arguments?.getString(AppConstants.COUNTRY_TYPE).toString()
        allItemsPassed = arguments?.getString(AppConstants.ALL_ITEMS).toString()
        from = arguments?.getString(AppConstants.FROM).toString()
        requireView().findViewById<RecyclerView>(R.id.rv_items).layoutManager =
            LinearLayoutManager(activity)
        dialog?.setTitle(clickedOption)
        // The request is created here with countryType, and callAPI only awaits it.
        callAPI(
            ApiHandler.getApiService().countries(countryType),
            selectedItems,
            multiselectAllowed
        )
        // The dialog is dismissed before the callback runs, and the listener receives the live
        // map, not a copy.
        requireView().findViewById<Button>(R.id.btn_submit).setOnClickListener {
            dismiss()
            dropdownDialogListener?.onFinishSelectionCountry(selectedItemSet, clickedOption)
        }
    }

    private fun callAPI(
        request: Deferred<DialogRespModel>,
        selectedData: String?,
        multiSelectAllowed: Boolean?
    ) {
        // Every exit from the coroutine hides this again, whether on success, on a non-200 code or
        // false status, or on an exception.
        setProgressDialogShow()
        // Runs on the main dispatcher, so the result can be written straight into views.
        // GlobalScope does not cancel it when the fragment goes away.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val resp = request.await()
                setProgressDialogHide()
                // When the code is not 200 or status is false, nothing is shown and the list stays
                // empty, though the progress was already hidden above.
                if (resp.code == 200 && resp.status) {
                    // These two sources list every API country with no preselection and no
                    // filtering.
                    if (from == "Origin" || from == "all_countries") {
                        dataList.clear()
                        if (from == "all_countries") {
                            // A synthetic row labelled All Countries goes at index 0, ahead of the
                            // API rows.
                            val data = Data(
                                "All Countries",
                                "All Countries",
                                false,
                                1000
                            )
                            dataList.add(data)
                        }
                        dataList.addAll(resp.data.countries)
                    } else {
                        // The stored user type is compared ignoring case against the buddy and
                        // mentor types.
                        if (SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE)
                                .equals(AppConstants.USERTYPE_LOCAL_BUDDY, true) || SharedPrefsUtils.getStringPreference(
                                AppConstants.USERTYPE
                            )
                                .equals(AppConstants.USERTYPE_PROF_MENTOR, true)
                        ) {
                            // Buddies and mentors: preselect among the passed items, list only allowed countries
                            for (iterator in 0..(resp.data.countries.size - 1)) {
                                // This is a substring test on the raw argument. For example, id 4
                                // matches an allItemsPassed of "14,25", because "14" contains "4".
                                if (allItemsPassed.contains(
                                        resp.data.countries[iterator].country_id.toString(),
                                        ignoreCase = true
                                    )
                                ) {
                                    if (selectedData?.contains(
                                            resp.data.countries[iterator].value,
                                            ignoreCase = true
                                        ) == true
                                    ) {
                                        // There is no break, so several rows can be checked and
                                        // lastSelectedPosition ends on the last match, as an index
                                        // of the shown list once the loop is done.
                                        lastSelectedPosition = iterator
                                        resp.data.countries[iterator].checkStatus = true
                                    }
                                }
                                // An empty allowedCountries lists every country. Otherwise a
                                // country is kept when its label appears anywhere inside that
                                // string.
                                if (allowedCountries.isEmpty()) {
                                    dataList.add(resp.data.countries[iterator])
                                } else {
                                    if (allowedCountries.contains(
                                            resp.data.countries[iterator].label
                                        )
                                    ) {
                                        dataList.add(resp.data.countries[iterator])
                                    }
                                }

                            }
                            // Filtering shifts indices, so the position is found again in the
                            // shown list. For example, if API rows 0 to 4 come back, only rows 2
                            // and 4 are allowed and row 4 is checked, the loop leaves 4 but this
                            // gives 1. A checked row that was filtered out stays marked but is not
                            // counted, and -1 results if no shown row is checked.
                            lastSelectedPosition = dataList.indexOfLast { it.checkStatus }
                        } else {
                            // Only the first match is marked, because of the break. The rows are
                            // appended unchanged, so iterator is also the row's position in
                            // dataList as long as dataList starts empty.
                            if (selectedData != null) {
                                for (iterator in 0..(resp.data.countries.size - 1)) {
                                    if (selectedData.contains(
                                            resp.data.countries[iterator].value,
                                            ignoreCase = true
                                        )
                                    ) {
                                        lastSelectedPosition = iterator
                                        resp.data.countries[iterator].checkStatus = true
                                        break
                                    }
                                }
                            }
                            dataList.addAll(resp.data.countries)
                        }
                    }

                    // multiSelectAllowed is null only when the fragment has no arguments, because
                    // getBoolean returns false for a missing key. onBindViewHolder dereferences it
                    // with !!.
                    dropdownAdapter = DropdownAdapter(dataList, multiSelectAllowed)
                    requireView().findViewById<RecyclerView>(R.id.rv_items).adapter =
                        dropdownAdapter
                    setProgressDialogHide()
                }
            } catch (e: Throwable) {
                // Any failure of the request or its parsing hides the progress dialog, is logged
                // and ends the coroutine, without calling the listener.
                setProgressDialogHide()
                Log.e("CountryDialogFragment", "Country request failed", e)
                return@launch
            }
        }
    }

    /**
     * An inner class, so its handlers write the fragment's selectedItemSet and
     * lastSelectedPosition. items is the same list object as dataList, so checkStatus changes are
     * seen by both.
     */
    inner class DropdownAdapter(
        private val items: List<Data>,
        private val multiSelectAllowed: Boolean?
    ) : RecyclerView.Adapter<DropdownAdapter.DropdownViewHolder>() {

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

            // Membership is tested by label against AppConstants.NEW_COUNTRIES, which controls
            // whether the flag icon shows.
            if (AppConstants.NEW_COUNTRIES.contains(items[position].label)) {
                holder.iv_new_flag.visibility = View.VISIBLE
            } else {
                holder.iv_new_flag.visibility = View.GONE
            }

            if (multiSelectAllowed!!) {
                holder.rbItem.visibility = View.GONE
                holder.cbItem.visibility = View.VISIBLE
                // The box's state always comes from checkStatus on each bind. Selection is handled
                // by click listeners rather than checked-change listeners, so setting isChecked
                // here fires no handler.
                holder.cbItem.setOnCheckedChangeListener(null)
                holder.cbItem.isChecked = items[position].checkStatus

                // The CheckBox toggles itself on click, and the handler then sets isChecked from
                // the flipped checkStatus, so both agree. Checking adds the row to selectedItemSet
                // under its value, and unchecking removes it.
                holder.cbItem.setOnClickListener {
                    if (!items[position].checkStatus) {
                        items[position].checkStatus = true
                        holder.cbItem.isChecked = items[position].checkStatus
                        selectedItemSet.set(items[position].value, items[position])

                    } else {
                        items[position].checkStatus = false
                        holder.cbItem.isChecked = items[position].checkStatus
                        selectedItemSet.remove(items[position].value)
                    }
                }

                // A tap on the row does the same toggle as a tap on the box.
                holder.ll_item.setOnClickListener {
                    if (!items[position].checkStatus) {
                        items[position].checkStatus = true
                        holder.cbItem.isChecked = items[position].checkStatus
                        selectedItemSet.set(items[position].value, items[position])

                    } else {
                        items[position].checkStatus = false
                        holder.cbItem.isChecked = items[position].checkStatus
                        selectedItemSet.remove(items[position].value)
                    }
                }

            } else {
                holder.rbItem.visibility = View.VISIBLE
                holder.cbItem.visibility = View.GONE
                // The radio's state comes from lastSelectedPosition, not checkStatus. Several rows
                // preselected in callAPI therefore still show only one radio checked.
                holder.rbItem.isChecked = (lastSelectedPosition == position)
                holder.rbItem.tag = position
                // The previous selection is dropped by starting a fresh map, so tapping the
                // already-checked row leaves the map empty. position is the value captured at bind
                // time.
                holder.rbItem.setOnClickListener {
                    selectedItemSet = HashMap()
                    if (!items[position].checkStatus) {
                        // Clearing every flag keeps at most one row checked, including rows that
                        // callAPI preselected.
                        items.forEach { it.checkStatus = false }
                        lastSelectedPosition = holder.adapterPosition
                        items[position].checkStatus = true
                        holder.rbItem.isChecked = items[position].checkStatus
                        selectedItemSet.set(items[position].value, items[position])
                    } else {
                        lastSelectedPosition = -1
                        items[position].checkStatus = false
                        holder.rbItem.isChecked = items[position].checkStatus
                    }
                    // Rebinds every row so the radio of the previously checked row turns off.
                    notifyDataSetChanged()
                }

                // A tap on the row does the same select or deselect as a tap on the radio.
                holder.ll_item.setOnClickListener {
                    selectedItemSet = HashMap()
                    if (!items[position].checkStatus) {
                        items.forEach { it.checkStatus = false }
                        lastSelectedPosition = holder.adapterPosition
                        items[position].checkStatus = true
                        holder.rbItem.isChecked = items[position].checkStatus
                        selectedItemSet.set(items[position].value, items[position])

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
         * Looks up the views of one item_dropdown row once, so binding does not search for them
         * again.
         */
        inner class DropdownViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val ll_item: LinearLayout = view.findViewById(
                R.id.ll_item
            )
            val tvItem: TextView = view.findViewById(R.id.tv_itemname)
            val cbItem: CheckBox = view.findViewById(R.id.cb_itemstate)
            val rbItem: RadioButton = view.findViewById(R.id.rb_itemstate)
            val iv_new_flag: ImageView = view.findViewById(R.id.iv_new_flag)
        }
    }
}
