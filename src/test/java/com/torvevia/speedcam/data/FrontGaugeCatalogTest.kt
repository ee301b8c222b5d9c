/*
 * Checks how FrontGaugeCatalog reads a stored gauge layout and packs gauge cards into rows.
 * parseLayout turns a JSON layout string into gauge configs and falls back to the default core
 * gauges when nothing usable is left. serializeLayout must write a list that parseLayout reads
 * back unchanged. packRows must split cards into rows by column span without dropping or
 * reordering any card.
 */
package com.torvevia.speedcam.data

import com.torvevia.speedcam.data.GaugeCardWidth.FULL
import com.torvevia.speedcam.data.GaugeCardWidth.MEDIUM
import com.torvevia.speedcam.data.GaugeCardWidth.QUARTER
import com.torvevia.speedcam.data.GaugeCardWidth.SMALL
import com.torvevia.speedcam.data.GaugeCardWidth.WIDE
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the gauge boards rest on: a stored layout read back, and cards packed into rows of 12 columns. */
@RunWith(RobolectricTestRunner::class)
class FrontGaugeCatalogTest {
    private val fallback = FrontGaugeCatalog.DEFAULT_CORE_GAUGES
    /**
     * Every parse passes DEFAULT_CORE_GAUGES as the fallback, so a rejected layout compares equal
     * to that list.
     */
    private fun parse(json: String?) = FrontGaugeCatalog.parseLayout(json, fallback)

    @Test
    fun aBadLayoutFallsBackAndUnknownNamesAndDuplicatesAreMended() {
        // None of these gives a usable entry: null, empty, not JSON, an object instead of an
        // array, an empty array, or an array whose items are a number, a blank id and an entry
        // with no id. The input is the assert message.
        for (bad in listOf(null, "", "not json", """{"id":"boost"}""", "[]", """[1, {"id":" "}, {"w":"FULL"}]""")) {
            assertEquals(bad, fallback, parse(bad))
        }
        // Unknown width "HUGE" ends up as MEDIUM, and "tall", "pie" and " xl " are read without
        // regard to case or spaces. The non-object "junk" is dropped, and " boost " trims to a
        // second boost, so it is dropped and the first one's FULL width is kept.
        val mended = parse("""[{"id":"rpm","w":"HUGE","h":"tall","s":"pie","t":" xl "}, {"id":"boost","w":"FULL"},
            |"junk", {"id":" boost ","w":"SMALL"}, {"id":"custom_oil"}]""".trimMargin())
        assertEquals(listOf(
            FrontGaugeConfig("rpm", MEDIUM, GaugeCardHeight.TALL, GaugeDisplayStyle.DIAL, GaugeTextScale.XL),
            FrontGaugeConfig("boost", FULL), FrontGaugeConfig("custom_oil")), mended)
        assertEquals(mended, parse(FrontGaugeCatalog.serializeLayout(mended)))
    }

    @Test
    fun cardsArePackedIntoRowsOfTwelveColumns() {
        // Cards are named g0, g1 and so on, so the flatten check below also proves their order.
        fun g(vararg widths: GaugeCardWidth) = widths.mapIndexed { i, w -> FrontGaugeConfig("g$i", w) }
        val items = g(MEDIUM, MEDIUM, SMALL, WIDE, FULL, QUARTER, QUARTER, QUARTER, QUARTER, QUARTER, WIDE, MEDIUM, SMALL)
        val rows = FrontGaugeCatalog.packRows(items).map { row -> row.map { it.width.spanCols } }
        // Row widths add up as 6+6=12, 4+8=12, 12, 3+3+3+3=12, then 3+8=11. The next MEDIUM would
        // make 17, so it opens a new row. The last row is 6+4=10, so a row can end under 12
        // columns.
        assertEquals(listOf(listOf(6, 6), listOf(4, 8), listOf(12), listOf(3, 3, 3, 3), listOf(3, 8), listOf(6, 4)), rows)
        assertEquals(items, FrontGaugeCatalog.packRows(items).flatten())
        assertEquals(emptyList<List<FrontGaugeConfig>>(), FrontGaugeCatalog.packRows(emptyList()))
    }
}
