package io.m100.anfr.openbarres.telephony

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import io.m100.anfr.openbarres.R

/**
 * Signal bands shared by the dBm colour and the map symbol: "999" (out of range) is black, "nul",
 * null or any text that is not a number is grey, otherwise the stronger the greener.
 */
object TelephonyManagerAnfr {

    private enum class SignalLevel(@ColorRes val color: Int, val symbolName: String) {
        VERY_GOOD(R.color.anfr_graph_green, "measure_green"),
        GOOD(R.color.anfr_graph_green_light, "measure_green_light"),
        AVERAGE(R.color.anfr_graph_yellow, "measure_yellow"),
        BAD(R.color.anfr_graph_orange, "measure_orange"),
        VERY_BAD(R.color.anfr_graph_red, "measure_red"),
        OUT_OF_RANGE(R.color.anfr_graph_black, "measure_black"),
        NONE(R.color.anfr_graph_grey, "measure_grey")
    }

    private fun getLevelFromDbm(dbm: String?): SignalLevel {
        if (dbm == "999") return SignalLevel.OUT_OF_RANGE
        val value = dbm?.toIntOrNull() ?: return SignalLevel.NONE
        return when {
            value >= -80 -> SignalLevel.VERY_GOOD
            value >= -90 -> SignalLevel.GOOD
            value >= -100 -> SignalLevel.AVERAGE
            value >= -110 -> SignalLevel.BAD
            else -> SignalLevel.VERY_BAD
        }
    }

    @ColorInt
    fun getColorFromDbm(context: Context, dbm: String?): Int {
        return ContextCompat.getColor(context, getLevelFromDbm(dbm).color)
    }

    fun getMapSymbolNameFromDbm(dbm: String?): String {
        return getLevelFromDbm(dbm).symbolName
    }

    fun getColorDrawableForDbm(context: Context, @DrawableRes drawable: Int, dbm: String?): Drawable? {
        return ContextCompat.getDrawable(context, drawable)?.mutate()?.also {
            DrawableCompat.setTint(it, getColorFromDbm(context, dbm))
        }
    }
}
