/*
 * Binds one Purchase into a list row. bind sends cash-collect entries to a top-up layout and every
 * other entry to a product layout, which takes its name, price and discount from the nested
 * transaction.
 */
package com.solvedor.quickpik.ui.purchasehistory

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvedor.quickpik.R
import com.solvedor.quickpik.ui.scanner.Balance

class PurchaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val name: TextView = itemView.findViewById(R.id.name)
    private val dateAndType: TextView = itemView.findViewById(R.id.date_type)
    private val sum: TextView = itemView.findViewById(R.id.sum)
    private val discount: TextView = itemView.findViewById(R.id.discount)

    fun bind(item: Purchase) {
        if (item.isCashCollect) bindCashCollect(item)
        else bindPurchase(item)
    }

    private fun bindCashCollect(item: Purchase) {
        name.setText(R.string.top_up)
        dateAndType.text = item.saleTimeString()
        // amountChange is in hundredths, so 250 displays as 2.5 in the given currency.
        sum.text = "+ ${Balance.formatAmount(item.amountChange / 100f, item.currency)}"
        discount.visibility = View.GONE
    }

    private fun bindPurchase(item: Purchase) {
        name.text = item.transaction?.product ?: name.context.getString(R.string.untitled)
        dateAndType.text = item.saleTimeString()
        // When transaction is null, both sides are null, so isSuccess is true, yet the when below
        // still falls through to the else branch.
        val isSuccess = item.transaction?.discountPrice == item.transaction?.paid
        sum.text = when {
            item.transaction != null && isSuccess ->
                item.transaction.paidString(true)
            else ->
                item.transaction?.paidString()
        }
        // A null transaction passes the first test because null != 0, so the second check is what
        // hides the discount in that case; it also lets item.transaction smart-cast below.
        if (item.transaction?.discountPrice != 0 && item.transaction != null) {
            discount.text = item.transaction.discountString()
            discount.visibility = View.VISIBLE
        } else {
            discount.visibility = View.GONE
        }
    }
}
