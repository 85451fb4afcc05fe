/*
 * Models one purchase-history entry parsed from JSON by Gson. It classifies the entry by its
 * reason string, formats its timestamp, and provides a DiffUtil callback that matches and compares
 * entries for list diffing.
 */
package com.solvedor.quickpik.ui.purchasehistory

import androidx.recyclerview.widget.DiffUtil
import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class Purchase(
    @SerializedName("amount_change") val amountChange: Int,
    val currency: String?,
    val reason: String,
    val transaction: Transaction?,
    val timestamp: Long
) {
    val isCashCollect get() = reason == REASON_CASH_COLLECT
    val isPurchaseFailed get() = reason == REASON_PURCHASE_FAILED
    /**
     * timestamp is in seconds, and multiplying by 1000 gives the milliseconds that Date expects,
     * so 1600000000 becomes 1600000000000.
     */
    fun saleTimeString() = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(timestamp * 1000))

    companion object {
        private const val REASON_CASH_COLLECT = "cash collected"
        private const val REASON_PURCHASE_FAILED = "purchase failed"

        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Purchase>() {
            override fun areItemsTheSame(oldItem: Purchase, newItem: Purchase): Boolean {
                // Two entries whose transactions are both null count as the same item, because
                // both product and vendDatetime then compare null to null.
                return oldItem.transaction?.product == newItem.transaction?.product && oldItem.transaction?.vendDatetime == newItem.transaction?.vendDatetime
            }

            override fun areContentsTheSame(oldItem: Purchase, newItem: Purchase): Boolean {
                return oldItem == newItem
            }
        }
    }
}
