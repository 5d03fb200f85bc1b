/*
 * Robolectric tests of how the mantra list reaches the screen and the database. Each test runs a
 * local MantraServer on DEFAULT_PORT, the port base_url names, serving copies of the stub catalogs
 * from a temporary folder that a test may rewrite before a request. Cases cover first download,
 * refresh, no network, a failed request, the chants endpoint and the DAO queries behind the list.
 */
package ksbm.com.mantra

import android.app.ProgressDialog
import android.view.View
import ksbm.com.mantra.activity.HomeActivity
import ksbm.com.mantra.db.Entity.MantraEntity
import ksbm.com.mantra.retrofit2.ApiClient
import ksbm.com.mantra.retrofit2.ApiInterface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.MantraServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MantraListTest {
    @get:Rule
    val folder = TemporaryFolder()
    private var server: MantraServer? = null

    @Before
    fun setUp() {
        Device.reset()
        // Copies keep catalog() edits inside the temporary folder; the stubs paths resolve against
        // the working directory of the test run.
        File("stubs/mantras.csv").copyTo(folder.root.resolve("mantras.csv"))
        File("stubs/chants.csv").copyTo(folder.root.resolve("chants.csv"))
        server = MantraServer(MantraServer.DEFAULT_PORT, folder.root.toPath())
    }

    @After
    fun tearDown() {
        server?.stop()
    }

    /**
     * Replaces the catalog with one CSV row per argument; the server rereads it on each request,
     * so the next fetch sees the change.
     */
    private fun catalog(vararg rows: String) = folder.root.resolve("mantras.csv").writeText(rows.joinToString("\n"))

    private fun storedTitles() = Device.dao.getAllMantra().map { it.title }

    private fun loaded(activity: HomeActivity): HomeActivity {
        // The list is filled from an answer on another thread, so the looper runs until the
        // spinner has items rather than for a fixed time.
        Device.idleUntil { Device.spinnerItems(activity).isNotEmpty() }
        return activity
    }

    @Test
    fun firstStartDownloadsAndListsTheMantras() {
        // Rows are given out of order; the expected Om-then-Gayatri order follows the fifth
        // column, position, 1 before 2.
        catalog("m2,Gayatri Mantra,gayatri.wav,2,2,1", "m1,Om,om.wav,3,1,1")
        val activity = loaded(Device.launch().first.get())

        val dialog = ShadowDialog.getLatestDialog() as ProgressDialog
        assertFalse(dialog.isShowing)
        assertEquals(listOf("Om - 3- times", "Gayatri Mantra - 2- times"), Device.spinnerItems(activity))
        val stored = Device.dao.getAllMantra()
        assertEquals(listOf("m1", "m2"), stored.map { it.mantra_id })
        // The stored URL is the request's Host plus /audio/ plus the CSV file name.
        assertEquals("http://localhost:8089/audio/om.wav", stored[0].mantra_file)
        assertTrue(activity.findViewById<View>(R.id.play).isEnabled)
    }

    @Test
    fun firstStartWithoutNetworkShowsTheSnackbar() {
        Device.network(false)
        val activity = Device.launch().first.get()

        assertFalse(activity.findViewById<View>(R.id.play).isEnabled)
        assertEquals(null, ShadowDialog.getLatestDialog())
        Device.assertNoConnectionSnackbar(activity)
        assertTrue(storedTitles().isEmpty())
    }

    @Test
    fun refreshReplacesTheListAndStopsPlayback() {
        val (controller, service) = Device.launch()
        val activity = loaded(controller.get())
        Device.tap(activity, R.id.play)
        assertTrue(service.isMediaPlaying())

        catalog("m3,Shanti Path,shanti.wav,1,1,1")
        shadowOf(activity).clickMenuItem(R.id.action_refresh)
        // Waiting for exactly the new title shows the old rows were replaced, not added to.
        Device.idleUntil { storedTitles() == listOf("Shanti Path") }

        assertEquals(listOf("Shanti Path - 1- times"), Device.spinnerItems(activity))
        assertFalse(service.isMediaPlaying())
        assertEquals(R.drawable.playbutton, Device.iconOf(activity, R.id.play))
    }

    @Test
    fun refreshWithoutNetworkShowsTheSnackbar() {
        val activity = loaded(Device.launch().first.get())
        Device.network(false)
        catalog("m3,Shanti Path,shanti.wav,1,1,1")
        shadowOf(activity).clickMenuItem(R.id.action_refresh)

        Device.assertNoConnectionSnackbar(activity)
        // Titles from the stub catalog loaded at launch remain, so the offline refresh left the
        // database as it was.
        assertEquals(listOf("Om", "Gayatri Mantra"), storedTitles())
    }

    @Test
    fun failedRequestClosesTheDialogAndLeavesPlayOff() {
        // A stopped server makes the request fail; nulling the field keeps tearDown from stopping
        // it twice.
        server!!.stop()
        server = null
        val activity = Device.launch().first.get()
        val dialog = ShadowDialog.getLatestDialog() as ProgressDialog
        // The dialog closing marks the end of the failed request.
        Device.idleUntil { !dialog.isShowing }

        assertFalse(activity.findViewById<View>(R.id.play).isEnabled)
        assertTrue(storedTitles().isEmpty())
    }

    @Test
    fun chantsComeFromTheChantsCatalog() {
        val chants = ApiClient.getClient().create(ApiInterface::class.java)
                .get_chant("YOUR_API_KEY", "no-cache").blockingGet().response
        assertEquals(listOf("c1"), chants.map { it.mantraId })
        assertEquals("http://localhost:8089/audio/shanti.wav", chants[0].mantraFile)
    }

    @Test
    fun daoReplacesRowsAndListsTitlesInPositionOrderWithCompletedOnes() {
        Device.store(MantraEntity("old", "Old", "", 1, 1, "1"))
        Device.dao.deleteAll()
        Device.store(MantraEntity("b", "B", "", 2, 2, "1"), MantraEntity("a", "A", "", 1, 1, "1"))
        // Completing a is checked both ways: getAllTitle still lists it in position order, while
        // getAllMantra leaves it out.
        Device.dao.completeMatra("a")

        assertEquals(listOf("A - 1- times", "B - 2- times"), Device.dao.getAllTitle())
        assertEquals(listOf("b"), Device.dao.getAllMantra().map { it.mantra_id })
    }

    @Test
    fun updateMatraPlaytimeChangesOneMantra() {
        Device.store(MantraEntity("a", "A", "", 1, 1, "1"), MantraEntity("b", "B", "", 2, 2, "1"))
        val a = Device.dao.getAllMantra().first { it.mantra_id == "a" }
        // The update takes the generated row id read back from the database, while getMantraCount
        // looks up by mantra_id.
        Device.dao.updateMatraPlaytime(a.id, 5)

        assertEquals(5, Device.dao.getMantraCount("a"))
        assertEquals(2, Device.dao.getMantraCount("b"))
    }
}
