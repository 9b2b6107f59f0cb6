/*
 * Checks three rules against the app's own classes under Robolectric: when a saved play position
 * is reset, how repeat plays merge in the history, and which HLS variant is picked for a wanted
 * height from a master playlist served by a local HTTP server.
 */
package fr.belrelor.momomediaplayer

import org.robolectric.RuntimeEnvironment
import fr.belrelor.momomediaplayer.data.MediaDatabase
import fr.belrelor.momomediaplayer.data.MomoTvIptvManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {
    private val db = MediaDatabase(RuntimeEnvironment.getApplication())

    /**
     * Item a stops 4 s before the end of 120 s and reads back 0. Item b stops 6 s before the end
     * and keeps 114 s. Item c is 1 s from its end, but it lasts only 30 s, so it keeps 29 s.
     */
    @Test fun savePositionResetsWithinFiveSecondsOfTheEndOfMediaOverThirtySeconds() {
        db.savePosition("a", 116_000, 120_000)
        db.savePosition("b", 114_000, 120_000)
        db.savePosition("c", 29_000, 30_000)
        assertEquals(listOf(0L, 114_000L, 29_000L), listOf("a", "b", "c").map { db.getPosition(it) })
    }

    @Test fun recordHistoryCountsPlaysAndKeepsTheLatestTitle() {
        // Two plays of the same URI are expected to make one history row, with a count of 2 and
        // the later title.
        db.recordHistory("u", "Un", "audio")
        db.recordHistory("u", "Deux", "audio")
        assertEquals(listOf("Deux" to 2), db.getHistory().map { it.title to it.playCount })
    }

    @Test fun hlsVariantChoice() {
        // Each variant line gives a bandwidth and a height. The two 720 entries differ only in
        // bandwidth.
        fun inf(h: Int, bw: Int) = "#EXT-X-STREAM-INF:BANDWIDTH=$bw,RESOLUTION=1x$h\n"
        val server = httpServer(mapOf(
            "/m.m3u8" to (200 to "#EXTM3U\n${inf(360, 1)}s.m3u8\n${inf(720, 5)}hd1.m3u8\n${inf(720, 9)}hd2.m3u8\n${inf(1080, 20)}fhd.m3u8\n"),
            "/media.m3u8" to (200 to "#EXTM3U\n#EXTINF:6,\nseg1.ts\n"),
        ))
        val m = server.url("/m.m3u8")
        // At 720 the expected pick is hd2, the 720 entry whose bandwidth of 9 beats 5.
        assertEquals(server.url("/hd2.m3u8"), MomoTvIptvManager.resolveHlsVariantUrlSync(m, 720))
        // 240 is below every listed height, so the lowest entry, s at 360, is expected.
        assertEquals(server.url("/s.m3u8"), MomoTvIptvManager.resolveHlsVariantUrlSync(m, 240))
        // A media playlist with no variants and a path that answers 404 both come back as the URL
        // that was given.
        assertEquals(server.url("/media.m3u8"), MomoTvIptvManager.resolveHlsVariantUrlSync(server.url("/media.m3u8"), 720))
        assertEquals(server.url("/gone.m3u8"), MomoTvIptvManager.resolveHlsVariantUrlSync(server.url("/gone.m3u8"), 720))
        server.stop(0)
    }
}
