/*
 * Shows a searchable list of universities in a dialog and reports the user's choice back to
 * whoever opened it. onCreate picks the listener, either the host activity or the target fragment,
 * from the FROMACTIVITY argument. onViewCreated reads the remaining arguments and calls callAPI,
 * which builds a country string from the stored account info, awaits the server list on the main
 * thread and installs a DropdownAdapter. Row taps change each University's checkStatus, the shared
 * selectedItemSet and lastSelectedPosition. Typing in the search box filters the adapter, and the
 * submit button dismisses the dialog and hands selectedItemSet to the listener.
 */
package com.torbefen.utils.dialogUtils

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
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

import com.google.gson.Gson
import com.torbefen.R
import com.torbefen.base.BaseDialog
import com.torbefen.userprofile.model.University
import com.torbefen.userprofile.model.UserAccountInfoModel
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.retrofit.ApiHandler

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import retrofit2.HttpException

class UniversityDialogFragment : BaseDialog() {

    var isFromActivity: Boolean? = false
    var from: String = ""
    /**
     * Index of the single-choice row in the adapter's current items, or -1 for none. callAPI sets
     * it when pre-selecting, radio taps change it, and a search resets it.
     */
    private var lastSelectedPosition : Int = -1
    /**
     * Kept so onDestroyView can cancel the request coroutine.
     */
    private var apiJob: Job? = null
    
    var dropdownDialogListener: DropdownDialogListener? = null
    var dataList: ArrayList<University> = ArrayList()
    /**
     * Keyed by university name, so two universities with the same name share one entry.
     * Single-choice taps replace the whole map.
     */
    var selectedItemSet: HashMap<String, University> = HashMap()
    /**
     * Starts with an empty list, so a search typed before the response arrives filters nothing.
     * callAPI replaces this adapter once data arrives.
     */
    private var dropdownAdapter = DropdownAdapter(ArrayList(), isFromActivity)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // opened from an activity or from a fragment
        if (arguments?.containsKey(AppConstants.FROMACTIVITY) == true) {
            isFromActivity = arguments?.getBoolean(AppConstants.FROMACTIVITY)
        }

