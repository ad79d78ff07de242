/*
 * Holds four colour resource ids for the SDK screens and makes them Parcelable, so they can travel
 * in an Intent or a Bundle. Ids are kept instead of resolved colours, so each read resolves them
 * for the current day or night configuration.
 */
package com.welnolin.idcheckio.sdk.bean

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.ColorRes
import com.welnolin.idcheckio.sdk.R

/**
 * Colours of the SDK screens as colour resources, so they can differ by day and night.
 */
class DayNightTheme(
    @ColorRes val borderColor: Int = R.color.idcheckio_sdk_border,
    @ColorRes val backgroundColor: Int = R.color.idcheckio_sdk_background,
    @ColorRes val primaryColor: Int = R.color.idcheckio_sdk_primary,
    @ColorRes val foregroundColor: Int = R.color.idcheckio_sdk_foreground
) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * The parcel has no field names, so this write order must match the constructor order that
     * createFromParcel reads back: border, background, primary, foreground.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(borderColor)
        parcel.writeInt(backgroundColor)
        parcel.writeInt(primaryColor)
        parcel.writeInt(foregroundColor)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DayNightTheme> = object : Parcelable.Creator<DayNightTheme> {
            override fun createFromParcel(parcel: Parcel) =
                DayNightTheme(parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt())

            // Returns an array of nulls that the Parcelable framework fills.
            override fun newArray(size: Int): Array<DayNightTheme?> = arrayOfNulls(size)
        }
    }
}
