/*
 * Runs the whole app from one screen. Five tab panels share a bottom navigation bar, and the
 * player tab forwards every control to the shared PlayerManager object while this class keeps its
 * own play queue. Media reaches the queue from the document picker, from incoming view intents,
 * from the library list built by a MediaStore scan and from the TV channel list filtered out of
 * MediaDatabase. Every one of these paths ends in setQueueAndPlay, which records history, loads a
 * saved resume point and starts PlaybackService. A 400 ms main-thread tick redraws the seek bar
 * and applies the pending resume seek. Positions are saved whenever the queue moves, on pause and
 * on destroy, and db must be opened in onCreate before the setup steps and callbacks that read it.
 */
package fr.belrelor.momomediaplayer

import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Rational
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.os.LocaleListCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import fr.belrelor.momomediaplayer.converter.AndroidConversionJob
import fr.belrelor.momomediaplayer.converter.MediaConverter
import fr.belrelor.momomediaplayer.data.MediaDatabase
import fr.belrelor.momomediaplayer.data.MediaItemRecord
import fr.belrelor.momomediaplayer.data.MomoTvIptvManager
import fr.belrelor.momomediaplayer.data.PlaylistEntry
import fr.belrelor.momomediaplayer.data.PlaylistParser
import fr.belrelor.momomediaplayer.data.TvChannelRecord
import fr.belrelor.momomediaplayer.databinding.ActivityMainBinding
import fr.belrelor.momomediaplayer.player.PlayerManager
import fr.belrelor.momomediaplayer.service.PlaybackService
import kotlinx.coroutines.launch
import java.util.Locale

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Opened in onCreate and closed in onDestroy. Being internal, it can be reached by other code
     * in the same module, as can refreshPlaylists.
     */
    internal lateinit var db: MediaDatabase
    private lateinit var converter: MediaConverter

    /**
     * Bound to the main looper. It drives tickRunnable and also receives the PixelCopy result in
     * takeVideoSnapshot, so both run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Flipped by the library filter button. When true, refreshLibraryList asks db for category
     * "audiobook" instead of "all".
     */
    private var filterM4bOnly = false
    /**
     * Passed as favOnly to queryTvChannels. The favourites button flips it and relabels itself to
     * match.
     */
    private var tvFavOnly = false

    /**
     * True while a finger is on the seek bar. updatePlayerUi then stops writing progress, so the
     * thumb is not pulled back to the playing position mid-drag.
     */
    private var isSeeking = false
    /**
     * Flipped only by toggleFullscreen. The back handler and the single-tap gesture both read it.
     */
    private var isFullscreen = false
    /**
     * Saved position loaded from db when an entry starts. updatePlayerUi consumes it once and
     * resets it to 0, so the resume seek happens a single time per entry.
     */
    private var pendingResumeMs = 0L

    /**
     * Index into speeds. The starting value 2 points at 1.0f, so the first tap of the speed button
     * gives 1.25x.
     */
    private var currentSpeedIdx = 2
    /**
     * Cycled in order by the speed button. After 2.0x the modulo wraps back to 0.5x.
     */
    private val speeds = floatArrayOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f)

    /**
     * Replaced as a whole by setQueueAndPlay. queueIdx stays -1 until the first playQueueAt call
     * succeeds.
     */
    private var queue: MutableList<PlaylistEntry> = mutableListOf()
    private var queueIdx = -1
    /**
     * Rows behind the library ListView, in the same order as its adapter labels. A click position
     * indexes straight into this list.
     */
    private var libraryItems: List<MediaItemRecord> = emptyList()
    /**
     * Files chosen for the converter. It stays empty until the picker returns at least one URI,
     * and it is sent with every start press.
     */
    private var convInputUris: List<Uri> = emptyList()
    /**
     * Filtered channel list currently shown. Click and long-click positions index into it, so it
     * is replaced together with the adapter.
     */
    private var tvChannels: List<TvChannelRecord> = emptyList()
    // The latest refreshPlaylists run. A new run cancels it, so an older query cannot land last.
    private var refreshJob: kotlinx.coroutines.Job? = null

    // Activity Result Launchers
    private val pickMediaLauncher = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        if (uris.isNotEmpty()) {
            // Asks for a persistable read grant so each URI stays readable later. A provider that
            // offers no persistable grant throws, and that is ignored so the file still plays this
            // session. Each URI becomes an entry named by its display name, and playback starts at
            // the first one.
            val list = uris.map { uri ->
                try { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) } catch (_: Exception) {}
                PlaylistEntry(title = getDisplayName(uri), location = uri.toString())
            }
            setQueueAndPlay(list, 0)
        }
    }

    private val pickSubtitleLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        uri?.let {
            // Hands the chosen file to PlayerManager as an extra subtitle track; the toast only
            // confirms that the picker returned a file.
            PlayerManager.addExternalSubtitle(it)
            Toast.makeText(this, "Subtitle loaded", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reads the whole chosen file as text, using an empty string when no stream opens. Every
     * parsed entry is stored as an IPTV stream with its group, and the channel list is refreshed.
     * A non-empty list then plays from its first entry on the player tab.
     */
    private val pickM3uLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        uri?.let { u ->
            val content = contentResolver.openInputStream(u)?.bufferedReader()?.use { it.readText() } ?: ""
            val list = PlaylistParser.parseM3u(content)
            list.forEach { db.addIptvStream(it.title, it.location, it.group) }
            refreshPlaylists()
            if (list.isNotEmpty()) {
                setQueueAndPlay(list, 0)
                switchTab(0)
            }
        }
    }

    private val pickConvFilesLauncher = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        if (uris.isNotEmpty()) {
            // The URIs are kept until the next start press, and their names are listed one per
            // line under the picker button.
            convInputUris = uris
            binding.tvConvFiles.text = uris.joinToString("\n") { getDisplayName(it) }
        }
    }

    /**
     * Reposts itself every 400 ms, about 2.5 refreshes a second, from the post in onCreate until
     * onDestroy removes it.
     */
    private val tickRunnable = object : Runnable {
        override fun run() {
            updatePlayerUi()
            handler.postDelayed(this, 400)
        }
    }

    /**
     * Order matters here: the binding must exist before any view is read, db before the stored
     * quality is read, and the video layout is attached right after PlayerManager.init. The setup
     * steps run only after that.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        db = MediaDatabase(this)
        converter = MediaConverter(this)

        // Chargement des paramètres initiaux de résolution IPTV
        val defaultPreferred = db.getSetting("iptv_max_quality", "480").toIntOrNull() ?: 480
        // A stored value such as "720" gives 720 and a button label of "720p". A missing or
        // non-numeric value falls back to 480.
        PlayerManager.preferredMaxHeight = defaultPreferred
        PlayerManager.effectiveMaxHeight = defaultPreferred
        binding.btnQuality.text = "${defaultPreferred}p"

        // Uses the checkbox's current state. The checkbox listener in setupSettings runs init and
        // attach again when it changes.
        PlayerManager.init(this, binding.chkHwAccel.isChecked)
        PlayerManager.attachVideoView(binding.vlcVideoLayout)

        setupNavigation()
        setupPlayerControls()
        setupLibrary()
        setupPlaylists()
        setupConverter()
        setupSettings()

        requestRuntimePermissions()

        // Callbacks PlayerManager
        PlayerManager.onQualityChanged = { h ->
            runOnUiThread { binding.btnQuality.text = "${h}p" }
        }
        // The title is replaced only when PlayerManager reports a non-blank one, so otherwise the
        // queue entry's title set in playQueueAt stays.
        PlayerManager.onPlaying = {
            runOnUiThread {
                binding.tvDropHint.visibility = View.GONE
                if (PlayerManager.currentTitle.isNotBlank()) {
                    binding.tvNowPlaying.text = PlayerManager.currentTitle
                }
            }
        }
        // Moves to the next queue entry. On the last entry playNext does nothing, so playback
        // simply stops there.
        PlayerManager.onEndReached = {
            runOnUiThread {
                playNext()
            }
        }
        PlayerManager.onError = { errMsg ->
            runOnUiThread {
                // Any URI starting with "http" (which also covers https) counts as a channel and
                // gets the fixed offline message. Other sources show the player's own message, and
                // the drop hint is reused to keep it on screen.
                val isIptv = PlayerManager.currentUri.startsWith("http")
                val msgToShow = if (isIptv) {
                    "Chaîne indisponible ou hors ligne"
                } else {
                    errMsg
                }
                Toast.makeText(this, msgToShow, Toast.LENGTH_LONG).show()
                binding.tvDropHint.text = msgToShow
                binding.tvDropHint.visibility = View.VISIBLE
            }
        }

        // Gestion du bouton Retour matériel
        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
            // Back steps out in this order: fullscreen first, then any other tab back to the
            // player. On the player tab the callback disables itself while it dispatches back again,
            // so the default handling runs, and is enabled again for the next press.
            override fun handleOnBackPressed() {
                if (isFullscreen) {
                    toggleFullscreen()
                } else if (binding.tabPlayer.visibility != View.VISIBLE) {
                    switchTab(0)
                    binding.bottomNav.selectedItemId = R.id.nav_player
                } else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })

        // The launching intent may carry a URI to play. The UI tick starts only after every view
        // and listener is set up.
        handleIncomingIntent(intent)
        handler.post(tickRunnable)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls see this intent instead of the one that first
        // launched the activity.
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    private fun handleIncomingIntent(inIntent: Intent?) {
        // An intent without data does nothing.
        val data = inIntent?.data ?: return
        val location = data.toString()
        var title = getDisplayName(data)
        
        // Détection et remplacement par le nom réel de la chaîne pour les liens IPTV / M3U8
        val isPlaylistM3U8 = location.startsWith("http") && (title.equals("playlist.m3u8", ignoreCase = true) || title.endsWith(".m3u8", ignoreCase = true))
        // An http URL whose name is "playlist.m3u8", or any ".m3u8", takes the title of the stored
        // channel with exactly the same URL. If there is no such channel, a generic live label is
        // used.
        if (isPlaylistM3U8) {
            val ch = db.queryTvChannels().find { it.url == location }
            title = ch?.title ?: "Chaîne TV Direct"
        }
        
        // The incoming item replaces the whole queue and plays on the player tab.
        val entry = PlaylistEntry(title = title, location = location)
        setQueueAndPlay(listOf(entry), 0)
        switchTab(0)
        binding.bottomNav.selectedItemId = R.id.nav_player
    }

    private fun setupNavigation() {
        // Menu ids map to tab indices 0 to 4. Returning true marks the tapped item as selected.
        binding.bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_player -> switchTab(0)
                R.id.nav_library -> switchTab(1)
                R.id.nav_playlists -> switchTab(2)
                R.id.nav_converter -> switchTab(3)
                R.id.nav_settings -> switchTab(4)
            }
            true
        }
    }

    /**
     * Exactly one panel is visible afterwards. This does not move the bottom bar, so callers that
     * switch tabs in code also set bottomNav.selectedItemId to keep the highlight in step.
     */
    private fun switchTab(idx: Int) {
        binding.tabPlayer.visibility = if (idx == 0) View.VISIBLE else View.GONE
        binding.tabLibrary.visibility = if (idx == 1) View.VISIBLE else View.GONE
        binding.tabPlaylists.visibility = if (idx == 2) View.VISIBLE else View.GONE
        binding.tabConverter.visibility = if (idx == 3) View.VISIBLE else View.GONE
        binding.tabSettings.visibility = if (idx == 4) View.VISIBLE else View.GONE

        // The history list is reloaded each time the settings tab opens, so new plays appear
        // there.
        if (idx == 4) refreshHistory()
    }

    private fun setupPlayerControls() {
        binding.btnOpenFile.setOnClickListener {
            pickMediaLauncher.launch(arrayOf("video/*", "audio/*", "*/*"))
        }
        binding.btnOpenUrl.setOnClickListener {
            switchTab(2)
            binding.bottomNav.selectedItemId = R.id.nav_playlists
        }

        binding.btnPlayPause.setOnClickListener {
            PlayerManager.togglePlayPause()
            // PlaybackService is started on every play/pause press, just as it is when an entry
            // starts in playQueueAt.
            startService(Intent(this, PlaybackService::class.java))
        }
        binding.btnPrev.setOnClickListener { playPrev() }
        binding.btnNext.setOnClickListener { playNext() }
        binding.btnSpeed.setOnClickListener {
            // Worked example: at index 6 (2.0x), (6 + 1) % 7 = 0, so the next speed is 0.5x.
            currentSpeedIdx = (currentSpeedIdx + 1) % speeds.size
            val s = speeds[currentSpeedIdx]
            PlayerManager.setRate(s)
            binding.btnSpeed.text = "${s}x"
        }
        binding.btnPip.setOnClickListener { enterPip() }
        binding.btnFullscreen.setOnClickListener { toggleFullscreen() }
        binding.btnAspect.setOnClickListener {
            // The button label is whatever text cycleScaleMode returns for the new mode.
            binding.btnAspect.text = PlayerManager.cycleScaleMode()
        }

        binding.btnQuality.setOnClickListener { showQualityDialog() }

        // Double tap plein écran & single tap pour afficher/masquer les contrôles en mode plein écran
        val detector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean {
                toggleFullscreen()
                return true
            }
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                // Only in fullscreen does a single tap show or hide the control panel and the
                // title bar, both together. In normal mode taps are consumed with no effect.
                if (isFullscreen) {
                    val v = if (binding.playerControlsPanel.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                    binding.playerControlsPanel.visibility = v
                    binding.playerTitleBar.visibility = v
                }
                return true
            }
        })
        // Returning true takes every touch, so the detector sees each full gesture and can tell
        // single taps from double taps.
        binding.vlcVideoLayout.setOnTouchListener { _, e ->
            detector.onTouchEvent(e)
            true
        }

        binding.btnChapters.setOnClickListener { showChaptersDialog() }
        binding.btnAudioTrack.setOnClickListener { showAudioTracksDialog() }
        binding.btnSubtitles.setOnClickListener { showSubtitlesDialog() }
        binding.btnSubSync.setOnClickListener { showSubSyncDialog() }
        binding.btnEq.setOnClickListener { showEqualizerDialog() }
        binding.btnSnapshot.setOnClickListener { takeVideoSnapshot() }

        binding.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(sb: SeekBar?) { isSeeking = true }
            // Seeks only when the finger lifts. Progress is on a 0 to 1000 scale: 250 on a 600000
            // ms item gives 150000 ms. Nothing happens while the length is still unknown (0).
            override fun onStopTrackingTouch(sb: SeekBar?) {
                isSeeking = false
                val len = PlayerManager.length
                if (len > 0 && sb != null) PlayerManager.time = ((sb.progress / 1000.0) * len).toLong()
            }
            override fun onProgressChanged(sb: SeekBar?, progress: Int, fromUser: Boolean) {}
        })
    }

    private fun setQueueAndPlay(entries: List<PlaylistEntry>, idx: Int) {
        // Copies the entries into a fresh mutable list, so later changes to the caller's list do
        // not reach the queue.
        queue = entries.toMutableList()
        playQueueAt(idx)
    }

    private fun playQueueAt(idx: Int) {
        // An index outside the queue is ignored and leaves current playback as it is.
        if (idx < 0 || idx >= queue.size) return
        // Must run before the new URI is played. saveCurrentPos reads PlayerManager's current
        // item, so calling it here stores the outgoing entry's position.
        saveCurrentPos()
        queueIdx = idx
        val entry = queue[idx]
        binding.tvDropHint.visibility = View.GONE
        binding.tvNowPlaying.text = entry.title

        // Content URIs carry no extension, so for them the display name held as the title is
        // checked instead.
        val name = if (entry.location.startsWith("content://")) entry.title else entry.location
        val isVideo = isVideoPath(name)
        // The ".m4b" check comes first, so audiobooks are tagged "audiobook" even though
        // isVideoPath would call them audio anyway.
        val typeTag = when {
            name.lowercase().endsWith(".m4b") -> "audiobook"
            isVideo -> "video"
            else -> "audio"
        }
        db.recordHistory(entry.location, entry.title, typeTag)
        // Loaded before playback starts, but applied later by updatePlayerUi once the player
        // reports a length.
        pendingResumeMs = db.getPosition(entry.location)

        PlayerManager.playUri(this, entry.location, entry.title, isVideo)
        startService(Intent(this, PlaybackService::class.java))
    }

    private fun playPrev() {
        if (queue.isEmpty()) return
        // Wraps around: going back from index 0 jumps to the last entry.
        val prevIdx = if (queueIdx - 1 < 0) queue.size - 1 else queueIdx - 1
        playQueueAt(prevIdx)
    }

    private fun playNext() {
        if (queue.isEmpty()) return
        // Does not wrap: past the last entry it does nothing.
        val nextIdx = queueIdx + 1
        if (nextIdx < queue.size) playQueueAt(nextIdx)
    }

    private fun updatePlayerUi() {
        val isPlaying = PlayerManager.isPlaying
        binding.btnPlayPause.text = if (isPlaying) "⏸" else "▶"
        val isLive = PlayerManager.isLiveStream
        binding.tvLiveBadge.visibility = if (isLive) View.VISIBLE else View.GONE

        val len = PlayerManager.length
        val time = PlayerManager.time

        // Resumes only when the saved position is over 2 s, the length is over 5 s, the stream is
        // not live and playback has begun. A value of 2 s or less stays pending until the next
        // entry replaces it.
        if (!isLive && pendingResumeMs > 2000L && len > 5000L && isPlaying) {
            // The target is capped 2 s before the end: 599500 saved on a 600000 ms item resumes at
            // 598000. pendingResumeMs is cleared first, so the seek happens once.
            val targetSeek = pendingResumeMs.coerceAtMost(len - 2000L)
            pendingResumeMs = 0L
            if (targetSeek > 0L) {
                PlayerManager.time = targetSeek
                Toast.makeText(this, "Reprise à ${fmtMs(targetSeek)}", Toast.LENGTH_SHORT).show()
            }
        }

        // For live streams the bar is disabled and pinned full, and the duration label shows the
        // live text instead of a length.
        if (isLive) {
            binding.seekBar.isEnabled = false
            binding.seekBar.progress = 1000
            binding.tvTime.text = fmtMs(time)
            binding.tvDuration.text = "DIRECT"
        } else if (len > 0) {
            binding.seekBar.isEnabled = true
            // Progress is time/length on a 0 to 1000 scale, skipped while dragging: 150000 of
            // 600000 ms gives 250.
            if (!isSeeking) binding.seekBar.progress = ((time.toDouble() / len) * 1000).toInt().coerceIn(0, 1000)
            binding.tvTime.text = fmtMs(time)
            binding.tvDuration.text = fmtMs(len)
        } else {
            binding.seekBar.isEnabled = false
            binding.tvTime.text = "00:00"
            binding.tvDuration.text = "00:00"
        }
    }

    private fun saveCurrentPos() {
        val uri = PlayerManager.currentUri
        val time = PlayerManager.time
        val length = PlayerManager.length
        // Nothing is saved while the URI is blank or the time or length is still 0, so an
        // unstarted item never overwrites a stored position.
        if (uri.isNotBlank() && time > 0L && length > 0L) db.savePosition(uri, time, length)
    }

    private fun enterPip() {
        // Picture-in-picture needs API 26 (O) or later, and the window uses a fixed 16:9 ratio.
        // Below that this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val params = PictureInPictureParams.Builder()
                .setAspectRatio(Rational(16, 9))
                .build()
            enterPictureInPictureMode(params)
        }
    }

    @Suppress("DEPRECATION")
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Leaving the app by Home enters PiP only while video is actually playing. Audio keeps
        // playing without a window.
        if (PlayerManager.isPlaying && PlayerManager.isVideo) enterPip()
    }

    override fun onPictureInPictureModeChanged(isInPipMode: Boolean, newConfig: android.content.res.Configuration) {
        super.onPictureInPictureModeChanged(isInPipMode, newConfig)
        // In PiP the header and bottom bar are hidden so only the video area shows. Both come back
        // when PiP ends.
        binding.topHeader.visibility = if (isInPipMode) View.GONE else View.VISIBLE
        binding.bottomNav.visibility = if (isInPipMode) View.GONE else View.VISIBLE
    }

    /**
     * Entering fullscreen forces sensor landscape, hides the app chrome and the system bars, and
     * lets a swipe show the bars briefly. Leaving restores the orientation and shows everything
     * again, including the controls a single tap may have hidden.
     */
    private fun toggleFullscreen() {
        isFullscreen = !isFullscreen
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        if (isFullscreen) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            binding.topHeader.visibility = View.GONE
            binding.bottomNav.visibility = View.GONE
            binding.playerTitleBar.visibility = View.GONE
            binding.playerControlsPanel.visibility = View.GONE
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
            windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            binding.topHeader.visibility = View.VISIBLE
            binding.bottomNav.visibility = View.VISIBLE
            binding.playerTitleBar.visibility = View.VISIBLE
            binding.playerControlsPanel.visibility = View.VISIBLE
            windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    private fun showQualityDialog() {
        val opts = arrayOf("240p (Économie)", "360p (Fluide)", "480p (Défaut)", "720p (HD)", "1080p (Full HD)")
        // Parallel to opts by position: option 3 "720p (HD)" maps to 720.
        val values = intArrayOf(240, 360, 480, 720, 1080)
        // Unknown height falls back to the default 480p entry
        val currentIdx = values.indexOf(PlayerManager.preferredMaxHeight).let { if (it < 0) 2 else it }
        AlertDialog.Builder(this)
            .setTitle("Qualité IPTV maximale")
            .setSingleChoiceItems(opts, currentIdx) { dialog, which ->
                val chosen = values[which]
                // Saved under the same key that onCreate reads, so the choice survives a restart.
                db.setSetting("iptv_max_quality", chosen.toString())
                binding.btnQuality.text = "${chosen}p"
                PlayerManager.setPreferredQuality(chosen)
                Toast.makeText(this, "Qualité IPTV : ${chosen}p", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }
            .setNegativeButton(R.string.conv_cancel, null)
            .show()
    }

    /**
     * The typed URL is used as both the title and the location of a one-entry queue; blank input
     * does nothing.
     */
    private fun promptNetworkUrl() {
        val input = EditText(this)
        input.hint = "https://.../stream.m3u8"
        AlertDialog.Builder(this)
            .setTitle(R.string.open_url)
            .setView(input)
            .setPositiveButton("OK") { _, _ ->
                val url = input.text.toString().trim()
                if (url.isNotEmpty()) setQueueAndPlay(listOf(PlaylistEntry(url, url)), 0)
            }
            .setNegativeButton(R.string.conv_cancel, null)
            .show()
    }

    /**
     * Labels are numbered from 1 and fall back to "Chapter n" when unnamed. The 0-based position
     * is what goes to setChapter.
     */
    private fun showChaptersDialog() {
        val chapters = PlayerManager.chapters
        if (chapters.isEmpty()) {
            Toast.makeText(this, "Aucun chapitre détecté", Toast.LENGTH_SHORT).show()
            return
        }
        val labels = chapters.mapIndexed { i, c -> "${i + 1}. ${c.name ?: "Chapter ${i + 1}"}" }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.chapters)
            .setItems(labels) { _, which -> PlayerManager.setChapter(which) }
            .show()
    }

    private fun showAudioTracksDialog() {
        val tracks = PlayerManager.audioTracks
        // With no audio tracks the button does nothing and no message is shown.
        if (tracks.isEmpty()) return
        val labels = tracks.map { it.name }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("Audio")
            .setItems(labels) { _, which -> PlayerManager.setAudioTrack(tracks[which].id) }
            .show()
    }

    private fun showSubtitlesDialog() {
        val tracks = PlayerManager.subtitleTracks
        // Track labels come first and the load action is appended last, so any position before the
        // last one indexes tracks directly.
        val labels = tracks.map { it.name }.toMutableList()
        labels.add("+ Charger SRT / ASS / VTT")
        AlertDialog.Builder(this)
            .setTitle("Sous-titres")
            .setItems(labels.toTypedArray()) { _, which ->
                if (which == labels.size - 1) pickSubtitleLauncher.launch(arrayOf("*/*"))
                else PlayerManager.setSubtitleTrack(tracks[which].id)
            }
            .show()
    }

    /**
     * Every offset is applied to the delay read when the dialog opened. For example, 200 ms with
     * "+100 ms" becomes 300 ms, and "Reset" sets 0 whatever the current value.
     */
    private fun showSubSyncDialog() {
        val currentDelay = PlayerManager.subtitleDelayMs
        val opts = arrayOf("-500 ms", "-100 ms", "0 ms (Reset)", "+100 ms", "+500 ms")
        AlertDialog.Builder(this)
            .setTitle("${getString(R.string.sub_sync)} ($currentDelay ms)")
            .setItems(opts) { _, which ->
                val newDelay = when (which) {
                    0 -> currentDelay - 500
                    1 -> currentDelay - 100
                    2 -> 0L
                    3 -> currentDelay + 100
                    else -> currentDelay + 500
                }
                PlayerManager.subtitleDelayMs = newDelay
                Toast.makeText(this, "Sync: $newDelay ms", Toast.LENGTH_SHORT).show()
            }
            .show()
    }

    /**
     * Index 0 turns the equalizer off. The other rows shift down by one, so "Flat" is preset 0 and
     * "Techno" is preset 7.
     */
    private fun showEqualizerDialog() {
        val opts = arrayOf("Off", "Flat", "Classical", "Club", "Dance", "Full Bass", "Pop", "Rock", "Techno")
        AlertDialog.Builder(this)
            .setTitle(R.string.equalizer)
            .setItems(opts) { _, which ->
                if (which == 0) PlayerManager.applyEqualizer(false, 0)
                else PlayerManager.applyEqualizer(true, which - 1)
            }
            .show()
    }

    // Capture d'écran Pixel/Bitmap directe avec support TextureView ou SurfaceView
    private fun takeVideoSnapshot() {
        // Tries a TextureView first, reading its pixels directly. A view with no size yet, or a
        // null bitmap, falls through to the SurfaceView path.
        val textureView = findTextureView(binding.vlcVideoLayout)
        if (textureView != null) {
            if (textureView.width > 0 && textureView.height > 0) {
                val bmp = textureView.bitmap
                if (bmp != null) {
                    saveBitmapSnapshot(bmp)
                    return
                }
            }
        }

        val surfaceView = findSurfaceView(binding.vlcVideoLayout)
        if (surfaceView != null && surfaceView.width > 0 && surfaceView.height > 0) {
            // A SurfaceView's pixels cannot be read directly, so PixelCopy fills a bitmap of the
            // view's size. The result arrives later on handler.
            val bitmap = android.graphics.Bitmap.createBitmap(surfaceView.width, surfaceView.height, android.graphics.Bitmap.Config.ARGB_8888)
            android.view.PixelCopy.request(
                surfaceView,
                bitmap,
                { copyResult ->
                    if (copyResult == android.view.PixelCopy.SUCCESS) {
                        saveBitmapSnapshot(bitmap)
                    }
                },
                handler
            )
            // Returns right away because the copy is asynchronous. A result other than SUCCESS
            // saves nothing and shows no message.
            return
        }

        Toast.makeText(this, "Aucune vidéo active", Toast.LENGTH_SHORT).show()
    }

    /**
     * Names the file with the current epoch milliseconds. The Pictures subfolder is set only on
     * API 29 (Q) or later. When insert or the output stream returns null, nothing is written and
     * the toast says so.
     */
    private fun saveBitmapSnapshot(bmp: android.graphics.Bitmap) {
        val values = android.content.ContentValues().apply {
            put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, "MOMO_Snap_${System.currentTimeMillis()}.png")
            put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/png")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/MOMO_MEDIA_PLAYER")
            }
        }
        val uri = contentResolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        var saved = false
        if (uri != null) {
            contentResolver.openOutputStream(uri)?.use { fos ->
                saved = bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, fos)
            }
        }
        // The toast is posted to the UI thread, so this method can also be called from a non-UI
        // thread.
        runOnUiThread {
            Toast.makeText(this, if (saved) "Capture enregistrée dans Pictures/MOMO_MEDIA_PLAYER" else "Capture non enregistrée", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Depth-first search in child order that returns the first TextureView found at any depth, or
     * null.
     */
    private fun findTextureView(vg: android.view.ViewGroup): android.view.TextureView? {
        for (i in 0 until vg.childCount) {
            val child = vg.getChildAt(i)
            if (child is android.view.TextureView) return child
            if (child is android.view.ViewGroup) {
                val res = findTextureView(child)
                if (res != null) return res
            }
        }
        return null
    }

    /**
     * Same depth-first search as findTextureView, but for the first SurfaceView.
     */
    private fun findSurfaceView(vg: android.view.ViewGroup): android.view.SurfaceView? {
        for (i in 0 until vg.childCount) {
            val child = vg.getChildAt(i)
            if (child is android.view.SurfaceView) return child
            if (child is android.view.ViewGroup) {
                val res = findSurfaceView(child)
                if (res != null) return res
            }
        }
        return null
    }

    private fun setupLibrary() {
        binding.btnScanDevice.setOnClickListener { scanMediaStore() }
        binding.btnFilterM4b.setOnClickListener {
            filterM4bOnly = !filterM4bOnly
            refreshLibraryList()
        }
        binding.listLibrary.setOnItemClickListener { _, _, idx, _ ->
            val item = libraryItems.getOrNull(idx) ?: return@setOnItemClickListener
            setQueueAndPlay(listOf(PlaylistEntry(item.title, item.uri)), 0)
            switchTab(0)
            binding.bottomNav.selectedItemId = R.id.nav_player
        }
        refreshLibraryList()
    }

    private fun scanMediaStore() {
        // Each collection supplies its default category. Audio rows become "audio" and video rows
        // "video".
        val sources = listOf(
            android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI to "video",
            android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI to "audio"
        )
        for ((collection, catDefault) in sources) {
            val projection = arrayOf(
                android.provider.MediaStore.MediaColumns._ID,
                android.provider.MediaStore.MediaColumns.DISPLAY_NAME,
                android.provider.MediaStore.MediaColumns.DURATION
            )
            contentResolver.query(collection, projection, null, null, null)?.use { c ->
                val idIdx = c.getColumnIndexOrThrow(android.provider.MediaStore.MediaColumns._ID)
                val nameIdx = c.getColumnIndexOrThrow(android.provider.MediaStore.MediaColumns.DISPLAY_NAME)
                val durIdx = c.getColumnIndexOrThrow(android.provider.MediaStore.MediaColumns.DURATION)
                while (c.moveToNext()) {
                    val id = c.getLong(idIdx)
                    val name = c.getString(nameIdx) ?: "Media"
                    val dur = c.getLong(durIdx)
                    // The item URI is the collection URI with the row id appended, which is also
                    // the key passed to upsertLibrary.
                    val uri = Uri.withAppendedPath(collection, id.toString()).toString()
                    val ext = name.substringAfterLast('.', "").uppercase()
                    // The category comes from the name's extension: "Book.m4b" gives "M4B" and
                    // becomes "audiobook". A name with no dot gives "" and keeps the collection
                    // default.
                    val cat = if (ext == "M4B") "audiobook" else catDefault
                    // Called for every row on every scan, so a rescan passes each item again
                    // rather than skipping ones already stored.
                    db.upsertLibrary(MediaItemRecord(uri, name, cat, ext, dur))
                }
            }
        }
        refreshLibraryList()
        Toast.makeText(this, "Bibliothèque mise à jour", Toast.LENGTH_SHORT).show()
    }

    private fun refreshLibraryList() {
        val cat = if (filterM4bOnly) "audiobook" else "all"
        libraryItems = db.queryLibrary(cat)
        // Each label is "title  [FORMAT]", in the same order as libraryItems, so click positions
        // line up.
        val labels = libraryItems.map { "${it.title}  [${it.format}]" }
        binding.listLibrary.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, labels)
    }

    private fun setupPlaylists() {
        binding.spnTvCountry.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, MomoTvIptvManager.COUNTRIES)
        binding.spnTvLang.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, MomoTvIptvManager.LANGUAGES)
        binding.spnTvCat.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, MomoTvIptvManager.CATEGORIES)

        // One listener serves all three spinners. Any filter change, search keystroke or
        // favourites toggle runs a full refreshPlaylists.
        val filterListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: android.widget.AdapterView<*>?, v: View?, pos: Int, l: Long) {
                refreshPlaylists()
            }
            override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
        }
        binding.spnTvCountry.onItemSelectedListener = filterListener
        binding.spnTvLang.onItemSelectedListener = filterListener
        binding.spnTvCat.onItemSelectedListener = filterListener

        binding.etTvSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                refreshPlaylists()
            }
        })

        binding.btnToggleFavOnly.setOnClickListener {
            tvFavOnly = !tvFavOnly
            binding.btnToggleFavOnly.text = if (tvFavOnly) "★ Favoris (ON)" else "★ Favoris"
            refreshPlaylists()
        }

        binding.btnImportM3u.setOnClickListener {
            refreshTvCatalog()
        }

        binding.btnAddIptv.setOnClickListener {
            val input = EditText(this)
            input.hint = "https://.../playlist.m3u8"
            AlertDialog.Builder(this)
                .setTitle("Ajouter M3U / Flux IPTV")
                .setView(input)
                .setPositiveButton("URL") { _, _ ->
                    val url = input.text.toString().trim()
                    if (url.isNotEmpty()) {
                        // A ".m3u" URL is handed to importManualM3u inside a main-thread
                        // coroutine. Any other URL becomes a single stored channel.
                        if (url.endsWith(".m3u", ignoreCase = true)) {
                            kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
                                importManualM3u(this@MainActivity, url)
                            }
                        } else {
                            // The title is the URL's last path segment, the country, language and
                            // category use fixed default labels, the two remaining text fields are
                            // blank, and the channel starts as a non-favourite.
                            db.upsertTvChannels(listOf(
                                TvChannelRecord(
                                    url,
                                    url.substringAfterLast('/'),
                                    "Autre",
                                    "Autre",
                                    "Général",
                                    "",
                                    "",
                                    false
                                )
                            ))
                            refreshPlaylists()
                            setQueueAndPlay(listOf(PlaylistEntry(url, url)), 0)
                            switchTab(0)
                            binding.bottomNav.selectedItemId = R.id.nav_player
                        }
                    }
                }
                .setNeutralButton("Fichier M3U") { _, _ ->
                    pickM3uLauncher.launch(arrayOf("*/*"))
                }
                .setNegativeButton(R.string.conv_cancel, null)
                .show()
        }

        binding.listPlaylists.setOnItemClickListener { _, _, idx, _ ->
            if (idx >= 0 && idx < tvChannels.size) {
                // The whole filtered list becomes the queue, starting at the tapped channel, so
                // previous and next move through the visible channels.
                val list = tvChannels.map { PlaylistEntry(it.title, it.url, it.category) }
                setQueueAndPlay(list, idx)
                switchTab(0)
                binding.bottomNav.selectedItemId = R.id.nav_player
            }
        }

        // Toggles the favourite flag in db, announces the new state, and returns true so no click
        // is fired afterwards.
        binding.listPlaylists.setOnItemLongClickListener { _, _, idx, _ ->
            val chan = tvChannels.getOrNull(idx) ?: return@setOnItemLongClickListener true
            val newState = db.toggleTvFavorite(chan.url)
            Toast.makeText(this, if (newState) "★ Ajouté aux favoris" else "Retiré des favoris", Toast.LENGTH_SHORT).show()
            refreshPlaylists()
            true
        }

        refreshPlaylists()

        // The catalog refresh also runs on its own at startup whenever
        // MomoTvIptvManager.shouldAutoRefresh says so.
        if (MomoTvIptvManager.shouldAutoRefresh(db)) {
            refreshTvCatalog()
        }
    }

    private fun refreshTvCatalog() {
        binding.tvIptvStatus.text = "Actualisation iptv-org en cours..."
        // The status text is set before the coroutine starts. The count and refreshed list appear
        // only after refreshAllSources returns.
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
            val total = MomoTvIptvManager.refreshAllSources(db)
            refreshPlaylists()
            binding.tvIptvStatus.text = "MOMO TV IPTV : $total chaînes publiques"
        }
    }

    internal fun refreshPlaylists() {
        // Filter values are read on the main thread before the work moves off it. When a spinner
        // has no selection, the default "all" labels are used.
        val country = binding.spnTvCountry.selectedItem?.toString() ?: "Tous"
        val lang = binding.spnTvLang.selectedItem?.toString() ?: "Toutes"
        val cat = binding.spnTvCat.selectedItem?.toString() ?: "Toutes"
        val query = binding.etTvSearch.text?.toString() ?: ""
        val favOnly = tvFavOnly

        refreshJob?.cancel()
        refreshJob = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
            // Runs two queries on the IO dispatcher: the filtered list and the unfiltered count
            // used for the "(n total)" part of the status.
            val (filtered, total) = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                queryRefreshedPlaylists(this@MainActivity, country, lang, cat, favOnly, query)
            }
            // Assigned back on Main, so tvChannels and the adapter change together and click
            // positions keep matching.
            tvChannels = filtered
            binding.tvIptvStatus.text = "MOMO TV IPTV : ${tvChannels.size} chaînes ($total total)"
            val labels = tvChannels.map {
                val fav = if (it.isFavorite) "★ " else ""
                // Each label starts with a star for favourites and ends with the EPG id only when
                // tvgId is not blank.
                val epg = if (it.tvgId.isNotBlank()) " • EPG:${it.tvgId}" else ""
                "$fav${it.title}\n${it.country} • ${it.language} • ${it.category}$epg"
            }
            binding.listPlaylists.adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_list_item_1, labels)
        }
    }

    private fun setupConverter() {
        // opts and keys are parallel by position. The spinner position picks the mode key sent in
        // the job.
        val opts = arrayOf("Vidéo → MP4", "Extraire Audio (M4A/AAC)", "Découper (Trim)", "Fusionner (Merge)", "Compresser Vidéo")
        val keys = arrayOf("v2mp4", "extract_audio", "trim", "merge", "compress")
        binding.spnConvMode.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, opts)

        val resOpts = arrayOf("Original", "1080p", "720p", "480p", "360p")
        // 0 stands for "Original"; the other entries are target heights in the same order as
        // resOpts.
        val resVals = intArrayOf(0, 1080, 720, 480, 360)
        binding.spnConvRes.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, resOpts)

        binding.btnConvPickFiles.setOnClickListener {
            pickConvFilesLauncher.launch(arrayOf("video/*", "audio/*"))
        }

        binding.btnConvStart.setOnClickListener {
            val mode = keys[binding.spnConvMode.selectedItemPosition]
            val resHeight = resVals[binding.spnConvRes.selectedItemPosition]
            // Trim fields are read in seconds, with invalid or blank start giving 0 and end giving
            // 10. They are sent in milliseconds, so 5 and 20 become 5000 and 20000.
            val startSec = binding.etTrimStart.text.toString().toLongOrNull() ?: 0L
            val endSec = binding.etTrimEnd.text.toString().toLongOrNull() ?: 10L

            binding.progressConv.progress = 0
            binding.tvConvStatus.text = "Conversion en cours..."

            converter.start(
                AndroidConversionJob(
                    mode = mode,
                    inputUris = convInputUris,
                    resolutionHeight = resHeight,
                    trimStartMs = startSec * 1000L,
                    trimEndMs = endSec * 1000L
                ),
                onProgress = { p -> binding.progressConv.progress = p },
                onSuccess = { out -> binding.tvConvStatus.text = "Terminé : $out (Original conservé)" },
                onError = { err -> binding.tvConvStatus.text = "Erreur : $err" }
            )
        }
        binding.btnConvCancel.setOnClickListener {
            // Asks the converter to stop, then resets the bar and status here without waiting for
            // a callback.
            converter.cancel()
            binding.progressConv.progress = 0
            binding.tvConvStatus.text = "Annulé."
        }
    }

    private fun setupSettings() {
        binding.btnToggleTheme.setOnClickListener {
            // Switches between explicit night and day. Any mode other than MODE_NIGHT_NO,
            // including follow-system, switches to MODE_NIGHT_NO.
            val mode = if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_NO) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
            AppCompatDelegate.setDefaultNightMode(mode)
        }
        binding.btnToggleLang.setOnClickListener {
            val locales = AppCompatDelegate.getApplicationLocales()
            val tags = locales.toLanguageTags()
            // Tags starting with "en" switch to French. Anything else, including an empty list
            // that means the system default, switches to English.
            val target = if (tags.startsWith("en")) "fr" else "en"
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(target))
        }
        binding.chkHwAccel.setOnCheckedChangeListener { _, isChecked ->
            PlayerManager.init(this, isChecked)
            PlayerManager.attachVideoView(binding.vlcVideoLayout)
        }
        binding.btnClearHistory.setOnClickListener {
            db.clearHistory()
            refreshHistory()
        }
    }

    private fun refreshHistory() {
        val history = db.getHistory()
        // Each history row shows the title and how many times it was played.
        val labels = history.map { "${it.title} (${it.playCount}x)" }
        binding.listHistory.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, labels)
    }

    private fun requestRuntimePermissions() {
        val perms = mutableListOf<String>()
        // API 33 (TIRAMISU) and later uses the separate video and audio read permissions plus
        // notifications. Older versions use broad storage read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add("android.permission.READ_MEDIA_VIDEO")
            perms.add("android.permission.READ_MEDIA_AUDIO")
            perms.add("android.permission.POST_NOTIFICATIONS")
        } else {
            perms.add("android.permission.READ_EXTERNAL_STORAGE")
        }
        // Only permissions not yet granted are requested. With none missing, no dialog appears.
        val missing = perms.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) ActivityCompat.requestPermissions(this, missing.toTypedArray(), 101)
    }

    /**
     * Uses the provider's DISPLAY_NAME when a row comes back. A null name, or no row at all, falls
     * back to the last path segment and then to "Media".
     */
    private fun getDisplayName(uri: Uri): String {
        contentResolver.query(uri, arrayOf(android.provider.MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)?.use { c ->
            if (c.moveToFirst()) return c.getString(0) ?: uri.lastPathSegment ?: "Media"
        }
        return uri.lastPathSegment ?: "Media"
    }

    private fun isVideoPath(path: String): Boolean {
        val lower = path.lowercase()
        val videoExt = listOf(".mp4", ".mkv", ".avi", ".mov", ".webm", ".mpeg", ".mpg", ".wmv", ".ts", ".m3u8")
        // Matches an extension anywhere in the lowercased path, not just at the end. "Movie.MKV"
        // is video, ".m3u8" streams count as video, and anything else counts as audio.
        return videoExt.any { lower.contains(it) }
    }

    private fun fmtMs(ms: Long): String {
        val s = (ms / 1000).coerceAtLeast(0)
        // Negative values clamp to 0, and hours appear only from one hour up: 3725000 ms gives
        // "01:02:05", while 65000 ms gives "01:05".
        return if (s / 3600 > 0) "%02d:%02d:%02d".format(Locale.US, s / 3600, (s % 3600) / 60, s % 60)
               else "%02d:%02d".format(Locale.US, s / 60, s % 60)
    }

    override fun onPause() {
        super.onPause()
        // Saves the position whenever the activity leaves the foreground, entering PiP included,
        // so progress survives being closed from the background.
        saveCurrentPos()
    }

    override fun onDestroy() {
        // The tick stops first. The position is saved while PlayerManager still holds the item,
        // and db is closed only after saveCurrentPos has written to it.
        handler.removeCallbacks(tickRunnable)
        saveCurrentPos()
        PlayerManager.detachVideoView()
        db.close()
        super.onDestroy()
    }
}
