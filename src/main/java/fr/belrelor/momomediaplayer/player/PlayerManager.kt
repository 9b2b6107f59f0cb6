/*
 * A process-wide singleton wraps one LibVLC engine and its MediaPlayer. Commands are queued on a
 * single-thread executor, and view attach, detach and scaling are posted to the main looper.
 * Public calls update volatile fields or atomic caches at once and queue the real work. A
 * generation counter lets queued plays, delayed retries and stops drop themselves once a newer
 * request exists. Player events feed the cached playing flag, time and length, and fire the
 * listener callbacks. For http live streams, errors trigger up to two retries at lower quality
 * before onError is reported.
 */
package fr.belrelor.momomediaplayer.player

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import fr.belrelor.momomediaplayer.data.MomoTvIptvManager
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

object PlayerManager {

    /**
     * Application context kept so the delayed live retry and setPreferredQuality can restart
     * playback without a caller-supplied context.
     */
    private var appContext: Context? = null

    private var libVLC: LibVLC? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Keeps a reference to the last preset equalizer built by applyEqualizer.
     */
    private var equalizer: MediaPlayer.Equalizer? = null

    // VLCVideoLayout lié au player (surface vidéo)
    private var boundVideoLayout: VLCVideoLayout? = null

    // Les appels libVLC sont sérialisés sur ce thread
    private val vlcExecutor = Executors.newSingleThreadExecutor()

    /**
     * Posts view attach, detach and scale changes to the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Cache d'état (mis à jour par les événements du player VLC)
    private val cachedPlaying = AtomicBoolean(false)
    /**
     * Milliseconds, never negative, reset to 0 by each playUri.
     */
    private val cachedTimeMs = AtomicLong(0L)
    private val cachedLengthMs = AtomicLong(0L)
    /**
     * Incremented by playUri, stop and release; queued tasks capture it and skip when it changed.
     * Example: playUri A gets 1 and playUri B right after gets 2; A's task then sees 2 ≠ 1 and
     * returns, so only B reaches libVLC.
     */
    private val playGeneration = AtomicInteger(0)

    // État
    @Volatile var currentUri: String = ""
    @Volatile var currentTitle: String = ""
    /**
     * Live error retries spent on the current URI, capped at 2 and reset by playUri and by a
     * Playing event.
     */
    private var retryCount: Int = 0

    // Fichier descripteur actif (à fermer lors du stop/release)
    private var activePfd: ParcelFileDescriptor? = null

    /**
     * Compared in initInternal to decide whether the engine must be rebuilt.
     */
    @Volatile var hwAccel: Boolean = true
    @Volatile var isVideo: Boolean = false
    @Volatile var isLiveStream: Boolean = false
    @Volatile var scaleModeIndex: Int = 0
    @Volatile var preferredMaxHeight: Int = 480
    /**
     * Starts at preferredMaxHeight on each playUri and is lowered by error retries; it feeds the
     * HLS variant choice and, only when the engine is created, --preferred-resolution.
     */
    @Volatile var effectiveMaxHeight: Int = 480
    @Volatile var eqEnabled: Boolean = false

    // Callbacks
    var onPlaying: (() -> Unit)? = null
    var onPaused: (() -> Unit)? = null
    var onEndReached: (() -> Unit)? = null
    var onError: ((String) -> Unit)? = null
    var onQualityChanged: ((Int) -> Unit)? = null

    /**
     * The context is stored synchronously, and the engine is built on the executor, so calls made
     * right after init queue behind it.
     */
    fun init(context: Context, hwAccelEnabled: Boolean = true) {
        appContext = context.applicationContext
        vlcExecutor.execute {
            initInternal(context.applicationContext, hwAccelEnabled)
        }
    }

