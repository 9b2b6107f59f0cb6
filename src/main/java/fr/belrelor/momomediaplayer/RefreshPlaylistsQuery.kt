/*
 * Runs the filtered channel query on the activity's database and returns the matching channels
 * paired with the count from countTvChannels.
 */
package fr.belrelor.momomediaplayer

import fr.belrelor.momomediaplayer.data.TvChannelRecord

// ─────────────────────────────────────────────────────────────────────────────
// Interrogation DB
// ─────────────────────────────────────────────────────────────────────────────

suspend fun queryRefreshedPlaylists(
    activity: MainActivity,
    country: String,
    lang: String,
    cat: String,
    favOnly: Boolean,
    search: String,
): Pair<List<TvChannelRecord>, Int> {
    val results = activity.db.queryTvChannels(
        country,
        lang,
        cat,
        favOnly,
        search,
    )
    // countTvChannels is called with none of the filters, so the count is not narrowed by them.
    return results to activity.db.countTvChannels()
}
