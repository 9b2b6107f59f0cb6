package fr.belrelor.momomediaplayer.converter

import android.net.Uri

/**
 * A mode other than "extract_audio" or "merge" exports only the first input.
 */
data class AndroidConversionJob(
    val mode: String,                          // extract_audio | trim | merge
    val inputUris: List<Uri>,
    val resolutionHeight: Int = 0,             // 0 = hauteur d'origine
    val trimStartMs: Long = 0L,                // trim uniquement
    val trimEndMs: Long = 10_000L,             // trim uniquement
)
