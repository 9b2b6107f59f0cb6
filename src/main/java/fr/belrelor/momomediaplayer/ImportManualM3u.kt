package fr.belrelor.momomediaplayer

import android.widget.Toast
import fr.belrelor.momomediaplayer.data.MomoTvIptvManager

// ─────────────────────────────────────────────────────────────────────────────
// Import URL M3U personnalisée
// ─────────────────────────────────────────────────────────────────────────────

suspend fun importManualM3u(activity: MainActivity, url: String) {
    // Any failure in fetching, parsing, storing or refreshing ends here, so the playlists are not
    // refreshed after a failed step.
    try {
        val content = MomoTvIptvManager.fetchManualM3u(url)
        // Import M3U personnalisé : attribué à "Autre"
        val channels = MomoTvIptvManager.parseM3uText(content, "Autre", "Autre")
        activity.db.upsertTvChannels(channels)
        // Rafraîchit les listes affichées
        activity.refreshPlaylists()
    } catch (e: kotlinx.coroutines.CancellationException) {
        // A cancelled caller stops here, with no toast.
        throw e
    } catch (e: Exception) {
        // The message may be null, and then the toast shows "null".
        Toast.makeText(activity, "Erreur M3U: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
