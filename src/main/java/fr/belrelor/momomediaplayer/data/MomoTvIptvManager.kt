/*
 * Downloads IPTV M3U playlists from a fixed list of sources, turns them into TvChannelRecord rows
 * with a keyword-derived category, and stores them in MediaDatabase. refreshAllSources drives the
 * flow: for each source in turn it fetches the text and hands it to parseM3uText, which calls
 * normalizeCategory for every accepted channel. Records are deduplicated by stream URL.
 * shouldAutoRefresh reads the "iptv_last_refresh" epoch-seconds setting that a successful refresh
 * writes. fetchManualM3u and resolveHlsVariantUrlSync are separate network helpers; the latter
 * blocks the calling thread.
 */
package fr.belrelor.momomediaplayer.data

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Charge les flux IPTV depuis les playlists M3U de iptv-org (GitHub Pages) :
 * pays, langues, région arabe, catégories + sport.
 */
object MomoTvIptvManager {
    /**
     * Compared against epoch seconds, not milliseconds, matching how the refresh timestamp is
     * stored.
     */
    private const val REFRESH_INTERVAL_SEC = 86400L // 24h

    /**
     * Order matters: refreshAllSources keeps the first record seen for a URL, so a channel listed
     * in both fr.m3u and fra.m3u keeps country "France" rather than "Autre".
     */
    val SOURCES = listOf(
        // Pays
        IptvSource("https://iptv-org.github.io/iptv/countries/fr.m3u", "France", "Français"),
        IptvSource("https://iptv-org.github.io/iptv/countries/ma.m3u", "Maroc", "Arabe"),
        IptvSource("https://iptv-org.github.io/iptv/countries/dz.m3u", "Algérie", "Arabe"),
        IptvSource("https://iptv-org.github.io/iptv/countries/tn.m3u", "Tunisie", "Arabe"),
        IptvSource("https://iptv-org.github.io/iptv/countries/eg.m3u", "Égypte", "Arabe"),
        IptvSource("https://iptv-org.github.io/iptv/countries/qa.m3u", "Qatar", "Arabe"),
        IptvSource("https://iptv-org.github.io/iptv/countries/sa.m3u", "Arabie saoudite", "Arabe"),
        IptvSource("https://iptv-org.github.io/iptv/countries/ae.m3u", "Émirats arabes unis", "Arabe"),
        // Langues / international / sport
        IptvSource("https://iptv-org.github.io/iptv/languages/fra.m3u", "Autre", "Français"),
        IptvSource("https://iptv-org.github.io/iptv/languages/ara.m3u", "Autre", "Arabe"),
        IptvSource("https://iptv-org.github.io/iptv/regions/arab.m3u", "Monde arabe", "Arabe"),
        IptvSource("https://iptv-org.github.io/iptv/categories/sports.m3u", "International", "Autre"),
    )

    /**
     * Holds every country label used in SOURCES, plus the leading "Tous" entry.
     */
    val COUNTRIES = listOf(
        "Tous", "France", "Maroc", "Algérie", "Tunisie", "Égypte", "Qatar", "Arabie saoudite",
        "Émirats arabes unis", "Monde arabe", "International", "Autre",
    )

    /**
     * Holds every language label used in SOURCES, plus the leading "Toutes" entry.
     */
    val LANGUAGES = listOf("Toutes", "Français", "Arabe", "Autre")

    /**
     * Holds every value normalizeCategory can return, plus "Toutes".
     */
    val CATEGORIES = listOf(
        "Toutes", "Actualités", "Enfants", "Culture", "Musique", "Documentaires", "Général",
        "Sport français", "Sport arabe", "Sport international", "Football", "Tennis", "Basketball",
        "Sports automobiles", "Autres sports",
    )

