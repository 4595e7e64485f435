package com.quatano.android.ui.screens.iptv

import android.os.Looper
import androidx.datastore.preferences.core.edit
import com.quatano.android.data.prefs.AppPreferences
import com.quatano.android.data.prefs.dataStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The IPTV sources tab's view model over the IPTV source edits in AppPreferences. */
@RunWith(RobolectricTestRunner::class)
class IptvSourceViewModelTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Without this, sources added by an earlier test in the same process would still be in the
     * store.
     */
    @Before
    fun clearStore() = runBlocking<Unit> { app.dataStore.edit { it.clear() } }

    /**
     * Polls until read(sources) equals expected or 5000 ms pass. For example, read = channel
     * counts and expected = ["0", "42"] keeps waiting until the count write has reached the flow.
     */
    private fun <T> IptvSourceViewModel.awaitSources(expected: T, read: (List<IptvSourceEntry>) -> T) {
        val end = System.currentTimeMillis() + 5000
        // Idling the main looper delivers pending state updates, and the 10 ms sleep gives
        // background work time to finish between checks.
        while (read(sources.value) != expected && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
        }
        // After a timeout this assertion fails with the last value that was seen.
        assertEquals(expected, read(sources.value))
    }

    @Test
    fun addsOnlyHttpUrlsListsCountsAndDeletes() = runBlocking {
        val vm = IptvSourceViewModel(app)
        assertTrue(vm.addUrl("http://tv.local/a.m3u"))
        assertTrue(vm.addUrl("https://tv.local/b.m3u"))
        // Each rejected input is also the assertion's message. The leading-space case shows the
        // input is not trimmed before it is checked.
        for (bad in listOf("", "ftp://tv.local/c.m3u", "tv.local/d.m3u", " http://tv.local/e.m3u")) assertFalse(bad, vm.addUrl(bad))
        vm.awaitSources(listOf("http://tv.local/a.m3u", "https://tv.local/b.m3u")) { s -> s.map { it.m3uUrls.single() } }

        // The channel list saves its count after a fetch; the tab shows it.
        AppPreferences(app).updateIptvChannelCount("https://tv.local/b.m3u", "42")
        // The entry for a, which has no saved count, reads "0"; b carries the "42" that was just
        // written.
        vm.awaitSources(listOf("0", "42")) { s -> s.map { it.channelCount } }

        vm.deleteSource(vm.sources.value.first())
        // Comparing whole entries shows only b is left, with its count unchanged.
        vm.awaitSources(listOf(IptvSourceEntry(listOf("https://tv.local/b.m3u"), "42"))) { it }
    }
}
