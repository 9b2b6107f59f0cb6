package fr.belrelor.momomediaplayer

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.time.Duration
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem

/** A view of the activity, looked up as the binding does. */
fun <T : View> MainActivity.v(id: Int): T = findViewById<T>(id)!!

/** Runs the main looper for ms of its clock, letting background work post back meanwhile. */
fun runMain(ms: Long) {
    var left = ms
    while (left > 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(left, 50)))
        Thread.sleep(5)
        left -= 50
    }
}

/** Runs the main looper until cond holds, at most ms of its clock. */
fun runUntil(ms: Long = 10_000, cond: () -> Boolean): Boolean {
    var left = ms
    while (!cond() && left > 0) { runMain(50); Thread.sleep(15); left -= 50 }
    return cond()
}

/** A short silent WAV file of the given length, rate samples a second. */
fun wav(name: String, seconds: Int, rate: Float = 1000f): File {
    val f = File(createTempDir(), name)
    val frames = (seconds * rate).toLong()
    val fmt = AudioFormat(rate, 8, 1, true, false)
    AudioSystem.write(AudioInputStream(ByteArrayInputStream(ByteArray(frames.toInt())), fmt, frames), AudioFileFormat.Type.WAVE, f)
    return f
}

/**
 * Plays a content provider's part for the tests: the document picker's files (a display name and
 * a file each), MediaStore's collection rows, and inserts with their written files.
 */
class FakeProvider : ContentProvider() {
    val rows = mutableMapOf<Uri, MutableList<Map<String, Any?>>>()
    val files = mutableMapOf<Uri, File>()
    val inserted = mutableMapOf<Uri, ContentValues>()

    fun addFile(file: File, name: String = file.name): Uri {
        val uri = Uri.parse("content://docs/${files.size + 1}")
        files[uri] = file
        rows[uri] = mutableListOf(mapOf(MediaStore.MediaColumns.DISPLAY_NAME to name))
        return uri
    }

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val cols = projection ?: arrayOf(MediaStore.MediaColumns.DISPLAY_NAME)
        return MatrixCursor(cols).apply { rows[uri]?.forEach { r -> addRow(cols.map { r[it] }) } }
    }
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val item = Uri.withAppendedPath(uri, (inserted.size + 1).toString())
        inserted[item] = values ?: ContentValues()
        files[item] = File.createTempFile("insert", ".bin")
        return item
    }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files[uri] ?: throw java.io.FileNotFoundException(uri.toString()), ParcelFileDescriptor.parseMode(mode))
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

/** A plain HTTP server on this machine: path -> (status, body). */
fun httpServer(routes: Map<String, Pair<Int, String>>, hits: MutableList<String> = mutableListOf()): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            synchronized(hits) { hits += ex.requestURI.path }
            val (code, body) = routes[ex.requestURI.path] ?: (404 to "")
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }

fun HttpServer.url(path: String) = "http://127.0.0.1:${address.port}$path"

/** Starts the iptv-org.github.io stand-in (stubs/iptv-org) as its own process, unless one answers already. */
object IptvOrgStandIn {
    private var process: Process? = null

    fun start() {
        if (listening()) return
        process = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dsun.net.httpserver.nodelay=true", "stubs/iptv-org/IptvOrgStandIn.java")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        repeat(300) { if (listening()) return; Thread.sleep(100) }
    }

    fun stop() {
        process?.apply { destroy(); waitFor() }
        process = null
    }

    private fun listening() = try { Socket("127.0.0.1", 443).close(); true } catch (_: java.io.IOException) { false }
}
