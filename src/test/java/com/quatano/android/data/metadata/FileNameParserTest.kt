/*
 * Checks FileNameParser.parse on a movie name with quality tags, a season and episode name, an
 * episode-only name and a name with a resolution. Also checks that generateSearchQuery keeps only
 * the title and gives an empty query for a camera file name and a name with no dots.
 */
package com.quatano.android.data.metadata

import org.junit.Assert.assertEquals
import org.junit.Test

/** File names become the search queries that the scraper gets. */
class FileNameParserTest {
    @Test
    fun parsesMoviesShowsAndRejectsCameraNames() {
        assertEquals(ParsedVideoInfo("The Matrix", "1999", 0, 0, false, true), FileNameParser.parse("The.Matrix.1999.1080p.BluRay"))
        // S02E05 gives season 2 and episode 5; ep07 alone leaves the season at 0 with episode 7.
        assertEquals(ParsedVideoInfo("Dark", "", 2, 5, true, true), FileNameParser.parse("Dark.S02E05"))
        assertEquals(ParsedVideoInfo("Show", "", 0, 7, true, true), FileNameParser.parse("show.ep07"))
        assertEquals(ParsedVideoInfo("Arrival", "2016", 0, 0, false, true), FileNameParser.parse("Arrival.2016.1920x1080"))
        assertEquals("The Matrix", FileNameParser.generateSearchQuery(FileNameParser.parse("The.Matrix.1999.1080p.BluRay")))
        assertEquals("", FileNameParser.generateSearchQuery(FileNameParser.parse("VID_20240101_123456.mp4")))
        assertEquals("", FileNameParser.generateSearchQuery(FileNameParser.parse("NoDotName")))
    }
}
