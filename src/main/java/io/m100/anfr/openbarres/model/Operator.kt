/*
 * Enum of operators pairing a localized label resource with a fixed uppercase name; the companion
 * matches free text only against the localized label.
 */
package io.m100.anfr.openbarres.model

import android.content.Context
import io.m100.anfr.openbarres.R

enum class Operator(val nameOperator: Int, val nameOperatorFromWeb: String) {
	ORANGE(R.string.deployment_5g_operator_orange, "ORANGE"),
	FREE_MOBILE(R.string.deployment_5g_operator_free, "FREE MOBILE"),
	BOUYGUES_TELECOM(R.string.deployment_5g_operator_bouygues, "BOUYGUES TELECOM"),
	SFR(R.string.deployment_5g_operator_sfr, "SFR");

	companion object {
		fun getOperatorFromName(context: Context, name: String): Operator? {
			values().forEach {
				// The match is case-insensitive containment, checked in declaration order; the
				// first hit is returned and no hit gives null, so overlapping labels resolve to
				// the earlier constant.
				if (name.contains(context.getString(it.nameOperator), true)) return it
			}
			return null
		}
	}
}
