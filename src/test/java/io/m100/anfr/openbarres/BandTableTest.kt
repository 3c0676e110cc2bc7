/*
 * Checks the band lookup tables of four radio technologies against sample channel numbers. Each
 * test calls one table's getBand and compares the result either to one of that table's band
 * constants or to null when no band holds the channel. Only the GSM lookup also takes a country
 * code, so one channel can resolve to different bands.
 */
package io.m100.anfr.openbarres

import io.m100.anfr.openbarres.telephony.band.BandTableGsm
import io.m100.anfr.openbarres.telephony.band.table.BandTableLte
import io.m100.anfr.openbarres.telephony.band.table.BandTableNr
import io.m100.anfr.openbarres.telephony.band.table.BandTableWcdma
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BandTableTest {

    @Test
    fun gsmBandDependsOnTheChannelAndOnTheRegionOfTheCountryCode() {
        assertEquals(BandTableGsm.P_GSM_900, BandTableGsm.getBand(62, "208"))
        assertEquals(BandTableGsm.E_GSM_900, BandTableGsm.getBand(1000, "208"))
        assertEquals(BandTableGsm.R_GSM_900, BandTableGsm.getBand(960, "208"))
        // Channel 700 gives DCS 1800 under code 208 and PCS 1900 under code 310, so the country
        // code alone chooses between the two bands.
        assertEquals(BandTableGsm.DCS_1800, BandTableGsm.getBand(700, "208"))
        assertEquals(BandTableGsm.PCS_1900, BandTableGsm.getBand(700, "310"))
        // The French Antilles are in region 2 but use DCS 1800.
        assertEquals(BandTableGsm.DCS_1800, BandTableGsm.getBand(700, "340"))
        assertNull(BandTableGsm.getBand(900, "208"))
    }

    @Test
    fun lteBandFromTheDownlinkChannel() {
        assertEquals(BandTableLte.B20, BandTableLte.getBand(6300))
        assertEquals(BandTableLte.B3, BandTableLte.getBand(1200))
        assertEquals(BandTableLte.B7, BandTableLte.getBand(3449))
        // A channel past every range and a negative channel both give null, not an exception.
        assertNull(BandTableLte.getBand(10360))
        assertNull(BandTableLte.getBand(-1))
    }

    @Test
    fun nrOverlappingBandsResolveToTheOnesUsedInFrance() {
        // These channels sit where NR bands overlap, and each must resolve to one band only.
        assertEquals(BandTableNr.n78, BandTableNr.getBand(636666))
        assertEquals(BandTableNr.n77, BandTableNr.getBand(660000))
        assertEquals(BandTableNr.n20, BandTableNr.getBand(159000))
        assertEquals(BandTableNr.n28, BandTableNr.getBand(152000))
        assertNull(BandTableNr.getBand(100000))
    }

    @Test
    fun wcdmaAdditionalChannelsCountOnlyOnTheirRaster() {
        assertEquals(BandTableWcdma.I, BandTableWcdma.getBand(10700))
        assertEquals(BandTableWcdma.VIII, BandTableWcdma.getBand(3000))
        // Channel 437 counts for band II and 438 does not, so additional channels match only on
        // their raster, not anywhere in a range.
        assertEquals(BandTableWcdma.II, BandTableWcdma.getBand(437))
        assertNull(BandTableWcdma.getBand(438))
        assertNull(BandTableWcdma.getBand(0))
    }
}
