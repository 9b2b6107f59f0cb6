/*
 * Exports media with the Media3 Transformer into an app-specific file, reports progress, then
 * copies the result into shared storage. start picks the output file, builds a Transformer whose
 * listener stops polling and reports the result, and builds one EditedMediaItem per input. It then
 * exports either a merged sequence or the first item alone. A main-looper runnable polls progress
 * every 250 ms until completion, error or cancel calls stopPolling. The latest run's transformer
 * and output file are kept so that cancel can stop it and delete its output.
 */
package fr.belrelor.momomediaplayer.converter

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore

import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer

import java.io.File

// ── MediaConverter — wraps AndroidX Media3 Transformer ───────────────────────

class MediaConverter(private val context: Context) {

    /**
     * Posts to the main looper, so polling and the success callbacks run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by the latest start; cancel stops this instance.
     */
    private var transformer: Transformer? = null
    private var progressRunnable: Runnable? = null
    private var currentOutFile: File? = null

    /**
     * Démarre la conversion et rapporte la progression via [onProgress] (0..99 avant success 100).
     * Appelle [onSuccess] ou [onError] à la fin.
     */
    fun start(
        job: AndroidConversionJob,
        onProgress: (Int) -> Unit,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit,
    ) {
        // An empty list ends here with onError before any file or Transformer is created, since
        // items.first() below needs at least one input.
        if (job.inputUris.isEmpty()) { onError("No input file selected"); return }

        // Only extract_audio is audio-only; trim, merge and any other mode produce an H.264/AAC
        // mp4.
        val isAudioOnly = job.mode == "extract_audio"
        val ext = if (isAudioOnly) "m4a" else "mp4"
        // Falls back to internal storage when getExternalFilesDir returns null.
        val baseDir = context.getExternalFilesDir(
            if (isAudioOnly) Environment.DIRECTORY_MUSIC else Environment.DIRECTORY_MOVIES
        ) ?: context.filesDir
        val outDir = File(baseDir, "MOMO_Converted").apply { mkdirs() }
        // Names differ per millisecond, e.g. mode trim gives MOMO_trim_<millis>.mp4 inside
        // MOMO_Converted.
        val outFile = File(outDir, "MOMO_${job.mode}_${System.currentTimeMillis()}.$ext")
        currentOutFile = outFile

        // ── Construire le Transformer ─────────────────────────────────────────
        val transformer = Transformer.Builder(context).apply {
            if (isAudioOnly) {
                setAudioMimeType(MimeTypes.AUDIO_AAC)
            } else {
                setVideoMimeType(MimeTypes.VIDEO_H264)
                setAudioMimeType(MimeTypes.AUDIO_AAC)
            }

            // ── Écouteur Transformer ─────────────────────────────────────────
            addListener(object : Transformer.Listener {
                override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                    // Polling stops first, so no polled value can arrive after the 100 posted
                    // below.
                    stopPolling()
                    // The copy into MediaStore runs on its own thread, off the UI. If it fails,
                    // the app-specific path is reported, and the callbacks come back on main.
                    Thread {
                        // Any exception from the copy becomes null, which falls back to the
                        // app-specific path.
                        val displayPath = try { publishToMediaStore(outFile, isAudioOnly) } catch (e: Exception) { null }
                        handler.post {
                            onProgress(100)
                            onSuccess(displayPath ?: outFile.absolutePath)
                        }
                    }.start()
                }

                override fun onError(
                    composition: Composition,
                    exportResult: ExportResult,
                    exportException: ExportException,
                ) {
                    stopPolling()
                    // The partial output is deleted before the error is reported.
                    outFile.delete()
                    onError(exportException.message ?: "Conversion error")
                }
            })
        }.build().also { this.transformer = it }

