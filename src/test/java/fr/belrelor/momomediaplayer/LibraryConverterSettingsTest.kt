package fr.belrelor.momomediaplayer

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.res.Configuration
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.bottomnavigation.BottomNavigationView
import fr.belrelor.momomediaplayer.player.PlayerManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LibraryConverterSettingsTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val a get() = controller.get()
    private val media = Robolectric.setupContentProvider(FakeProvider::class.java, "media")
    private val docs = Robolectric.setupContentProvider(FakeProvider::class.java, "docs")

    @After fun tearDown() {
        controller.pause().stop().destroy()
        PlayerManager.stop()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED)
    }

    private fun click(id: Int) = a.v<Button>(id).performClick()
    private fun text(id: Int) = a.v<TextView>(id).text.toString()
    private fun rows(id: Int) = a.v<ListView>(id).adapter.let { ad -> (0 until ad.count).map { ad.getItem(it).toString() } }
    private fun tab(item: Int) { a.v<BottomNavigationView>(R.id.bottomNav).selectedItemId = item }

    @Test fun scanListsMediaStoreRowsFiltersAudiobooksAndPlaysATap() {
        media.rows[MediaStore.Video.Media.EXTERNAL_CONTENT_URI] = mutableListOf(mapOf("_id" to 7L, "_display_name" to "Film.mkv", "duration" to 5000L))
        media.rows[MediaStore.Audio.Media.EXTERNAL_CONTENT_URI] = mutableListOf(
            mapOf("_id" to 3L, "_display_name" to "Livre.m4b", "duration" to 9000L), mapOf("_id" to 4L, "_display_name" to "Chanson.mp3", "duration" to 3000L))
        tab(R.id.nav_library)
        click(R.id.btnScanDevice)
        assertEquals("Bibliothèque mise à jour", ShadowToast.getTextOfLatestToast())
        click(R.id.btnScanDevice)
        assertEquals(listOf("Chanson.mp3  [MP3]", "Film.mkv  [MKV]", "Livre.m4b  [M4B]"), rows(R.id.listLibrary))
        click(R.id.btnFilterM4b)
        assertEquals(listOf("Livre.m4b  [M4B]"), rows(R.id.listLibrary))
        click(R.id.btnFilterM4b)
        a.v<ListView>(R.id.listLibrary).performItemClick(null, 1, 1)
        assertEquals("Film.mkv" to View.VISIBLE, text(R.id.tvNowPlaying) to a.v<View>(R.id.tabPlayer).visibility)
        assertEquals("content://media/external/video/media/7" to true, PlayerManager.currentUri to PlayerManager.isVideo)
        tab(R.id.nav_library)
        a.v<ListView>(R.id.listLibrary).performItemClick(null, 2, 2)
        assertEquals(mapOf("Film.mkv" to "video", "Livre.m4b" to "audiobook"), a.db.getHistory().associate { it.title to it.mediaType })
    }

    private fun pick(file: File) {
        click(R.id.btnConvPickFiles)
        val uri = docs.addFile(file)
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri("", uri) })
    }
    private fun convert(mode: Int, res: Int = 0, start: String = "", end: String = ""): String {
        a.v<Spinner>(R.id.spnConvMode).setSelection(mode)
        a.v<Spinner>(R.id.spnConvRes).setSelection(res)
        a.v<EditText>(R.id.etTrimStart).setText(start)
        a.v<EditText>(R.id.etTrimEnd).setText(end)
        click(R.id.btnConvStart)
        runUntil(60_000) { text(R.id.tvConvStatus).let { it.startsWith("Terminé") || it.startsWith("Erreur") } }
        return text(R.id.tvConvStatus)
    }

    @Test fun converterRunsTheModesThisHostCanAndReportsTheOthers() {
        tab(R.id.nav_converter)
        assertEquals("Erreur : No input file selected", convert(0))
        val bytes = javaClass.getResourceAsStream("/media/sample.mp4")!!.readBytes()
        val sample = File(createTempDir(), "sample.mp4").apply { writeBytes(bytes) }
        pick(sample)
        assertEquals("sample.mp4", text(R.id.tvConvFiles))
        val out = File(a.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "MOMO_Converted")
        val done = convert(0)
        assertTrue(done, Regex("Terminé : Movies/MOMO_MEDIA_PLAYER/MOMO_v2mp4_\\d+\\.mp4 \\(Original conservé\\)").matches(done))
        assertEquals(100, a.v<android.widget.ProgressBar>(R.id.progressConv).progress)
        assertTrue(File(out, done.substringAfterLast('/').substringBefore(' ')).length() > 1000)
        assertTrue(Regex("Terminé : Music/MOMO_MEDIA_PLAYER/MOMO_extract_audio_\\d+\\.m4a .*").matches(convert(1)))
        assertTrue(convert(2, end = "1").startsWith("Terminé : Movies/MOMO_MEDIA_PLAYER/MOMO_trim_"))
        assertTrue(convert(4, res = 3).startsWith("Erreur : "))
        assertEquals(2, out.list()!!.size)
        a.v<Spinner>(R.id.spnConvMode).setSelection(0)
        click(R.id.btnConvStart)
        click(R.id.btnConvCancel)
        runMain(500)
        assertEquals("Annulé." to 2, text(R.id.tvConvStatus) to out.list()!!.size)
    }

    private fun night() = a.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK

    @Test fun settingsThemeLanguageHardwareDecodingAndHistory() {
        val modes = (1..3).map { click(R.id.btnToggleTheme); runMain(100); AppCompatDelegate.getDefaultNightMode() to night() }
        val (day, nightMode) = Configuration.UI_MODE_NIGHT_NO to Configuration.UI_MODE_NIGHT_YES
        assertEquals(listOf(AppCompatDelegate.MODE_NIGHT_NO to day, AppCompatDelegate.MODE_NIGHT_YES to nightMode, AppCompatDelegate.MODE_NIGHT_NO to day), modes)
        click(R.id.btnToggleLang)
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        click(R.id.btnToggleLang)
        assertEquals("fr", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        RuntimeEnvironment.setQualifiers("+fr") // the system's part
        controller.recreate()
        assertEquals("Ouvrir un fichier", text(R.id.btnOpenFile))
        a.v<CheckBox>(R.id.chkHwAccel).performClick()
        assertTrue(runUntil { !PlayerManager.hwAccel })
        a.db.recordHistory("u1", "Un", "audio")
        a.db.recordHistory("u1", "Un", "audio")
        a.db.savePosition("u1", 5000, 60000)
        tab(R.id.nav_settings)
        assertEquals(listOf("Un (2x)"), rows(R.id.listHistory))
        click(R.id.btnClearHistory)
        assertEquals(emptyList<String>() to 5000L, rows(R.id.listHistory) to a.db.getPosition("u1"))
    }
}
