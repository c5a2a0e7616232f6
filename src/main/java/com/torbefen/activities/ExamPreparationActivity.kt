/*
 * Loads the exam preparation links once, in onCreate. The loosely typed response map is flattened
 * into a list of (exam, link details) pairs. LinksAdapter renders one row per pair and decides on
 * tap whether to open WebViewActivity. The values of the response map are checked at runtime with
 * safe casts, so malformed entries are skipped.
 */
package com.torbefen.activities

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.torbefen.R
import com.torbefen.base.BaseActivity
import com.torbefen.home.student.ExamLinksModel
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.retrofit.ApiHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Lists the exam preparation links, grouped under their exam name in the response; a tap opens
 * the link in WebViewActivity (a "Premium" link only for premium users).
 */
class ExamPreparationActivity : BaseActivity() {
    /**
     * One entry per link, so the exam name repeats on each of its links.
     */
    private val links = ArrayList<Pair<String, ExamLinksModel.ExamLinkDetails>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exam_preparation)
        val toolbar = findViewById<Toolbar>(R.id.mToolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.exam_preparation)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Tints the up arrow white so it shows on the toolbar.
        toolbar.navigationIcon?.setColorFilter(resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP)
        toolbar.setNavigationOnClickListener { finish() }

        findViewById<RecyclerView>(R.id.rv_exam_links).adapter = LinksAdapter()
        getExamLinks()
    }

    /**
     * message maps each exam to its list of links, shown in exam name order. Only a 200 response
     * fills the list.
     */
    private fun getExamLinks() {
        // Shown before the request; both the success and failure paths hide it.
        setProgressDialogShow()
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val response = ApiHandler.getApiService()
                    .getExamLinks(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN)).await()
                // Hidden before the code check, so a non-200 response also ends the dialog, but it
                // shows neither rows nor a toast.
                setProgressDialogHide()
                if (response.code == 200) {
                    for ((exam, value) in response.message.toSortedMap()) {
                        // An exam's value may be a list of links or a single link object, which is
                        // wrapped in a list. {"GRE":[a,b],"IELTS":c} gives three rows: two GRE,
                        // then one IELTS.
                        for (item in value as? List<*> ?: listOf(value)) {
                            // Items that are not maps, such as a bare string, are skipped.
                            val link = item as? Map<*, *> ?: continue
                            // Reads the keys "Idea", "Link" and "Permission"; a missing key or one
                            // that is not a String becomes null.
                            links.add(Pair(exam, ExamLinksModel.ExamLinkDetails(
                                link["Idea"] as? String, link["Link"] as? String, link["Permission"] as? String)))
                        }
                    }
                    // Redraws once, after every entry has been added.
                    findViewById<RecyclerView>(R.id.rv_exam_links).adapter?.notifyDataSetChanged()
                }
            } catch (e: Throwable) {
                setProgressDialogHide()
                e.printStackTrace()
                // Network or parse failures end here with a generic message; the safe casts above
                // never throw.
                Toast.makeText(this@ExamPreparationActivity, getString(R.string.request_failed), Toast.LENGTH_LONG).show()
            }
        }
    }

    inner class LinksAdapter : RecyclerView.Adapter<LinksAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_links, parent, false))
        }

        override fun getItemCount(): Int {
            return links.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val (exam, details) = links[position]
            // For example "GRE: Verbal practice"; a null Idea leaves just "GRE: ".
            holder.tvLink.text = exam + ": " + (details.Idea ?: "")
            holder.itemView.setOnClickListener {
                // A premium link opens only for premium users; the others are sent to the purchase screen.
                if (!details.Permission.equals("Premium", true) || UtilFunctions.isPremiumUser(this@ExamPreparationActivity, true, true))
                    // Permission is compared ignoring case, and a null Permission counts as free.
                    // When the check fails, nothing starts here; isPremiumUser handles that case.
                    startActivity(Intent(this@ExamPreparationActivity, WebViewActivity::class.java).apply {
                        putExtra(AppConstants.webViewTitle, details.Idea)
                        // Link is passed through as is, null included.
                        putExtra(AppConstants.webViewURL, details.Link)
                    })
            }
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvLink: TextView = view.findViewById(R.id.tv_link)
        }
    }
}