        // ── Construire les EditedMediaItem depuis la config du job ────────────
        val items: List<EditedMediaItem> = job.inputUris.map { uri ->
            val mi = MediaItem.Builder().setUri(uri).apply {
                // Trim : applique une région de clip
                if (job.mode == "trim" && job.trimEndMs > job.trimStartMs) {
                    // Clipping applies only when the end is after the start: the defaults 0 and
                    // 10000 keep the first ten seconds, while start 5000 with end 2000 skips
                    // clipping and exports the whole input.
                    setClippingConfiguration(
                        MediaItem.ClippingConfiguration.Builder()
                            .setStartPositionMs(job.trimStartMs)
                            .setEndPositionMs(job.trimEndMs)
                            .build()
                    )
                }
            }.build()

            EditedMediaItem.Builder(mi).apply {
                if (isAudioOnly) {
                    // Audio extraction drops the video track, so the resolution height is not
                    // applied in this mode.
                    setRemoveVideo(true)
                } else if (job.resolutionHeight > 0) {
                    // A positive height scales the video to that height; 0 keeps the original
                    // size.
                    setEffects(
                        Effects(
                            emptyList(),
                            listOf(Presentation.createForHeight(job.resolutionHeight))
                        )
                    )
                }
            }.build()
        }

        // ── Démarrer ─────────────────────────────────────────────────────────
        if (job.mode == "merge" && items.size > 1) {
            // Merge with two or more inputs plays the items back to back into a single file.
            val sequence = EditedMediaItemSequence.Builder(items).build()
            val composition = Composition.Builder(sequence).build()
            transformer.start(composition, outFile.absolutePath)
        } else {
            // Every other case, including merge with a single input, exports only the first item.
            transformer.start(items.first(), outFile.absolutePath)
        }

        startPolling(transformer, onProgress)
    }

    /** Annule une conversion en cours et supprime le fichier partiel. */
    fun cancel() {
        stopPolling()
        transformer?.cancel()
        currentOutFile?.delete()
    }

    // ── Polling de progression ───────────────────────────────────────────────

    private fun startPolling(t: Transformer, onProgress: (Int) -> Unit) {
        // A runnable left by an earlier start is removed, so only one keeps reposting.
        stopPolling()
        val holder = ProgressHolder()
        val runnable = object : Runnable {
            override fun run() {
                // getProgress fills holder and returns a state; only PROGRESS_STATE_AVAILABLE
                // carries a usable percentage, and other states just reschedule.
                val state = t.getProgress(holder)
                if (state == Transformer.PROGRESS_STATE_AVAILABLE) {
                    // Capped at 99 so that 100 is sent only from onCompleted; a polled 100 is
                    // reported as 99.
                    onProgress(holder.progress.coerceIn(0, 99))
                }
                // Reposts itself every 250 ms until stopPolling removes it.
                handler.postDelayed(this, 250)
            }
        }
        progressRunnable = runnable
        handler.post(runnable)
    }

    private fun stopPolling() {
        progressRunnable?.let { handler.removeCallbacks(it) }
        progressRunnable = null
    }

    // ── Publication dans MediaStore (API 29+) ────────────────────────────────

    private fun publishToMediaStore(file: File, isAudio: Boolean): String? {
        if (!file.exists()) return null
        // Below API 29 nothing is copied and the app-specific path is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return file.absolutePath

        val resolver = context.contentResolver
        val collection = if (isAudio) {
            MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        }
        val relativePath = if (isAudio)
            "${Environment.DIRECTORY_MUSIC}/MOMO_MEDIA_PLAYER"
        else
            "${Environment.DIRECTORY_MOVIES}/MOMO_MEDIA_PLAYER"

        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.MIME_TYPE, if (isAudio) "audio/mp4" else "video/mp4")
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
        }
        // If the insert yields no URI, the app-specific path is returned instead.
        val uri = resolver.insert(collection, values) ?: return file.absolutePath
        // This copies the file into the shared collection, and the app-specific file is kept. If
        // the stream cannot be opened, nothing is copied and the app-specific path is returned.
        resolver.openOutputStream(uri)?.use { out ->
            file.inputStream().use { it.copyTo(out) }
        } ?: return file.absolutePath
        // Returns a relative display path such as
        // Movies/MOMO_MEDIA_PLAYER/MOMO_merge_<millis>.mp4, not an absolute one.
        return "$relativePath/${file.name}"
    }
}
