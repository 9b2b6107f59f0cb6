package fr.belrelor.momomediaplayer

import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()

    @After fun tearDown() { controller.pause().stop().destroy() }

    @Test fun bottomBarShowsEachTabAndBackReturnsToPlayer() {
        val a = controller.get()
        val nav = a.v<BottomNavigationView>(R.id.bottomNav)
        val tabs = listOf(R.id.tabPlayer, R.id.tabLibrary, R.id.tabPlaylists, R.id.tabConverter, R.id.tabSettings)
        val items = listOf(R.id.nav_player, R.id.nav_library, R.id.nav_playlists, R.id.nav_converter, R.id.nav_settings)
        assertEquals(listOf(R.id.tabPlayer), tabs.filter { a.v<View>(it).visibility == View.VISIBLE })
        items.forEachIndexed { i, item ->
            nav.selectedItemId = item
            assertEquals(listOf(tabs[i]), tabs.filter { a.v<View>(it).visibility == View.VISIBLE })
        }
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.VISIBLE, a.v<View>(R.id.tabPlayer).visibility)
        assertEquals(R.id.nav_player, nav.selectedItemId)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(true, a.isFinishing)
        nav.selectedItemId = R.id.nav_library
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(R.id.nav_player, nav.selectedItemId)
    }
}
