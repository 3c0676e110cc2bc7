/*
 * Extension functions that read a WCDMA cell's MCC and MNC as strings and its UARFCN as a nullable
 * int, choosing the getter by the running API level.
 */
package io.m100.anfr.openbarres.telephony.cellIdentity

import android.os.Build
import android.telephony.CellIdentityWcdma

fun CellIdentityWcdma.getMncCompat(): String {
        // On API 28 and later a null string code becomes empty; older versions convert the integer
        // getter to text.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            this.mncString ?: ""
        } else this.mnc.toString()
    }

fun CellIdentityWcdma.getMccCompat(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            this.mccString ?: ""
        } else this.mcc.toString()
    }


fun CellIdentityWcdma.getUarfcnCompat(): Int? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        this.uarfcn
    } else null
}
