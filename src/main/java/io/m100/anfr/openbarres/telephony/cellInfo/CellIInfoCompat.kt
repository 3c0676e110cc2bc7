/*
 * Maps a CellInfo's connection status to its constant name as display text, or to a fixed marker
 * when the value or the API level gives nothing to map.
 */
package io.m100.anfr.openbarres.telephony.cellInfo

import android.os.Build
import android.telephony.CellInfo

val CellInfo.cellConnectionStatusText : String
get() {

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // A status outside the four listed constants yields "UNKNOWN", which stays distinct
            // from the "UNSUPPORTED" returned below API 28.
            when (cellConnectionStatus) {
                    CellInfo.CONNECTION_NONE -> "CONNECTION_NONE"
                    CellInfo.CONNECTION_PRIMARY_SERVING -> "CONNECTION_PRIMARY_SERVING"
                    CellInfo.CONNECTION_SECONDARY_SERVING -> "CONNECTION_SECONDARY_SERVING"
                    CellInfo.CONNECTION_UNKNOWN -> "CONNECTION_UNKNOWN"
                    else -> "UNKNOWN"
            }
        } else "UNSUPPORTED"
}
