/*
 * Shows Purchase items in a RecyclerView. ListAdapter diffs each new list with
 * Purchase.DIFF_CALLBACK, so only rows that changed are bound again.
 */
package com.solvedor.quickpik.ui.purchasehistory

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import com.solvedor.quickpik.R

class Adapter : ListAdapter<Purchase, PurchaseViewHolder>(Purchase.DIFF_CALLBACK) {

    /**
     * Inflates item_purchase without attaching it, because RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PurchaseViewHolder {
        return PurchaseViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_purchase, parent, false)
        )
    }

    override fun onBindViewHolder(holder: PurchaseViewHolder, position: Int) {
        holder.bind(getItem(position))
    }
}
