/*
 * Shows either an accommodation fragment or a list of links, chosen by a boolean intent extra.
 * initView reads the extra, then switches which of rv_links and fm_container is visible. The list
 * comes from FirebaseUtils.importantLinks and is bound by LinksAdapter, whose rows open
 * WebViewActivity with the chosen site's name and URL. If the extra is false or absent and
 * importantLinks is null, neither view's visibility is changed.
 */
package com.torbefen.activities

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.torbefen.R
import com.torbefen.accommodation.AccommodationFragment
import com.torbefen.base.BaseActivity
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.home.student.ImportantLinksModel
import com.torbefen.utils.AppConstants
import kotlinx.android.synthetic.main.activity_important_links.*
import kotlinx.android.synthetic.main.item_links.view.*

class ImportantLinksActivity : BaseActivity() {
    // Defaults to false, so a missing extra leads to the links list.
    var showEdaptAccommodation:Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_important_links)
        setSupportActionBar(mToolbar)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Tints the back arrow white so it shows against the toolbar.
        mToolbar.navigationIcon?.setColorFilter(resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP)
        mToolbar.setNavigationOnClickListener { onBackPressed() }
        initView()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    private fun initView() {

        val bundle = intent
        if (bundle != null) {
            if (bundle.extras != null) {
                // The containsKey check keeps the false default when the extra is absent.
                if (bundle.extras!!.containsKey("show_accommodation")) {
                    showEdaptAccommodation = bundle.extras!!.getBoolean("show_accommodation")
                }
            }
        }
        if(showEdaptAccommodation)
        {
            rv_links.visibility = View.GONE
            fm_container.visibility = View.VISIBLE
            // Puts a new AccommodationFragment into fm_container through the base class helper.
            fragmentTransaction(R.id.fm_container,AppConstants.FragmentTransType.REPLACE_FRAGMENT,
                AccommodationFragment(),true,null)
        }
        else
        {
            val linkList = FirebaseUtils.importantLinks
            if(linkList!=null)
            {
                rv_links.visibility = View.VISIBLE
                fm_container.visibility = View.GONE
                rv_links.adapter = LinksAdapter(linkList.message.websites)
            }
        }
    }

    // Inner class so that row clicks can start activities from the enclosing activity.
    inner class LinksAdapter(private val items : List<ImportantLinksModel.Message.Websites>) : RecyclerView.Adapter<LinksAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_links, parent, false)
            return ViewHolder(v)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tv_link.text = items[position].company_name

            // The click reads items at the position captured when the row was bound.
            holder.itemView.setOnClickListener {
                startActivity(Intent(this@ImportantLinksActivity,WebViewActivity::class.java).apply {
                    putExtra(AppConstants.webViewTitle,items[position].company_name)
                    putExtra(AppConstants.webViewURL,items[position].website)
                })
            }
        }

        /**
         * Looks up tv_link once per holder, so binding a row does not search the view again.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tv_link = view.tv_link
        }
    }
}
