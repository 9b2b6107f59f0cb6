package fr.belrelor.momomediaplayer.data

// ---------------------------------------------------------------------------
// Chaîne IPTV
// ---------------------------------------------------------------------------
data class IptvRecord(
    val id: Long,
    val title: String,
    val url: String,
    val groupName: String
)
