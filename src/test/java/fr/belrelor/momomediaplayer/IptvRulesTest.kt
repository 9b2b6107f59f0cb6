package fr.belrelor.momomediaplayer

import fr.belrelor.momomediaplayer.data.MediaDatabase
import fr.belrelor.momomediaplayer.data.MomoTvIptvManager
import fr.belrelor.momomediaplayer.data.PlaylistEntry
import fr.belrelor.momomediaplayer.data.PlaylistParser
import fr.belrelor.momomediaplayer.data.TvChannelRecord
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IptvRulesTest {
    private val db = MediaDatabase(RuntimeEnvironment.getApplication())
    private fun ch(url: String, title: String, country: String = "Autre", lang: String = "Autre", cat: String = "Général", logo: String = "", tvg: String = "") =
        TvChannelRecord(url, title, country, lang, cat, logo, tvg, false)

    @Test fun playlistParserTitlesGroupsAndBareLines() {
        val text = "#EXTM3U\n#EXTINF:-1 group-title=\"Info\",Une\nhttp://a/1\nhttp://b/live/deux.ts\n#EXTINF:-1 group-title=\"\",Trois\nhttp://c/3\n"
        assertEquals(listOf(PlaylistEntry("Une", "http://a/1", "Info"), PlaylistEntry("deux.ts", "http://b/live/deux.ts", "IPTV"), PlaylistEntry("Trois", "http://c/3", "IPTV")),
            PlaylistParser.parseM3u(text))
    }

    @Test fun parseM3uTextReadsAttributesSkipsGeoBlockedAndBareUrls() {
        val text = "http://x/orphan\n#EXTINF:-1 tvg-id=\"A.fr\" tvg-logo=\"http://l/a.png\" group-title=\"Kids\",Chaîne A\nhttp://x/a\n" +
            "#EXTINF:-1,Bloquée [Geo-blocked]\nhttp://x/b\n"
        assertEquals(listOf(ch("http://x/a", "Chaîne A", "France", "Français", "Enfants", "http://l/a.png", "A.fr")),
            MomoTvIptvManager.parseM3uText(text, "France", "Français"))
    }

    @Test fun normalizeCategoryRuleOrderAndSourceBeforeNameKeywords() {
        val n = MomoTvIptvManager::normalizeCategory
        assertEquals("Football", n("Sports", "Real Madrid TV", "International", "Autre"))
        assertEquals("Sport français", n("Sports", "beIN Sports 1", "France", "Français"))
        assertEquals("Sport arabe", n("Sports", "RMC Sport", "Maroc", "Arabe"))
        assertEquals("Sport français", n("Sports", "RMC Sport", "International", "Autre"))
        assertEquals("Autres sports", n("Sports", "Golf Channel", "International", "Autre"))
        assertEquals("Actualités", n("", "Info 24", "", ""))
        assertEquals("Général", n("", "Chaîne", "", ""))
    }

    @Test fun upsertKeepsFavouritesAndNonDefaultFieldsOnReimport() {
        db.upsertTvChannels(listOf(ch("u", "Ancien", "France", "Français", "Culture", "logo", "id")))
        db.toggleTvFavorite("u")
        db.upsertTvChannels(listOf(ch("u", "Nouveau")))
        assertEquals(TvChannelRecord("u", "Nouveau", "France", "Français", "Culture", "logo", "id", true), db.queryTvChannels().single())
    }

    @Test fun queryTvChannelsFiltersSearchAndFavouritesFirst() {
        db.upsertTvChannels(listOf(ch("1", "Zeta", "France", "Français", "Sport"), ch("2", "Alpha", "Maroc", "Arabe"), ch("3", "Beta", "Maroc", "Arabe", "Sport")))
        assertEquals(true, db.toggleTvFavorite("1"))
        assertEquals(listOf("Zeta", "Alpha", "Beta"), db.queryTvChannels().map { it.title })
        assertEquals(listOf("Beta"), db.queryTvChannels("Maroc", "Arabe", "Sport").map { it.title })
        assertEquals(listOf("Zeta", "Beta"), db.queryTvChannels(search = " SPORT ").map { it.title })
        assertEquals(listOf("Zeta"), db.queryTvChannels(favoritesOnly = true).map { it.title })
        assertEquals(false, db.toggleTvFavorite("1"))
    }

    @Test fun shouldAutoRefreshWhenEmptyOrADayOld() {
        assertEquals(true, MomoTvIptvManager.shouldAutoRefresh(db))
        db.upsertTvChannels(listOf(ch("u", "A")))
        db.setSetting("iptv_last_refresh", (System.currentTimeMillis() / 1000 - 3600).toString())
        assertEquals(false, MomoTvIptvManager.shouldAutoRefresh(db))
        db.setSetting("iptv_last_refresh", (System.currentTimeMillis() / 1000 - 86_400).toString())
        assertEquals(true, MomoTvIptvManager.shouldAutoRefresh(db))
    }
}
