/*
 * Holds one row of the library table, read and written by MediaDatabase.
 */
package fr.belrelor.momomediaplayer.data

data class MediaItemRecord(
    val uri: String,
    val title: String,
    val mediaType: String,
    val format: String,
    val durationMs: Long = 0L,
)
