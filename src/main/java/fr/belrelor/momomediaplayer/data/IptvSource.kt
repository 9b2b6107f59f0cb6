package fr.belrelor.momomediaplayer.data

/**
 * Source d'une playlist IPTV.
 */
data class IptvSource(val url: String, val country: String, val language: String)
