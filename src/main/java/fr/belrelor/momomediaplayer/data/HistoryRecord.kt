package fr.belrelor.momomediaplayer.data

// ---------------------------------------------------------------------------
// Historique de lecture
// ---------------------------------------------------------------------------
data class HistoryRecord(
    val uri: String,
    val title: String,
    val mediaType: String,
    val playedAt: Long,
    val playCount: Int
)
