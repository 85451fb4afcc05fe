/*
 * Carries a discount check result for one machine_id and makes it Parcelable. `writeToParcel`
 * writes machine_id, then valid as 1 or 0, then amount behind a presence flag, then currency and
 * then error. `createFromParcel` reads them in exactly that order, so adding or reordering a field
 * in one method alone would shift every field after it.
 */
package com.solvedor.quickpik.network.models.receive

import android.os.Parcel
import android.os.Parcelable

data class DiscountInfo(
    val machine_id: String,
    val valid: Boolean,
    val amount: Float?,
    val currency: String?,
    val error: String?
): Parcelable {

    class Creator : Parcelable.Creator<DiscountInfo> {
        override fun createFromParcel(parcel: Parcel): DiscountInfo {
            // machine_id is non-null, so its readString result is asserted with !!, and a parcel
            // holding null there throws a NullPointerException. A null amount writes only the 0
            // flag and reads back as null.
            return DiscountInfo(
                parcel.readString()!!,
                parcel.readInt() != 0,
                if (parcel.readInt() != 0) parcel.readFloat() else null,
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<DiscountInfo?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int { return 0 }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(machine_id)
        parcel.writeInt(if (valid)  { 1 } else { 0 })
        // presence flag precedes the nullable amount
        amount?.let {
            parcel.writeInt(1)
            parcel.writeFloat(it)
        } ?: kotlin.run {
            parcel.writeInt(0)
        }
        parcel.writeString(currency)
        parcel.writeString(error)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DiscountInfo> = Creator()
    }
}
