/*
 * Narrows analytics events down to the progress and end of one book, calling a no-argument
 * callback for each of them.
 */
package fi.selbenix.audiobooks

import fi.selbenix.common.Guid

/**
 * Calls onProgress when playback of its book progresses or ends. Track events carry the tracks'
 * own guids, so they are not its book's and are ignored.
 */
class PlayerProgressAnalyticsEventReceiver(
    private val guid: Guid,
    private val onProgress: () -> Unit
) : PlayerAnalyticsEventListener {

    /**
     * The start of playback does not count as progress, so it is ignored.
     */
    override fun onDidStartPlayback(guid: Guid, startTime: Int) = Unit

    override fun onPlaybackDidProgress(guid: Guid, time: Int) {
        // The guid is compared with the one given at construction, so events of other books are
        // dropped.
        if (guid == this.guid) onProgress()
    }

    override fun onDidEndPlayback(guid: Guid, endTime: Int) {
        if (guid == this.guid) onProgress()
    }

    override fun onDidStartTrackPlayback(trackGuid: Guid, startTime: Int) = Unit

    override fun onTrackPlaybackDidProgress(trackGuid: Guid, time: Int) = Unit

    override fun onDidEndTrackPlayback(trackGuid: Guid, endTime: Int) = Unit
}
