/*
 * Carries the result of a credit send and makes it Parcelable, so it can be passed between Android
 * components. `writeToParcel` writes the fields in a fixed order, and `Creator.createFromParcel`
 * reads them back in the same order. The two methods must change together, or every later field
 * would be read from the wrong slot.
 */
package com.solvedor.quickpik.network.models.receive

import android.os.Parcel
import android.os.Parcelable

data class CreditInfo(
    val credit_send: Boolean,
    val credit_id: String?,
    val credit_amount: Float?,
    val error: String?
) : Parcelable {

    class Creator : Parcelable.Creator<CreditInfo> {
        override fun createFromParcel(parcel: Parcel): CreditInfo {
            // These reads mirror `writeToParcel`: an int for credit_send, the credit_id string, a
            // flag int followed by a float only when it is nonzero, then the error string.
            return CreditInfo(
                parcel.readInt() != 0,
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readFloat() else null,
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<CreditInfo?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int { return 0 }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Booleans travel as 1 or 0, and any nonzero int reads back as true.
        parcel.writeInt(if (credit_send)  { 1 } else { 0 })
        parcel.writeString(credit_id)
        // presence flag precedes the nullable amount
        credit_amount?.let {
            parcel.writeInt(1)
            parcel.writeFloat(it)
        } ?: kotlin.run {
            parcel.writeInt(0)
        }
        parcel.writeString(error)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CreditInfo> = Creator()
    }
}
