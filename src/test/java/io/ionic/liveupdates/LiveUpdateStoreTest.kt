/*
 * Checks what LiveUpdateManager keeps on disk and in DataManager: re-registering an app, pruning
 * snapshots by last use, and dropping snapshots applied under another binary version. apply
 * creates each snapshot's folder before applying it, and onDisk reports, per id, whether that
 * folder still exists.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.DataManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

@Suppress("DEPRECATION")
class LiveUpdateStoreTest : LiveUpdateTest() {

    private fun apply(appId: String, vararg snapshotIds: String) = snapshotIds.forEach {
        snapshotDirectory(appId, it).mkdirs()
        LiveUpdateManager.applyUpdate(context, appId, it, it)
        // Keeps consecutive applies in different milliseconds, so their use times are ordered.
        Thread.sleep(2)
    }

    private fun onDisk(appId: String, vararg snapshotIds: String) = snapshotIds.map { snapshotDirectory(appId, it).exists() }

    @Test
    fun registeringAgainReplacesTheInstanceAndStoresItsChannel() {
        register("app")
        val beta = LiveUpdate("app", "beta")
        LiveUpdateManager.addLiveUpdateInstance(context, beta)
        assertSame(beta, LiveUpdateManager.getApps().values.single())
        assertNotNull(DataManager.getApp(context, "app")!!.getChannel("beta"))
        // An empty snapshot id resolves to the app's own folder, which registering has created.
        assertTrue(snapshotDirectory("app", "").isDirectory)
    }

    @Test
    fun cleanVersionsKeepsTheMostRecentlyUsedUnusedSnapshots() {
        register("app")
        // s2 is applied again after s5, so by last use the order is s1, s3, s4, s5, s2, s6. The
        // test expects the two oldest, s1 and s3, to go and s6, applied last, to stay.
        apply("app", "s1", "s2", "s3", "s4", "s5", "s2", "s6")
        LiveUpdateManager.cleanVersions(context)
        assertEquals(listOf(false, true, false, true, true, true), onDisk("app", "s1", "s2", "s3", "s4", "s5", "s6"))
        assertEquals(setOf("s2", "s4", "s5", "s6"), DataManager.getApp(context, "app")!!.snapshots.toSet())
        assertNull(DataManager.getSnapshot(context, "s3"))
    }

    @Test
    fun cleanStaleVersionsDropsSnapshotsOfAnotherBinary() {
        register("app")
        apply("app", "kept")
        val packageInfo = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
        packageInfo.versionName = "0.9"
        apply("app", "old", "current")
        packageInfo.versionName = "1.0"
        // Only "old" should be removed. "current", also applied under 0.9, stays on disk but is no
        // longer reported as the latest directory.
        LiveUpdateManager.cleanStaleVersions(context, "app")
        assertEquals(listOf(true, false, true), onDisk("app", "kept", "old", "current"))
        assertNull(LiveUpdateManager.getLatestAppDirectory(context, "app"))
    }
}