    private fun initInternal(context: Context, hwAccelEnabled: Boolean) {
        // The engine is reused unless missing or the hardware setting changed; other changes such
        // as effectiveMaxHeight do not rebuild it.
        if (libVLC != null && hwAccel == hwAccelEnabled) {
            return
        }
        // Releasing first leaves a single engine and player and closes any open descriptor.
        releaseInternal()
        hwAccel = hwAccelEnabled
        val options = arrayListOf(
            "--network-caching=2000",
            "--file-caching=500",
            "--http-reconnect",
            "--ipv4-timeout=8000",
            "--avcodec-threads=2",
            "--preferred-resolution=$effectiveMaxHeight",
            "--aout=android_audiotrack,opensles"
        )
        if (hwAccelEnabled) {
            options.add("--codec=mediacodec_ndk,mediacodec_jni,all")
        } else {
            options.add("--avcodec-hw=none")
        }
        val vlc = LibVLC(context, options)
        libVLC = vlc
        val player = MediaPlayer(vlc)
        player.setEventListener { event ->
            when (event.type) {
                MediaPlayer.Event.Playing -> {
                    // Reaching Playing restores the retry budget, so a later failure gets two
                    // fresh retries.
                    retryCount = 0
                    cachedPlaying.set(true)
                    onPlaying?.invoke()
                }
                MediaPlayer.Event.Paused -> {
                    cachedPlaying.set(false)
                    onPaused?.invoke()
                }
                MediaPlayer.Event.Stopped -> cachedPlaying.set(false)
                MediaPlayer.Event.EndReached -> {
                    cachedPlaying.set(false)
                    onEndReached?.invoke()
                }
                MediaPlayer.Event.EncounteredError -> {
                    cachedPlaying.set(false)
                    // Generation is captured before scheduling, so the retry is abandoned if
                    // another play, stop or release happens during the wait.
                    val generation = playGeneration.get()
                    val uri = currentUri
                    // Flux en direct : nouvel essai (2 max) avec une qualité réduite
                    if (isLiveStream && retryCount < 2 && uri.startsWith("http")) {
                        retryCount++
                        effectiveMaxHeight = if (effectiveMaxHeight <= 360) 240 else 360
                        onQualityChanged?.invoke(effectiveMaxHeight)
                        vlcExecutor.execute {
                            // The sleep blocks the executor itself, so every other queued command
                            // waits these 1.2 s too.
                            Thread.sleep(1200L)
                            if (playGeneration.get() == generation) {
                                val ctx = appContext
                                if (ctx != null) {
                                    // playUriInternal is called instead of playUri so the
                                    // generation is not bumped and the lowered height is not reset
                                    // to the preferred one.
                                    playUriInternal(ctx, uri, currentTitle, isVideo)
                                }
                            }
                        }
                    } else {
                        // Reached for non-live media, for non-http live URIs, or on the third
                        // error once retryCount is 2.
                        val message = if (isLiveStream) "Chaîne indisponible ou hors ligne"
                        else "Impossible de lire ce média (codec ou fichier inaccessible)"
                        onError?.invoke(message)
                    }
                }
                // Negative times from the player are clamped to 0.
                MediaPlayer.Event.TimeChanged -> cachedTimeMs.set(event.timeChanged.coerceAtLeast(0L))
                MediaPlayer.Event.LengthChanged -> cachedLengthMs.set(event.lengthChanged.coerceAtLeast(0L))
                else -> {}
            }
        }
        mediaPlayer = player
    }

    /**
     * The layout is remembered at once so playUriInternal reattaches it for each new media; with
     * no player yet, nothing is attached now.
     */
    fun attachVideoView(videoLayout: VLCVideoLayout) {
        boundVideoLayout = videoLayout
        vlcExecutor.execute {
            val mp = mediaPlayer ?: return@execute
            mainHandler.post { attachInternalOnMain(mp, videoLayout) }
        }
    }

    /**
     * Detaching first avoids stacking views; each step swallows its exception so a failed detach
     * still lets attach run, and the scale mode is reapplied after attaching.
     */
    private fun attachInternalOnMain(mp: MediaPlayer, videoLayout: VLCVideoLayout) {
        try {
            mp.detachViews()
        } catch (e: Exception) {
        }
        try {
            mp.attachViews(videoLayout, null, false, true)
            applyScaleInternal(mp)
        } catch (e: Exception) {
        }
    }

