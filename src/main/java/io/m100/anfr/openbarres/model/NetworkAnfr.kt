/*
 * Enum of network generations, each tied to a string resource; the companion resolves free text to
 * a generation by matching those labels.
 */
package io.m100.anfr.openbarres.model

import android.content.Context
import io.m100.anfr.openbarres.R

enum class NetworkAnfr(val nameNetwork: Int) {
	NETWORK_2G(R.string.generic_2g),
	NETWORK_3G(R.string.generic_3g),
	NETWORK_4G(R.string.generic_4g),
	NETWORK_5G(R.string.generic_5g);

	companion object {
		fun getNetworkFromName(context: Context, name: String): NetworkAnfr? {
			values().forEach {
				// The match is case-insensitive containment, checked in declaration order, so the
				// first hit wins and no hit gives null.
				if (name.contains(context.getString(it.nameNetwork), true)) return it
			}
			return null
		}
	}
}
