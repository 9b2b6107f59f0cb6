package fr.belrelor.momomediaplayer

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import fr.belrelor.momomediaplayer.data.MomoTvIptvManager
import fr.belrelor.momomediaplayer.player.PlayerManager
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class IptvJobsTest {
    companion object {
        @BeforeClass @JvmStatic fun startStandIn() = IptvOrgStandIn.start()
        @AfterClass @JvmStatic fun stopStandIn() = IptvOrgStandIn.stop()
    }

    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val a get() = controller.get()

    @After fun tearDown() {
        controller.pause().stop().destroy()
        PlayerManager.stop()
    }

    private fun status() = a.v<TextView>(R.id.tvIptvStatus).text.toString()
    private fun rows() = a.v<ListView>(R.id.listPlaylists).adapter.let { ad -> (0 until ad.count).map { ad.getItem(it).toString() } }
    private fun showing(n: Int) = runUntil { status().startsWith("MOMO TV IPTV : $n chaînes (") }
    private fun loaded() = assertTrue(runUntil(60_000) { status() == "MOMO TV IPTV : 10 chaînes (10 total)" })

    @Test fun catalogRefreshStoresTheStandInChannels() {
        loaded()
        val ch = a.db.queryTvChannels().associateBy { it.title }
        assertEquals(listOf("France", "Français", "Actualités"), ch.getValue("France 24").let { listOf(it.country, it.language, it.category) })
        assertEquals("Sport arabe", ch.getValue("Arryadia").category)
        assertEquals(false, MomoTvIptvManager.shouldAutoRefresh(a.db))
        IptvOrgStandIn.stop()
        a.v<Button>(R.id.btnImportM3u).performClick()
        assertEquals("Actualisation iptv-org en cours...", status())
        loaded()
        IptvOrgStandIn.start()
    }

    @Test fun browseFiltersFavouritesAndPlaysTheFilteredList() {
        loaded()
        a.v<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_playlists
        a.v<Spinner>(R.id.spnTvCountry).setSelection(MomoTvIptvManager.COUNTRIES.indexOf("Maroc"))
        assertTrue(showing(3))
        a.v<Spinner>(R.id.spnTvCountry).setSelection(0)
        a.v<Spinner>(R.id.spnTvLang).setSelection(MomoTvIptvManager.LANGUAGES.indexOf("Français"))
        assertTrue(showing(5))
        a.v<Spinner>(R.id.spnTvCat).setSelection(MomoTvIptvManager.CATEGORIES.indexOf("Documentaires"))
        assertTrue(showing(1))
        a.v<Spinner>(R.id.spnTvCat).setSelection(0)
        assertTrue(showing(5))
        a.v<Spinner>(R.id.spnTvLang).setSelection(0)
        assertTrue(showing(10))
        a.v<EditText>(R.id.etTvSearch).setText("monde")
        assertTrue(showing(2))
        val list = a.v<ListView>(R.id.listPlaylists)
        list.onItemLongClickListener.onItemLongClick(list, null, 1, 1)
        assertEquals("★ Ajouté aux favoris", ShadowToast.getTextOfLatestToast())
        assertTrue(runUntil { rows().first().startsWith("★ TV5 Monde") })
        assertTrue(rows().first().endsWith(" • EPG:TV5Monde.fr"))
        a.v<Button>(R.id.btnToggleFavOnly).performClick()
        assertTrue(showing(1))
        a.v<Button>(R.id.btnToggleFavOnly).performClick()
        assertTrue(showing(2))
        list.performItemClick(null, 1, 1)
        assertEquals("2M Monde" to View.VISIBLE, a.v<TextView>(R.id.tvNowPlaying).text.toString() to a.v<View>(R.id.tabPlayer).visibility)
        a.v<Button>(R.id.btnPrev).performClick()
        assertEquals("TV5 Monde", a.v<TextView>(R.id.tvNowPlaying).text.toString())
    }

    private fun addDialog(url: String?): AlertDialog {
        a.v<Button>(R.id.btnAddIptv).performClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        if (url != null) {
            findEdit(d.window!!.decorView)!!.setText(url)
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            runMain(100)
        }
        return d
    }
    private fun findEdit(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findEdit(g.getChildAt(it)) } }

    @Test fun addIptvImportsM3uUrlsStoresOtherUrlsAndParsesM3uFiles() {
        loaded()
        val server = httpServer(mapOf("/perso.m3u" to (200 to "#EXTM3U\n#EXTINF:-1,Ma Radio Musique\nhttp://127.0.0.1:1/radio\n")))
        addDialog(server.url("/perso.m3u"))
        assertTrue(runUntil { status() == "MOMO TV IPTV : 11 chaînes (11 total)" })
        assertTrue(rows().any { it == "Ma Radio Musique\nAutre • Autre • Musique" })
        addDialog(server.url("/absente.m3u"))
        assertTrue(runUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Erreur M3U: ") == true })
        val direct = server.url("/direct/flux.m3u8")
        addDialog(direct)
        assertEquals("flux.m3u8", a.db.queryTvChannels().single { it.url == direct }.title)
        assertEquals(direct to View.VISIBLE, PlayerManager.currentUri to a.v<View>(R.id.tabPlayer).visibility)
        val docs = Robolectric.setupContentProvider(FakeProvider::class.java, "docs")
        val m3u = docs.addFile(File(createTempDir(), "liste.m3u").apply { writeText("#EXTINF:-1 group-title=\"Info\",Une\nhttp://127.0.0.1:1/une\n") })
        addDialog(null).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        runMain(100)
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(m3u))
        assertEquals(listOf("Une" to "Info"), a.db.getIptvStreams().map { it.title to it.groupName })
        assertEquals("Une", a.v<TextView>(R.id.tvNowPlaying).text.toString())
        server.stop(0)
    }
}
