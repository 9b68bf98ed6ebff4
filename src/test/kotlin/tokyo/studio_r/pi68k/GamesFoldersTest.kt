package tokyo.studio_r.pi68k

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class GamesFoldersTest : AppTest() {
    private fun games() = storage("games", "disks/one.xdf" to 1024, "lists/two.xdf" to 1024, "disks/three.xdf" to 1024).also {
        java.io.File(it.folder, "lists/game.m3u").writeText("# a game\n../disks/one.xdf\r\n\ntwo.xdf\ndisks/three.xdf\n")
    }

    private fun startAndAddFolder() = games().also {
        roms()
        start()
        menu("SETTINGS")
        click("ADD FOLDER…")
        pick(it.tree(it.folder))
    }

    @Test fun m3uDiscsAreFoundInTheGamesFoldersAndOfferedAsDisks() {
        val games = startAndAddFolder()
        open(games.doc("lists/game.m3u"))
        assertTrue(ShadowNative.fd[0].endsWith("/one.xdf"))
        assertTrue(ShadowNative.fd[1].endsWith("/two.xdf"))
        assertEquals(1, ShadowNative.resets)

        menu("SETTINGS")
        choose("DISK…", "DISK 3: disks/three.xdf")
        assertTrue(ShadowNative.fd[0].endsWith("/three.xdf"))
    }

    @Test fun withoutItsFolderAnM3uMountsNothing() {
        roms()
        val games = games()
        start(view(games.doc("lists/game.m3u")))
        assertEquals("GAMES FOLDERSに、このゲームのフォルダを足してください", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("", ""), ShadowNative.fd.toList())
    }

    @Test fun foldersAreAddedRemovedAndKept() {
        startAndAddFolder()
        restart()
        menu("SETTINGS")
        assertTrue(shows("games"))
        click("REMOVE", -1)
        assertTrue(!shows("games"))
        restart()
        assertEquals(emptyList<Any>(), GamesFolders(app, prefs).list())
    }
}