        // Deciding the nature of our calling interface
        dropdownDialogListener = if (isFromActivity == true) {
            activity as DropdownDialogListener?

        } else {
            targetFragment as DropdownDialogListener?
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.dialog_dropdown_with_search, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val optionClicked = arguments?.getString(AppConstants.OPTION_CLICKED)
        val selectedItems = arguments?.getString(AppConstants.SELECTED_ITEMS)
        val multiSelectAllowed = arguments?.getBoolean(AppConstants.MULTISELECT_ALLOWED)
        // Calling toString on a missing value gives the text "null", not an empty string.
        from = arguments?.getString(AppConstants.FROM).toString()

        view.findViewById<RecyclerView>(R.id.rv_items).layoutManager =
            LinearLayoutManager(activity)

        // setting header title
        dialog?.setTitle(optionClicked)

        // Api call integrate
        optionClicked?.let {
            callAPI(selectedItems, multiSelectAllowed)

        }

        view.findViewById<Button>(R.id.btn_submit).setOnClickListener {
            dismiss()
            // Whatever is in selectedItemSet at tap time is delivered, together with the dialog
            // title, after the dialog is dismissed.
            dropdownDialogListener?.onFinishSelectionUniversity(selectedItemSet,optionClicked)

        }

        // Interface to get data on text changed of Search bar
        view.findViewById<EditText>(R.id.et_search)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(charSeq: CharSequence?, p1: Int, p2: Int, p3: Int) {}
                override fun onTextChanged(charSeq: CharSequence?, p1: Int, p2: Int, p3: Int) {}

                // Data filter in adapter on Text Changed
                override fun afterTextChanged(charSeq: Editable?) {
                    // Filtering changes which item sits at each index, so a stored radio index
                    // would point at a different row. It is cleared instead.
                    lastSelectedPosition = -1
                    dropdownAdapter.filter.filter(charSeq)
                }
            })
    }



    override fun onDestroyView() {
        apiJob?.cancel()
        super.onDestroyView()
    }

    interface DropdownDialogListener {
        /**
         * Receives the selected universities keyed by name, and the OPTION_CLICKED value used as
         * the dialog title.
         */
        fun onFinishSelectionUniversity(selectedItemSet: HashMap<String, University>, clickedItem: String?)
    }

    inner class DropdownAdapter(
        private var items: List<University>,
        private val multiSelectAllowed: Boolean?
    ) :
        RecyclerView.Adapter<DropdownAdapter.DropdownViewHolder>(), Filterable {
        /**
         * Created lazily by getFilter and reused for every search.
         */
        var valueFilter: ValueFilter? = null
        /**
         * Holds the list the adapter was built with, while items is swapped for filter results.
         * Each search therefore starts from the full list rather than the previous result.
         */
        var filterData: List<University> = items

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DropdownViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_dropdown, parent, false)
            return DropdownViewHolder(view)
        }

        override fun getItemCount() = items.size

        @SuppressLint("NotifyDataSetChanged")
        override fun onBindViewHolder(holder: DropdownViewHolder, position: Int) {
            holder.tvItem.text = items[position].name

            // multiSelectAllowed must be non-null here.
            if (multiSelectAllowed!!) {
                // checkbox
                holder.rbItem.visibility = View.GONE
                holder.cbItem.visibility = View.VISIBLE
                // Removing the checked-change listener first means setting isChecked on a recycled
                // row fires no stale callback.
                holder.cbItem.setOnCheckedChangeListener(null)
                holder.cbItem.isChecked = items[position].checkStatus
                // Tapping the checkbox toggles the item. It sets the new checkStatus, mirrors it
                // on the box, and adds or removes the item by name in selectedItemSet.
                holder.cbItem.setOnClickListener {
                    if (!items[position].checkStatus) {
                        items[position].checkStatus = true
                        holder.cbItem.isChecked = items[position].checkStatus
                        selectedItemSet[items[position].name] = items[position]
                    } else {
                        items[position].checkStatus = false
                        holder.cbItem.isChecked = items[position].checkStatus
                        selectedItemSet.remove(items[position].name)
                    }
                }

                // Tapping anywhere on the row toggles exactly like tapping the checkbox.
                holder.ll_item.setOnClickListener {
                    if (!items[position].checkStatus) {
                        items[position].checkStatus = true
                        holder.cbItem.isChecked = items[position].checkStatus
                        selectedItemSet[items[position].name] = items[position]
                    } else {
                        items[position].checkStatus = false
                        holder.cbItem.isChecked = items[position].checkStatus
                        selectedItemSet.remove(items[position].name)
                    }
                }


            } else {
                // radiobutton
                holder.rbItem.visibility = View.VISIBLE
                holder.cbItem.visibility = View.GONE

                // The radio state comes from lastSelectedPosition, not checkStatus. If
                // lastSelectedPosition is 3, only row 3 shows checked.
                holder.rbItem.isChecked = lastSelectedPosition == position
                holder.rbItem.tag=position
                holder.rbItem.setOnClickListener {
                    // A fresh map means at most one entry. Tapping the already-selected row clears
                    // lastSelectedPosition and leaves the map empty.
                    selectedItemSet = HashMap()
                    if (lastSelectedPosition != holder.adapterPosition) {
                        lastSelectedPosition = holder.adapterPosition
                        items[position].checkStatus = true
                        holder.rbItem.isChecked = items[position].checkStatus
                        selectedItemSet[items[position].name] = items[position]
                    } else {
                        lastSelectedPosition = -1
                        items[position].checkStatus = false
                        holder.rbItem.isChecked = items[position].checkStatus
                    }
                    // Rebinding every row unchecks the previously selected radio, because its
                    // state is recomputed from lastSelectedPosition.
                    notifyDataSetChanged()
                }




                // A row tap repeats the radio button's logic, so either target selects or
                // deselects.
                holder.ll_item.setOnClickListener {
                    selectedItemSet = HashMap()
                    if (lastSelectedPosition != holder.adapterPosition) {
                        lastSelectedPosition = holder.adapterPosition
                        items[position].checkStatus = true
                        holder.rbItem.isChecked = items[position].checkStatus
                        selectedItemSet[items[position].name] = items[position]
                    } else {
                        lastSelectedPosition = -1
                        items[position].checkStatus = false
                        holder.rbItem.isChecked = items[position].checkStatus

                    }
                    notifyDataSetChanged()
                }
            }
        }

        override fun getFilter(): Filter {
            if (valueFilter == null) {
                valueFilter = ValueFilter()
            }
            return valueFilter as ValueFilter
        }

        inner class DropdownViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val ll_item: LinearLayout = view.findViewById(R.id.ll_item)
            val tvItem: TextView = view.findViewById(R.id.tv_itemname)
            val cbItem: CheckBox = view.findViewById(R.id.cb_itemstate)
            val rbItem: RadioButton = view.findViewById(R.id.rb_itemstate)
        }

        inner class ValueFilter : Filter() {
            // Invoked in a worker thread to filter the data according to the
            // constraint.
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val results = FilterResults()
                // Matching is a case-insensitive substring test in the default locale. For
                // example, "tech" keeps "Technical University". An empty or null constraint
                // returns the full filterData.
                if (constraint != null && constraint.isNotEmpty()) {
                    val list: MutableList<University> = ArrayList()
                    for (i in filterData.indices) {
                        if (filterData[i].name.lowercase(Locale.getDefault()).contains(constraint.toString().lowercase(Locale.getDefault()))) {
                            list.add(filterData[i])
                        }
                    }
                    results.values = list
                    results.count = list.size
                } else {
                    results.values = filterData
                    results.count = filterData.size
                }
                return results
            }

            // Invoked in the UI thread to publish the filtering results in the
            // user interface.
            override fun publishResults(constraint: CharSequence, results: FilterResults) {
                // The results replace the displayed list, and every row is rebound.
                items = results.values as List<University>
                notifyDataSetChanged()
            }
        }

    }

    /**
     * Fetches the universities for the user's country (or countries) and shows them in the list,
     * pre-checking the first one contained in the selected data.
     * @param selectedList
     * @param multiSelectAllowed
     */
    private fun callAPI(selectedList: String?, multiSelectAllowed: Boolean?) {
        // Works only when the stored account info parses. When it is null, no progress dialog is
        // shown and no request is made.
        val apiService = ApiHandler.getApiService()

        val sharedPrefsGson: UserAccountInfoModel? = Gson().fromJson(
            SharedPrefsUtils.getStringPreference(
                AppConstants.ACCOUNT_INFO
            ), UserAccountInfoModel::class.java
        )

        var countryStr : String

        sharedPrefsGson?.let {
            setProgressDialogShow()

            // For these user types the arrival country is used, with spaces turned into
            // underscores. For example, "New Zealand" becomes "New_Zealand", and a missing value
            // becomes "".
            if (UtilFunctions.isUserTypeStudentPermanentAndWorker())
            {
                val arrivalCountry = sharedPrefsGson.data.arrival_country
                countryStr = if (arrivalCountry.isNullOrEmpty())
                    ""
                else
                    arrivalCountry.replace(" ", "_")

            } else {

                // If we do not get service at countries in response, then take service at country.
                if (SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE)
                        .equals(AppConstants.USERTYPE_PROF_MENTOR, true)
                ) {
                    // Mentors may serve several countries, which are joined with commas. For
                    // example, ["United Kingdom", "Canada"] becomes "United_Kingdom,Canada". If
                    // the list is missing or empty, the single service_at_country is used instead.
                    var serviceAtCountries = sharedPrefsGson.data.service_at_countries
                    if (serviceAtCountries.isNullOrEmpty()) {
                        serviceAtCountries = ArrayList()
                        serviceAtCountries?.add(sharedPrefsGson.data.service_at_country)
                    }
                    countryStr = serviceAtCountries?.joinToString(",")?.replace(" ", "_")!!
                }
                else
                    countryStr = sharedPrefsGson.data.service_at_country.replace(" ","_")

            }

            // The request is started here. The coroutine below only awaits its result.
            val deferredTask = apiService.getUniversities(countryStr)

            // Runs on the main dispatcher so the list and views can be touched directly. The job
            // is stored so it can be cancelled with the view.
            apiJob = GlobalScope.launch(Dispatchers.Main) {
                try {
                    dataList = ArrayList()
                    val response = deferredTask.await()

                    // The progress dialog is hidden as soon as any response arrives, whatever its
                    // code.
                    setProgressDialogHide()

                    // Only code 200 with a true status fills the list. Any other response leaves
                    // the current adapter unchanged.
                    when (response.code) {
                        200 -> {
                            if (response.status) {
                                dataList = response.data.universities

                                for(i in dataList.indices)
                                {
                                    // selectedList is searched for each name, ignoring case, and
                                    // only the first match is pre-selected. For example, with
                                    // "Oxford, Cambridge" and a list of [Cambridge, Oxford],
                                    // Cambridge at index 0 is checked and the loop stops.
                                    if (selectedList != null && !TextUtils.isEmpty(selectedList) && selectedList.contains(dataList[i].name, true)) {
                                        lastSelectedPosition = i
                                        dataList[i].checkStatus = true
                                        selectedItemSet[dataList[i].name] = dataList[i]
                                        break
                                    }
                                }

                                // The new adapter gets its own filterData and filter, so searches
                                // now run against the fetched list.
                                dropdownAdapter = DropdownAdapter(dataList,multiSelectAllowed)
                                // requireView throws IllegalStateException if the view is already
                                // gone. The Throwable catch below takes it.
                                requireView().findViewById<RecyclerView>(R.id.rv_items).adapter = dropdownAdapter
                                setProgressDialogHide()
                            }
                        }
                    }

                }
                catch (e: HttpException) {

                    setProgressDialogHide()
                }
                catch (throwable: Throwable) {
                    setProgressDialogHide()
                }
            }
        }
    }

}