    /**
     * Captures key="value" pairs. For example, tvg-id="a" group-title="News" yields keys tvg-id
     * and group-title. Keys may contain word characters and hyphens.
     */
    private val attrRegex = Regex("""([\w-]+)="([^"]*)"""")

    /**
     * Tests lowercase substrings of the group and title joined together, and the first matching
     * rule wins. Example: "Eurosport 1" from fra.m3u (country "Autre", language "Français")
     * matches no specific sport, hits "sport", and returns "Sport français".
     */
    fun normalizeCategory(
        groupRaw: String,
        title: String,
        defaultCountry: String = "",
        defaultLang: String = "",
    ): String {
        // The space keeps the end of the group and the start of the title from forming a false
        // keyword across the join.
        val c = (groupRaw + " " + title).lowercase()

        fun has(vararg keys: String) = keys.any { c.contains(it) }

        when {
            // Specific sports are checked before the generic sport bucket. As plain substring
            // tests, short keys such as "gp" or "f1" also match inside longer words.
            has("foot", "soccer", "fifa", "uefa", "liga", "premier", "real madrid", "barca", "chelsea", "manchester") -> return "Football"
            has("tennis", "atp", "wta", "roland") -> return "Tennis"
            has("basket", "nba", "fiba", "euroleague") -> return "Basketball"
            has("motor", "auto", "f1", "formula", "rally", "nascar", "moto", "gp", "racing") -> return "Sports automobiles"
            c.contains("sport") ||
                has("arryadia", "alkass", "lequipe", "l'équipe", "eurosport", "beinsport", "bein sports", "dubai sports", "ad sports", "abu dhabi sports", "ssc", "on time sports", "al kass") -> {
                // The source defaults outrank the channel's own keywords. A channel from an Arab
                // country list becomes "Sport arabe" even if its title names "lequipe". The
                // keyword checks below decide only for other sources, such as sports.m3u.
                return when {
                    defaultCountry == "France" || defaultLang == "Français" -> "Sport français"
                    defaultLang == "Arabe" ||
                        defaultCountry in listOf(
                            "Maroc", "Algérie", "Tunisie", "Égypte", "Qatar", "Arabie saoudite",
                            "Émirats arabes unis", "Monde arabe",
                        ) -> "Sport arabe"
                    has("lequipe", "l'équipe", "rmc") -> "Sport français"
                    has("arryadia", "alkass", "dubai", "abu dhabi", "ssc", "on time", "arab") -> "Sport arabe"
                    has("golf", "horse", "equestrian", "fight", "ufc", "box", "extreme", "outdoor", "padel", "esport") -> "Autres sports"
                    else -> "Sport international"
                }
            }
        }

        // Checked in this order, so a title containing both "24" and "kid" becomes "Actualités".
        if (has("news", "actualit", "info", "24", "jazeera", "france 24", "euronews", "bfm", "cnews", "lci", "arabiya", "medi1")) return "Actualités"
        if (has("kid", "enfant", "cartoon", "anime", "jeunesse", "gulli", "spacetoon", "mbc3", "tiji", "baraem")) return "Enfants"
        if (has("music", "musique", "nrj", "rotana", "melody", "trace", "radio")) return "Musique"
        if (has("doc", "science", "nature", "arte", "natgeo", "history")) return "Documentaires"
        if (has("culture", "educat", "cinema", "movie", "film", "tv5", "france 5", "thaqafiya")) return "Culture"
        return "Général"
    }

    /**
     * Works as a two-step state machine: each #EXTINF line arms pendingValid, and the next http(s)
     * line consumes it. URL lines with no armed entry are dropped. Other lines leave the state
     * untouched. Empty text gives an empty list.
     */
    fun parseM3uText(text: String, defaultCountry: String, defaultLang: String): List<TvChannelRecord> {
        val rows = mutableListOf<TvChannelRecord>()
        var pendingValid = false
        var currTitle = ""
        var currLogo = ""
        var currTvgId = ""
        var currCatRaw = ""

        text.lineSequence().forEach { line ->
            val t = line.trim()
            if (t.isEmpty()) return@forEach
            if (t.startsWith("#EXTINF:")) {
                // Splits at the first comma: attributes come before it and the display title after
                // it.
                val comma = t.indexOf(',')
                val attrPart = if (comma >= 0) t.substring(0, comma) else t
                // With no comma the title is empty, and the record later falls back to the URL's
                // last path segment. For example, ".../live/abc.m3u8" gives "abc.m3u8".
                val title = if (comma >= 0) t.substring(comma + 1).trim() else ""
                val titleLower = title.lowercase()
                // Disarms the entry, so the URL that follows a geo-blocked title is skipped.
                if (titleLower.contains("[geo-blocked]")) {
                    pendingValid = false
                    return@forEach
                }
                val attrs = mutableMapOf<String, String>()
                attrRegex.findAll(attrPart).forEach { m ->
                    attrs[m.groupValues[1]] = m.groupValues[2]
                }
                // Every field is overwritten on each #EXTINF, so a logo or id cannot carry over
                // from the previous entry. Missing attributes become empty strings.
                currCatRaw = attrs["group-title"] ?: ""
                currLogo = attrs["tvg-logo"]?.trim() ?: ""
                currTvgId = attrs["tvg-id"]?.trim() ?: ""
                currTitle = title
                pendingValid = true
            } else if (!t.startsWith("#") && (t.startsWith("http://") || t.startsWith("https://"))) {
                if (pendingValid) {
                    val finalCat = normalizeCategory(currCatRaw, currTitle, defaultCountry, defaultLang)
                    rows.add(
                        TvChannelRecord(
                            t,
                            currTitle.ifBlank { t.substringAfterLast('/') },
                            defaultCountry,
                            defaultLang,
                            finalCat,
                            currLogo,
                            currTvgId,
                            false,
                        ),
                    )
                }
                // Reset after any URL line, so one #EXTINF yields at most one record.
                pendingValid = false
            }
        }
        return rows
    }

    fun shouldAutoRefresh(db: MediaDatabase): Boolean {
        // A missing or unparsable setting reads as 0, so the first launch is always due.
        val lastTs = db.getSetting("iptv_last_refresh", "0").toLongOrNull() ?: 0L
        val nowSec = System.currentTimeMillis() / 1000
        // An empty channel table forces a refresh even within 24 hours.
        return nowSec - lastTs >= REFRESH_INTERVAL_SEC || db.countTvChannels() == 0
    }

    /**
     * Fetches sources sequentially on the IO dispatcher. A non-200 status or any exception skips
     * only that source. Returns the table's total count, not the number fetched.
     */
    suspend fun refreshAllSources(db: MediaDatabase): Int = withContext(Dispatchers.IO) {
        // Insertion-ordered and keyed by stream URL; the first source to list a URL wins.
        val merged = linkedMapOf<String, TvChannelRecord>()
        for (source in SOURCES) {
            var conn: HttpURLConnection? = null
            try {
                conn = URL(source.url).openConnection() as HttpURLConnection
                conn.connectTimeout = 12000
                conn.readTimeout = 15000
                conn.setRequestProperty("User-Agent", "MomoMediaPlayer/1.0.1")
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    // Reads the whole playlist into memory as UTF-8, the default for Kotlin's
                    // bufferedReader.
                    val content = conn.inputStream.bufferedReader().readText()
                    parseM3uText(content, source.country, source.language).forEach { ch ->
                        if (!merged.containsKey(ch.url)) merged[ch.url] = ch
                    }
                }
            } catch (_: Exception) {
            } finally {
                // Also runs when a source times out or drops mid-read, so no connection stays open.
                conn?.disconnect()
            }
        }
        val rows = merged.values.toList()
        // If every source fails, nothing is written and the timestamp stays old, so
        // shouldAutoRefresh still reports a refresh as due.
        if (rows.isNotEmpty()) {
            db.upsertTvChannels(rows)
            db.setSetting("iptv_last_refresh", (System.currentTimeMillis() / 1000).toString())
        }
        db.countTvChannels()
    }

