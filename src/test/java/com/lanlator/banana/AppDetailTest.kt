/*
 * Robolectric tests that run MainActivity against the local server at base and check the describe
 * tab, paged history, downloads, and the permission and ad gate. start grants the storage
 * permission, gives the download folder's file system free blocks, launches the activity for an
 * app id and keeps its controller so that finish can tear it down. waitFor advances the main
 * looper 10 ms at a time and sleeps between rounds so worker threads can answer. Fragments are
 * read by position, 0 for describe and 1 for history, and history waits for its first page of 3
 * rows.
 */
package com.lanlator.banana

import android.Manifest.permission.MANAGE_EXTERNAL_STORAGE
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ImageSpan
import androidx.lifecycle.ViewModelProvider
import com.lanlator.banana.page.appdetail.*
import com.lanlator.banana.page.main.MainActivity
import com.scwang.smart.refresh.layout.constant.RefreshState
import java.io.File
import java.net.URL
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*
import unnamed.*

/** Needs the stub server (stubs/server.py) running. */
@RunWith(RobolectricTestRunner::class)
class AppDetailTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val base = "http://localhost:8765/"
    private val link = base + "files/b170.apk"
    private val started = ArrayList<ActivityController<MainActivity>>()

    @After // destroyed fragments unregister from Aria, which outlives a test
    fun finish() = started.forEach { it.pause().stop().destroy() }

    private fun start(appId: String): MainActivity {
        shadowOf(app).grantPermissions(MANAGE_EXTERNAL_STORAGE)
        ShadowStatFs.registerStats(app.getExternalFilesDir("Download"), 9999, 9999, 9999)
        val intent = Intent().putExtra("appId", appId)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { started += it }.get()
    }

    private fun MainActivity.describe() = supportFragmentManager.fragments[0] as AppDetailDescribeFragment

    private fun MainActivity.history() = (supportFragmentManager.fragments[1] as AppDetailMemesFragment).also {
        waitFor { it.shows(3) }
    }

    // Both the row count and an idle layout are required, so a load still running does not pass.
    private fun AppDetailMemesFragment.shows(rows: Int) =
        binding.rv.adapter!!.itemCount == rows && binding.refreshLayout.state == RefreshState.None

    // Works only for a position whose view is laid out; otherwise the cast of null throws.
    private fun AppDetailMemesFragment.row(position: Int) =
        (binding.rv.findViewHolderForAdapterPosition(position) as MemesListAdapter.MemesItemViewHolder).binding

    private fun waitFor(condition: () -> Boolean) {
        // At most 1500 rounds, each sleeping 10 ms, so waiting lasts about 15 seconds before
        // failing.
        repeat(1500) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    // Keeps only the digits of the server's reply as the count.
    private fun counted(pkgId: Int) = URL(base + "count/$pkgId").readText().filter(Char::isDigit).toInt()

    private fun toasted(resId: Int) = ShadowToast.getTextOfLatestToast() == app.getString(resId)

    private fun confirmDialog() {
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun describeTab() {
        val describe = start("1").describe()
        val summary = describe.binding.tvSummary
        // LevelListDrawable.current stays null until HtmlImageGetter adds the bitmap at level 1.
        waitFor { (summary.text as Spanned).getSpans(0, 99, ImageSpan::class.java)[0].drawable.current != null }
        val shots = describe.binding.hrvScreenshot
        // The three screenshots must be laid out side by side: the second starts at or after the
        // first's right edge.
        waitFor { shots.childCount == 3 && shots.getChildAt(0).width > 0 && shots.getChildAt(1).left >= shots.getChildAt(0).right }
        val blank = start("2").describe().binding.tvSummary
        waitFor { blank.text.toString() == "N/A" }
        start("404")
        waitFor { toasted(R.string.common_network_error) }
    }

    @Test
    fun historyTab() {
        val activity = start("1")
        val history = activity.history()
        val layout = history.binding.refreshLayout
        // Each page adds rows: 3, then 6, then 7 with the last page.
        layout.autoLoadMore()
        waitFor { history.shows(6) }
        layout.autoLoadMore()
        waitFor { history.shows(7) }
        assertFalse(layout.autoLoadMore()) // no more data
        layout.autoRefresh()
        // Refresh clears the rows and loads page 1 again.
        waitFor { history.shows(3) }

        // Later requests now fail, so the rows stay at 3 and a network toast shows.
        ViewModelProvider(activity)[AppDetailViewModel::class.java].appId = "404"
        layout.autoLoadMore()
        waitFor { toasted(R.string.common_network_error) && history.shows(3) }
        // Cleared so that the next check sees a new toast, not the last one.
        ShadowToast.reset()
        layout.autoRefresh()
        waitFor { toasted(R.string.common_network_error) && history.shows(3) }
    }

    @Test
    fun downloadShowsProgressStopsResumesAndHandsOnTheFileOrRetryOrToast() {
        val activity = start("1")
        activity.rewardAdEnabled = false
        val history = activity.history()
        val label = history.row(0).tvDownload
        label.performClick()
        waitFor { label.text.matches(Regex("Downloading .+\\(\\d+%\\)")) }
        // Taps alternate between stopping and resuming, as the label texts show.
        label.performClick()
        waitFor { label.text.matches(Regex("Resume \\(\\d+%\\)")) }
        label.performClick()
        history.binding.refreshLayout.autoLoadMore()
        waitFor { history.shows(6) }
        // Row 0 scrolls off screen so its progress arrives while its view is detached; the sleep
        // gives it time.
        history.binding.rv.scrollToPosition(5)
        waitFor { !label.isAttachedToWindow }
        Thread.sleep(1500)
        waitFor { true } // its progress arrives off screen
        history.row(1).tvDownload.performClick() // a second download
        waitFor { history.row(1).tvDownload.text == "Retry" }
        val path = DownloadPaths.pathFor(link)!!
        waitFor { ShadowMediaScannerConnection.getSavedPaths().contains(path) }
        val bytes = File(path).readBytes()
        // Each byte must equal its index cut to a byte, so byte 300 must be 44.
        assertTrue(bytes.size == 12_000_000 && bytes.withIndex().all { (i, b) -> b == i.toByte() })
        history.row(2).tvDownload.performClick()
        waitFor { toasted(R.string.common_download_url_error) }
    }

    @Test
    fun downloadAsksPermissionThenRewardAdGatesItAndOpensTheRowLink() {
        val activity = start("1")
        val history = activity.history()
        val before = counted(106)
        shadowOf(app).denyPermissions(MANAGE_EXTERNAL_STORAGE)
        history.row(1).tvDownload.performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        // -1 is PERMISSION_DENIED, so no dialog may follow.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1))
        assertNull(ShadowDialog.getLatestDialog())
        shadowOf(app).grantPermissions(MANAGE_EXTERNAL_STORAGE)
        history.row(1).tvDownload.performClick()
        confirmDialog()
        // After the ad the flag must be off, and the count unchanged until the next tap.
        waitFor { !activity.rewardAdEnabled }
        assertEquals(before, counted(106))
        history.row(1).tvDownload.performClick()
        waitFor { counted(106) == before + 1 }

        // A tap on the row itself, not its label, goes through the dialog to the row's link.
        history.row(0).root.performClick()
        confirmDialog()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(link, shadowOf(activity).nextStartedActivity.dataString)
    }
}
