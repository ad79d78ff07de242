package com.welnolin.idcheckio.sdk.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * Theme to customize the app's colors.
 *
 * @param foregroundColor Optional, a color Int to override primary text color in SDK.
 * @param borderColor Optional, a color Int to override border color in SDK.
 * @param backgroundColor Optional, a color Int to override background color in SDK.
 * @param primaryColor Optional, a color Int to override primary color in SDK such as buttons.
 */
@Deprecated(message = "Deprecated since 5.10.0",
    replaceWith = ReplaceWith(expression = "Replace with DayNightTheme, it takes ColorRes instead of ColorInt, doing so will make the dark mode possible with your custom colors",imports = ["com.welnolin.idcheckio.sdk.bean.DayNightTheme"]))
data class Theme(
    val foregroundColor: Int? = null,
    val borderColor: Int? = null,
    val backgroundColor: Int? = null,
    val primaryColor: Int? = null
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {

        // Each color is written as a presence flag (0 absent, 1 present), followed by the value
        // only when present. Theme(primaryColor = 7) writes 0, 0, 0, 1, 7.
        if (foregroundColor == null) { parcel.writeInt(0) } else { parcel.writeInt(1); parcel.writeInt(foregroundColor) }
        if (borderColor == null) { parcel.writeInt(0) } else { parcel.writeInt(1); parcel.writeInt(borderColor) }
        if (backgroundColor == null) { parcel.writeInt(0) } else { parcel.writeInt(1); parcel.writeInt(backgroundColor) }
        if (primaryColor == null) { parcel.writeInt(0) } else { parcel.writeInt(1); parcel.writeInt(primaryColor) }
    }

    class Creator : Parcelable.Creator<Theme> {

        override fun createFromParcel(parcel: Parcel): Theme {
            // Reads must follow the write order exactly, because each flag decides whether the
            // next int belongs to this field. Reordering either side shifts every later color.
            return Theme(
                    if (parcel.readInt()==0) null else parcel.readInt(),
                    if (parcel.readInt()==0) null else parcel.readInt(),
                    if (parcel.readInt()==0) null else parcel.readInt(),
                    if (parcel.readInt()==0) null else parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<Theme?> = arrayOfNulls(size)

    }


    companion object {
        @JvmField val CREATOR: Parcelable.Creator<Theme> = Creator()
    }
}
