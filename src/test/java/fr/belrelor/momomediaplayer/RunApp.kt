/*
 * Launches MainActivity the way a launcher or a file or URL opener would, can switch the bottom
 * tab, and runs the main looper for a while. It then walks the visible view tree to print texts
 * and list rows and draws the decor view to a PNG. Activity teardown comes last, after the screen
 * has been read.
 */
package fr.belrelor.momomediaplayer

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * Starts the app as Android does, under Robolectric: `mvn -q test -Dtest=RunApp`, with
 * -Dmomo.open=<file path or URL> to open it on a VIEW intent and -Dmomo.tab=<player, library,
 * playlists, converter or settings> to tap that tab. Prints what the screen shows and saves it as
 * target/momo-screen.png. The default test run skips it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h760dp")
class RunApp {
    @Test fun run() {
        val open = System.getProperty("momo.open").orEmpty()
        val intent = if (open.isEmpty()) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            // A value containing a scheme separator is parsed as a URI. Anything else is treated
            // as a path on this machine and wrapped as a file URI.
            Intent(Intent.ACTION_VIEW, if (open.contains("://")) Uri.parse(open) else Uri.fromFile(File(open)))
        }
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val tabs = listOf("player", "library", "playlists", "converter", "settings")
        val items = listOf(R.id.nav_player, R.id.nav_library, R.id.nav_playlists, R.id.nav_converter, R.id.nav_settings)
        // tabs and items are parallel lists: the tab name's index picks the menu id. A name
        // missing from tabs gives index -1, and items[-1] throws.
        System.getProperty("momo.tab")?.let { controller.get().v<BottomNavigationView>(R.id.bottomNav).selectedItemId = items[tabs.indexOf(it)] }
        // momo.seconds sets how long the looper runs, 4 s by default. This lets background work
        // post its results before the screen is read; for example, 4 gives 80 steps of 50 ms.
        runMain((System.getProperty("momo.seconds") ?: "4").toLong() * 1000)
        val root = controller.get().window.decorView
        println("=== MOMO Media Player ===")
        show(root, "")
        // The bitmap takes the decor view's laid-out size, so it must come after setup and the
        // looper run.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/momo-screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Écran enregistré : target/momo-screen.png")
        controller.pause().stop().destroy()
    }

    /**
     * A hidden view and everything under it are skipped. Views under a view whose id name starts
     * with tab are indented two more spaces, and that view's own line is printed after its
     * children.
     */
    private fun show(v: View, indent: String) {
        if (v.visibility != View.VISIBLE) return
        val name = if (v.id != View.NO_ID) v.resources.getResourceEntryName(v.id) else ""
        when {
            v is ListView -> {
                println("$indent[$name] ${v.adapter?.count ?: 0} lignes")
                // Only the first 20 rows are printed, each on one line, with its line breaks
                // replaced by " | ".
                for (i in 0 until minOf(v.adapter?.count ?: 0, 20)) println("$indent  - ${v.adapter.getItem(i).toString().replace("\n", " | ")}")
            }
            v is TextView -> if (v.text.isNotEmpty()) println("$indent[$name] ${v.text}")
            // ListView is tested before ViewGroup, so a list's own row views are not walked a
            // second time.
            v is ViewGroup -> for (i in 0 until v.childCount) show(v.getChildAt(i), if (name.startsWith("tab")) "$indent  " else indent)
        }
        if (name.startsWith("tab")) println("$indent(onglet visible : $name)")
    }
}