    /**
     * Unlike refreshAllSources, errors reach the caller. HttpURLConnection's inputStream throws on
     * error statuses such as 404.
     */
    suspend fun fetchManualM3u(urlString: String): String = withContext(Dispatchers.IO) {
        val conn = URL(urlString).openConnection() as HttpURLConnection
        conn.connectTimeout = 12000
        conn.readTimeout = 15000
        conn.setRequestProperty("User-Agent", "MomoMediaPlayer/1.0.2")
        // An error status or a timeout still disconnects before the exception propagates.
        try {
            conn.inputStream.bufferedReader().readText()
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Meilleure variante HLS (#EXT-X-STREAM-INF + RESOLUTION) jusqu'à maxHeight,
     * sinon la plus basse résolution connue.
     */
    fun resolveHlsVariantUrlSync(masterUrl: String, maxHeight: Int): String {
        data class Variant(
            val height: Int,
            val bandwidth: Long,
            val url: String,
        )

        // Non-HTTP inputs, such as local paths, are returned unchanged without a request.
        if (!masterUrl.startsWith("http", ignoreCase = true)) return masterUrl
        var conn: HttpURLConnection? = null
        // Every failure path returns masterUrl, so callers can always play something.
        return try {
            conn = URL(masterUrl).openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 6000
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", "MomoMediaPlayer/1.0.2")
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return masterUrl
            // After redirects this is the final URL, so relative variant paths resolve against the
            // redirected location.
            val baseUrl = conn.url
            val text = conn.inputStream.bufferedReader().readText()
            // A media playlist without variants is returned as is.
            if (!text.contains("#EXT-X-STREAM-INF")) return masterUrl

            val variants = mutableListOf<Variant>()
            val resRegex = Regex("""RESOLUTION=\d+x(\d+)""")
            val bwRegex = Regex("""BANDWIDTH=(\d+)""")
            var pendingHeight = 0
            var pendingBw = 0L
            var expectingUrl = false

            for (line in text.lineSequence()) {
                val t = line.trim()
                when {
                    t.startsWith("#EXT-X-STREAM-INF:") -> {
                        // A missing RESOLUTION gives height 0, and a missing BANDWIDTH gives 0.
                        pendingHeight = resRegex.find(t)?.groupValues?.get(1)?.toIntOrNull() ?: 0
                        pendingBw = bwRegex.find(t)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
                        expectingUrl = true
                    }
                    // The first non-empty, non-comment line after a STREAM-INF tag is its URI.
                    expectingUrl && t.isNotEmpty() && !t.startsWith("#") -> {
                        variants.add(
                            Variant(
                                height = pendingHeight,
                                bandwidth = pendingBw,
                                url = URL(baseUrl, t).toString(),
                            ),
                        )
                        expectingUrl = false
                    }
                }
            }
            if (variants.isEmpty()) return masterUrl

            // Picks the tallest variant not above maxHeight, breaking ties by higher bandwidth.
            // Example: heights 360, 720 and 1080 with maxHeight 720 pick 720.
            val capped = variants.filter { it.height in 1..maxHeight }
            val pick = if (capped.isNotEmpty()) {
                capped.maxWithOrNull(compareBy<Variant> { it.height }.thenBy { it.bandwidth })
            } else {
                // Used when nothing fits, for instance maxHeight 240 or below 1. It takes the
                // lowest known height; height-0 variants rank last and are chosen only when none
                // declares a resolution.
                variants.minWithOrNull(compareBy<Variant> { if (it.height > 0) it.height else Int.MAX_VALUE }.thenBy { it.bandwidth })
            }
            pick?.url ?: masterUrl
        } catch (_: Exception) {
            masterUrl
        } finally {
            // Also runs on an error status, a timeout or a dropped read, so no connection stays
            // open.
            conn?.disconnect()
        }
    }
}