    fun detachVideoView() {
        // The layout is dropped too, so the next play does not attach the closed screen's views.
        boundVideoLayout = null
        mainHandler.post {
            try {
                mediaPlayer?.detachViews()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Can run repeatedly; close failures are ignored and the field is cleared either way.
     */
    private fun closeActivePfd() {
        try {
            activePfd?.close()
        } catch (e: Exception) {
        }
        activePfd = null
    }

    /**
     * Only an http live stream is restarted, through playUri, whose generation bump cancels
     * pending retries; other media keep playing and the height applies to the next http play.
     */
    fun setPreferredQuality(maxHeight: Int) {
        preferredMaxHeight = maxHeight
        effectiveMaxHeight = maxHeight
        onQualityChanged?.invoke(maxHeight)
        val uri = currentUri
        val title = currentTitle
        val video = isVideo
        if (isLiveStream && uri.startsWith("http")) {
            val ctx = appContext
            if (ctx != null) {
                playUri(ctx, uri, title, video)
            }
        }
    }

    fun playUri(context: Context, uriString: String, title: String, isVideoMedia: Boolean) {
        appContext = context.applicationContext
        val generation = playGeneration.incrementAndGet()
        retryCount = 0
        effectiveMaxHeight = preferredMaxHeight
        currentUri = uriString
        currentTitle = title
        isVideo = isVideoMedia
        // Any http or https URI counts as live here, including on-demand files served over http.
        isLiveStream = uriString.startsWith("http://") || uriString.startsWith("https://")
        // Caches reset synchronously, so isPlaying, length and time read false and 0 until the new
        // media's events arrive.
        cachedTimeMs.set(0L)
        cachedLengthMs.set(0L)
        cachedPlaying.set(false)
        vlcExecutor.execute {
            if (playGeneration.get() != generation) {
                return@execute
            }
            // Rebuilds the engine only when it is missing, for example after release, or when
            // hwAccel changed.
            initInternal(context.applicationContext, hwAccel)
            playUriInternal(context.applicationContext, uriString, title, isVideoMedia)
        }
    }

    private fun playUriInternal(context: Context, uriString: String, title: String, isVideoMedia: Boolean) {
        try {
            // The previous media is stopped before its descriptor is closed.
            mediaPlayer?.stop()
        } catch (e: Exception) {
        }
        closeActivePfd()
        // Views are reattached on each play, since the engine may have been rebuilt without them.
        val layout = boundVideoLayout
        if (layout != null) {
            val mp = mediaPlayer
            if (mp != null) {
                mainHandler.post { attachInternalOnMain(mp, layout) }
            }
        }
        // Without an engine the method returns after stopping, and nothing plays.
        val vlc = libVLC ?: return
        var descriptor: ParcelFileDescriptor? = null
        var resolvedUri = uriString
        if (resolvedUri.startsWith("http")) {
            // This call runs on the executor thread, so other queued commands wait until it
            // returns.
            resolvedUri = MomoTvIptvManager.resolveHlsVariantUrlSync(resolvedUri, effectiveMaxHeight)
        }
        val media: Media
        // A content URI is opened as a read descriptor kept in activePfd until the next play, stop
        // or release; if opening fails the URI is passed to VLC directly.
        if (resolvedUri.startsWith("content://")) {
            val uri = Uri.parse(resolvedUri)
            try {
                descriptor = context.contentResolver.openFileDescriptor(uri, "r")
            } catch (e: Exception) {
            }
            if (descriptor != null) {
                activePfd = descriptor
                media = Media(vlc, descriptor.fileDescriptor)
            } else {
                media = Media(vlc, uri)
            }
        } else {
            media = Media(vlc, Uri.parse(resolvedUri))
        }
        mediaPlayer?.setMedia(media)
        // The player holds its own reference after setMedia, so the local one is dropped.
        media.release()
        mediaPlayer?.play()
    }

    /**
     * Read from the event cache, not from libVLC.
     */
    val isPlaying: Boolean get() = cachedPlaying.get()

    val length: Long get() = cachedLengthMs.get()

    fun togglePlayPause() {
        vlcExecutor.execute {
            val mp = mediaPlayer ?: return@execute
            // Uses the player's live state on the executor, not the cache.
            if (mp.isPlaying) {
                mp.pause()
            } else {
                mp.play()
            }
        }
    }

    fun play() {
        vlcExecutor.execute { mediaPlayer?.play() }
    }

    fun pause() {
        vlcExecutor.execute { mediaPlayer?.pause() }
    }

    fun stop() {
        // The bump cancels queued plays and pending retries.
        playGeneration.incrementAndGet()
        cachedPlaying.set(false)
        // A stopped stream is no longer live, so a later quality change does not restart it.
        isLiveStream = false
        vlcExecutor.execute {
            try {
                mediaPlayer?.stop()
            } catch (e: Exception) {
            }
            closeActivePfd()
        }
    }

    var time: Long
        get() = cachedTimeMs.get()
        set(ms) {
            // The cache is updated immediately so the getter reflects the seek before the next
            // TimeChanged.
            val target = ms.coerceAtLeast(0L)
            cachedTimeMs.set(target)
            vlcExecutor.execute { mediaPlayer?.setTime(target) }
        }

    fun setRate(rate: Float) {
        vlcExecutor.execute { mediaPlayer?.setRate(rate) }
    }

    fun cycleScaleMode(): String {
        // Cycles 0, 1, 2, 0; from 2 the next mode is 0, labelled "Ajuster".
        scaleModeIndex = (scaleModeIndex + 1) % 3
        vlcExecutor.execute {
            val mp = mediaPlayer
            if (mp != null) {
                // The scale relayouts the video views, so it is applied on the main thread.
                mainHandler.post { applyScaleInternal(mp) }
            }
        }
        return when (scaleModeIndex) {
            1 -> "Remplir"
            2 -> "Zoom"
            else -> "Ajuster"
        }
    }

    private fun applyScaleInternal(mp: MediaPlayer) {
        mp.setVideoScale(
            when (scaleModeIndex) {
                1 -> MediaPlayer.ScaleType.SURFACE_FILL
                2 -> MediaPlayer.ScaleType.SURFACE_16_9
                else -> MediaPlayer.ScaleType.SURFACE_BEST_FIT
            }
        )
    }

    /**
     * Read directly on the calling thread, not through the executor; empty when no player exists.
     */
    val audioTracks: Array<MediaPlayer.TrackDescription> get() =
        mediaPlayer?.audioTracks ?: emptyArray()

    fun setAudioTrack(id: Int) {
        vlcExecutor.execute { mediaPlayer?.setAudioTrack(id) }
    }

    val subtitleTracks: Array<MediaPlayer.TrackDescription> get() =
        mediaPlayer?.spuTracks ?: emptyArray()

    fun setSubtitleTrack(id: Int) {
        vlcExecutor.execute { mediaPlayer?.setSpuTrack(id) }
    }

    fun addExternalSubtitle(uri: Uri): Boolean {
        // Type d'esclave 0 : sous-titres
        vlcExecutor.execute { mediaPlayer?.addSlave(0, uri, true) }
        // Returned before the queued addSlave runs, so it does not report the outcome.
        return true
    }

    // Le délai VLC est exprimé en microsecondes
    var subtitleDelayMs: Long
        get() = (mediaPlayer?.spuDelay ?: 0L) / 1000L
        set(delayMs) {
            vlcExecutor.execute { mediaPlayer?.setSpuDelay(delayMs * 1000L) }
        }

    val chapters: Array<MediaPlayer.Chapter> get() =
        mediaPlayer?.getChapters(-1) ?: emptyArray()

    fun setChapter(index: Int) {
        vlcExecutor.execute { mediaPlayer?.setChapter(index) }
    }

    fun applyEqualizer(enabled: Boolean, presetIndex: Int) {
        eqEnabled = enabled
        vlcExecutor.execute {
            val mp = mediaPlayer ?: return@execute
            if (!enabled) {
                mp.setEqualizer(null)
            } else {
                // Negative indices are clamped, so -1 selects preset 0.
                val eq = MediaPlayer.Equalizer.createFromPreset(presetIndex.coerceAtLeast(0))
                equalizer = eq
                mp.setEqualizer(eq)
            }
        }
    }

    /**
     * A later playUri rebuilds the engine because initInternal finds libVLC null.
     */
    fun release() {
        playGeneration.incrementAndGet()
        cachedPlaying.set(false)
        vlcExecutor.execute { releaseInternal() }
    }

    private fun releaseInternal() {
        // The player is stopped, detached and released before the library; an exception skips the
        // remaining calls, yet the descriptor is still closed and both fields cleared.
        try {
            mediaPlayer?.stop()
            mediaPlayer?.detachViews()
            mediaPlayer?.release()
            libVLC?.release()
        } catch (e: Exception) {
        }
        closeActivePfd()
        mediaPlayer = null
        libVLC = null
    }
}
