/*
 * Shows store products as selectable rows, plus one extra last row that opens
 * CoinPurchaseActivity. Binding picks each row's title, price and discount label from its product
 * id. Six-month and one-year rows compute their discount against minAmount, which is set only when
 * a three-month row is bound, so they read whatever value it holds at that moment (0 until then).
 * The highlighted row is kept in selectedPosition. Clicks on product rows report their position
 * through onProductClicked.
 */
package com.torbefen.purchase

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.SkuDetails
import com.torbefen.R
import com.torbefen.utils.AppConstants
import com.torbefen.utils.UtilFunctions

class ProductsAdapter(
    val context: Context,
    private val list: List<SkuDetails>?,
    private val onProductClicked: (Int) -> Unit
) : RecyclerView.Adapter<ProductsAdapter.ViewHolder>() {

    /**
     * -1 matches no adapter position, so no row is highlighted until a position is chosen.
     */
    var selectedPosition = -1
    /**
     * Price of the three-month product in micros, shared across binds as the base for the longer
     * plans' discount.
     */
    var minAmount = 0L

    /**
     * Rebinds every row so the old highlight is cleared as well as the new one drawn.
     */
    fun changeSelectedPosition(position: Int) {
        selectedPosition = position
        notifyDataSetChanged()
    }

    /**
     * With a null list this is 1, so only the rewarded row appears.
     */
    override fun getItemCount(): Int {
        // One extra row at the end for the rewarded coins item
        return (list?.size ?: 0) + 1
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val rootView = LayoutInflater.from(parent.context).inflate(R.layout.purchase_items, parent, false)
        return ViewHolder(rootView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Both branches set a background because holders are reused and would keep a previous
        // row's highlight.
        if (selectedPosition == position)
            holder.rl_item.setBackgroundResource(R.drawable.background_purchase_selected)
        else
            holder.rl_item.setBackgroundResource(R.drawable.background_purchase_unselected)
        // Resets the coin icon to hidden on reused holders; only the rewarded row turns it back
        // on.
        holder.iv_coins.visibility = View.GONE
        holder.iv_coins.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_coin))
        // The position equal to the list size is the extra last row, e.g. with 3 products it is
        // position 3.
        if (position == (list?.size ?: 0)) {
            holder.tv_title.text = context.getString(R.string.rewarded)
            holder.tv_price.text = context.getString(R.string.rewarded_des)
            holder.tv_discount.visibility = View.GONE
            holder.iv_coins.visibility = View.VISIBLE
        } else {
            // Both values are null when the list is null.
            val productID = list?.get(position)?.sku
            val itemPrice = list?.get(position)?.price
            when (productID) {
                AppConstants.PurchaseProducts.THREE_MNTH, AppConstants.PurchaseProducts.THREE_MONTH_PROVIDER -> {
                    holder.tv_title.text = context.getString(R.string.three_months)
                    holder.tv_price.text = itemPrice
                    holder.tv_discount.visibility = View.VISIBLE
                    // Stores this row's price in micros as the baseline that the six-month and
                    // one-year rows compare against.
                    minAmount = list?.get(position)?.priceAmountMicros ?: 0L
                    holder.tv_discount.text = context.getString(R.string.exclusive_offer)
                    // The provider variant replaces the price with an access-code prompt and hides
                    // the offer label.
                    if (AppConstants.PurchaseProducts.THREE_MONTH_PROVIDER == productID) {
                        holder.tv_price.text = context.getString(R.string.enter_the_access_code)
                        holder.tv_discount.visibility = View.GONE
                    }
                }
                AppConstants.PurchaseProducts.SIX_MONTH, AppConstants.PurchaseProducts.SIX_MONTH_PROVIDER -> {
                    holder.tv_title.text = context.getString(R.string.six_months)
                    holder.tv_price.text = itemPrice
                    holder.tv_discount.visibility = View.GONE
                    // The baseline is two three-month periods, e.g. minAmount 3,000,000 micros
                    // gives 6,000,000 compared with this price; an empty result keeps the label
                    // hidden.
                    val percentage =
                        UtilFunctions.getDiscountedPercentage(minAmount * 2, list?.get(position)?.priceAmountMicros ?: 0L, context)
                    if (percentage != "") {
                        holder.tv_discount.visibility = View.VISIBLE
                        holder.tv_discount.text = percentage
                    }
                    if (AppConstants.PurchaseProducts.SIX_MONTH_PROVIDER == productID) {
                        holder.tv_price.text = context.getString(R.string.enter_the_access_code)
                        holder.tv_discount.visibility = View.GONE
                    }
                }
                AppConstants.PurchaseProducts.ONE_YEAR, AppConstants.PurchaseProducts.ONE_YEAR_PROVIDER -> {
                    holder.tv_title.text = context.getString(R.string.one_year)
                    holder.tv_price.text = itemPrice
                    holder.tv_discount.visibility = View.GONE
                    // The baseline is four three-month periods, e.g. 3,000,000 micros gives
                    // 12,000,000.
                    val percentage =
                        UtilFunctions.getDiscountedPercentage(minAmount * 4, list?.get(position)?.priceAmountMicros ?: 0L, context)
                    if (percentage != "") {
                        holder.tv_discount.visibility = View.VISIBLE
                        holder.tv_discount.text = percentage
                    }
                    if (AppConstants.PurchaseProducts.ONE_YEAR_PROVIDER == productID) {
                        holder.tv_price.text = context.getString(R.string.enter_the_access_code)
                        holder.tv_discount.visibility = View.GONE
                    }
                }
            }
        }

        // Set on every bind so the listener captures this bind's position; the rewarded row starts
        // an activity from the adapter's context instead of calling back.
        holder.rl_item.setOnClickListener {
            if (position == (list?.size ?: 0)) context.startActivity(
                Intent(
                    context,
                    CoinPurchaseActivity::class.java
                )
            ) else onProductClicked.invoke(position)
        }
    }

    /**
     * Looks up the purchase_items views once per holder so binding can reuse them.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var tv_title: TextView = view.findViewById(R.id.tv_title)
        internal var tv_price: TextView = view.findViewById(R.id.tv_price)
        internal var tv_discount: TextView = view.findViewById(R.id.tv_discount)
        internal var iv_coins: ImageView = view.findViewById(R.id.iv_coin)
        internal var rl_item: RelativeLayout = view.findViewById(R.id.rl_item)
    }
}
