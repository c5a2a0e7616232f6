/*
 * Lists banner cards in a RecyclerView, each filled by position from three parallel lists of
 * titles, subtitles and drawable resource ids, and reports taps through onBannerClicked. The item
 * count follows titles alone, so subTitles and images, when not null, need at least as many
 * entries or get throws. A null titles list shows nothing.
 */
package com.torbefen.home.student

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.torbefen.R

open class BasicBannersAdapter(var titles: ArrayList<String>?, var subTitles: ArrayList<String>?, var images: ArrayList<Int>?, var context: Context?, private val onBannerClicked: (position: Int) -> Unit) : RecyclerView.Adapter<BasicBannersAdapter.MyViewHolder>() {

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
		val view: View =
				LayoutInflater.from(parent.context).inflate(R.layout.item_basic_banners, parent, false)
		return MyViewHolder(view)
	}

	override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
		holder.tv_title.text = titles?.get(position) ?: ""
		holder.tv_subtitle.text = subTitles?.get(position) ?: ""
		// A null images list leaves the image view unchanged.
		images?.get(position)?.let { holder.iv_banner.setImageResource(it) }
		holder.card_view.setOnClickListener {
			// The position captured when the card was bound is the one passed to the callback.
			onBannerClicked.invoke(position)
		}
	}

	override fun getItemCount(): Int {
		return titles?.size ?: 0
	}

	override fun getItemId(position: Int): Long {
		// The id is just the position, so it is stable only while the lists do not change.
		return position.toLong()
	}

	class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
		internal var tv_title: TextView = view.findViewById(R.id.tv_title)
		internal var tv_subtitle: TextView = view.findViewById(R.id.tv_subtitle)
		internal var iv_banner: ImageView = view.findViewById(R.id.iv_banner)
		internal var card_view: CardView = view.findViewById(R.id.card_view)
	}


}
