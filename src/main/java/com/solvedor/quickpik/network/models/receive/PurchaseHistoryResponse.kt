/*
 * Purchase history reply read by Gson; result holds the Purchase items that the history Adapter
 * lists.
 */
package com.solvedor.quickpik.network.models.receive

import com.solvedor.quickpik.ui.purchasehistory.Purchase

data class PurchaseHistoryResponse(
    val result: Array<Purchase>
)
