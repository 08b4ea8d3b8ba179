/*
 * Tracks one app's channels, its listed snapshot ids and a last sync time, and can be serialized.
 * A channel's current snapshot is returned only while that id is still listed, and removing a
 * snapshot clears it from every channel that points at it.
 */
package io.ionic.liveupdates.data.model

import kotlinx.serialization.Serializable

@Serializable
internal data class App(
    val id: String,
) {
    val channels: MutableList<Channel> = mutableListOf()
    val snapshots: MutableList<String> = mutableListOf()
    var lastSync: Long = -1

    fun addChannel(channel: Channel) {
        if (!channels.contains(channel)) {
            channels.add(channel)
        }
    }

    fun getChannel(
        id: String,
    ): Channel? {
        // If several channels share an id, the earliest added one is returned.
        val results = channels.filter { it.id == id }
        return if (results.isNotEmpty()) {
            results[0]
        } else {
            null
        }
    }

    fun getCurrentSnapshot(
        channelId: String,
    ): String? {
        val channel = getChannel(channelId) ?: return null
        return channel.currentSnapshot.takeIf { snapshots.contains(channel.currentSnapshot) }
    }

    fun removeSnapshot(
        snapshotId: String,
    ) {
        channels.forEach {
            if (it.currentSnapshot == snapshotId) {
                it.currentSnapshot = ""
            }
        }
        snapshots.remove(snapshotId)
    }
}
