/*
 * Decides how playback of an audiobook should start by comparing a position saved on this device
 * with one synced from another device, then acts on that decision. Both public entry points pass a
 * guid and a playback-info lookup into one private method. That method asks the book library for
 * positions, resolves playback info for each candidate and hands the results to the companion's
 * pure decision function. play then shows a download alert or a position-choice alert, or toggles
 * playback, depending on the resulting behavior.
 */
package fi.selbenix.booklibraryui.controllers

import android.app.Activity
import fi.selbenix.audiobooks.Audiobook
import fi.selbenix.audiobooks.AudiobookPlayer
import fi.selbenix.audiobooks.DownloadChoiceHaveLocalAndRemotePositionsBothUnavailable
import fi.selbenix.audiobooks.DownloadChoiceHaveLocalAndRemotePositionsLocalUnavailable
import fi.selbenix.audiobooks.DownloadChoiceHaveLocalAndRemotePositionsRemoteUnavailable
import fi.selbenix.audiobooks.DownloadChoiceHaveLocalPositionLocalUnavailable
import fi.selbenix.audiobooks.DownloadChoiceHaveRemotePositionRemoteUnavailable
import fi.selbenix.audiobooks.ListeningBehavior
import fi.selbenix.audiobooks.ListeningBehaviorAlertForDownload
import fi.selbenix.audiobooks.ListeningBehaviorPromptForPositionChoice
import fi.selbenix.audiobooks.ListeningBehaviorShowPlayer
import fi.selbenix.audiobooks.ListeningDownloadChoiceDownload
import fi.selbenix.audiobooks.ListeningDownloadChoicePlay
import fi.selbenix.audiobooks.Position
import fi.selbenix.audiobooks.PositionAndTime
import fi.selbenix.audiobooks.PositionChoicePrompt
import fi.selbenix.audiobooks.PositionPlaybackAvailable
import fi.selbenix.audiobooks.PositionPlaybackInfo
import fi.selbenix.audiobooks.PositionPlaybackNotAvailable
import fi.selbenix.audiobooks.PositionPlaybackOnlyTocAvailable
import fi.selbenix.audiobooks.SyncedAudioPositionAlertFactory
import fi.selbenix.audiobooks.SyncedAudioPositionController
import fi.selbenix.booklibrary.feed.MediaKind
import fi.selbenix.booklibrary.library.BookLibrary
import fi.selbenix.booklibrary.library.BookLibraryEntry
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.position.PositionSyncService
import fi.selbenix.common.Guid
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject
import kotlin.math.abs

class ListeningPositionController(private val bookLibrary: BookLibrary) : SyncedAudioPositionController {
  override fun listeningBehaviorForAudiobook(audiobook: Audiobook): Single<ListeningBehavior> {
    return listeningBehaviorForAudiobook(audiobook.guid, audiobook::playbackInfoAtPosition)
  }

  fun listeningBehaviorForBookLibraryEntry(entry: BookLibraryEntry): Single<ListeningBehavior> {
    return listeningBehaviorForAudiobook(entry.guid, entry::playbackInfoAtPosition)
  }

  /**
   * The result is pushed through a SingleSubject from inside the positions callback, so the
   * returned Single emits only once the library calls back, and emits at most once.
   */
  private fun listeningBehaviorForAudiobook(guid: Guid, playbackInfo: (Position) -> PositionPlaybackInfo): Single<ListeningBehavior> {
    val listeningBehaviorSubject = SingleSubject.create<ListeningBehavior>()

    bookLibrary.positions(guid) { _, deviceTocPosition ->
      val positionSyncService: Optional<PositionSyncService>? = Provider.positionSyncService.get()
      val service: PositionSyncService? = positionSyncService?.value
      val syncedPosition: Position? = (guid.uuid
              ?.let { uuid -> service?.latestAudioPositionOnOtherDevice(uuid) })

      val syncedPlaybackInfo = syncedPosition?.let(playbackInfo) ?: PositionPlaybackNotAvailable
      // The device TOC position from the library takes precedence; the sync service's record for
      // this device is used only when that position is null.
      val localPosition = deviceTocPosition ?: (guid.uuid
              ?.let { uuid -> service?.latestAudioPositionOnThisDevice(uuid) })
      val localPlaybackInfo = localPosition?.let(playbackInfo) ?: PositionPlaybackNotAvailable

      listeningBehaviorSubject.onSuccess(behaviorForPositions(localPosition, syncedPosition, localPlaybackInfo, syncedPlaybackInfo))
    }

    return listeningBehaviorSubject
  }

  override fun play(activity: Activity, audiobookPlayer: AudiobookPlayer) {
    val entry = bookLibrary.book(audiobookPlayer.guid)

    // A book the library does not know about is ignored without any feedback.
    val audioBook = entry ?: return

    // Albums skip position reconciliation entirely and just toggle playback.
    if (audioBook.kind == MediaKind.ALBUM) {
      audiobookPlayer.togglePlay()
    } else {
      // Other media go through the same reconciliation as the public audiobook entry point, keyed
      // by the library entry's guid.
      listeningBehaviorForBookLibraryEntry(audioBook).subscribeBy(onSuccess = { listeningBehavior ->
        when (listeningBehavior) {
          is ListeningBehaviorAlertForDownload -> SyncedAudioPositionAlertFactory.alertForDownload(listeningBehavior.downloadChoicePrompt, activity).subscribeBy(onSuccess = { downloadChoice ->
            if (downloadChoice is ListeningDownloadChoiceDownload) {
              // Avoids restarting a download that is already in progress.
              if (audioBook.audiobookState != BookLibraryEntry.State.DOWNLOADING) {
                audioBook.startLoadingAudiobook()
              }
            } else if (downloadChoice is ListeningDownloadChoicePlay) {
              // Playback is toggled only when the player reports it can start; otherwise choosing
              // play has no effect.
              if (audiobookPlayer.canStartPlaying) {
                audiobookPlayer.togglePlay()
              }
            }
          })
          is ListeningBehaviorPromptForPositionChoice -> SyncedAudioPositionAlertFactory.alertForPositionChoice(listeningBehavior.prompt, activity).subscribeBy(onSuccess = { position ->
            audiobookPlayer.playAtPosition(position)
          })
          is ListeningBehaviorShowPlayer -> if (audiobookPlayer.canStartPlaying) {
            audiobookPlayer.togglePlay()
          }
        }
      })
    }
  }

  companion object {
    /**
     * Works as a decision table over which positions exist and how much of the book is playable at
     * each. Positions count as matching when their total durations differ by less than 5000, in
     * whatever unit totalDuration uses. A mismatch either asks the user to pick a position or
     * offers a download. The branches where both positions are present are checked first, and any
     * case left uncovered falls through to the beginning.
     */
    internal fun behaviorForPositions(localPosition: Position?, syncedPosition: Position?, localPlaybackInfo: PositionPlaybackInfo, syncedPlaybackInfo: PositionPlaybackInfo): ListeningBehavior {
      return if (localPosition != null && syncedPosition != null && localPlaybackInfo is PositionPlaybackAvailable && syncedPlaybackInfo is PositionPlaybackAvailable) {
        val localDuration = localPlaybackInfo.totalDuration
        val syncedDuration = syncedPlaybackInfo.totalDuration

        if (abs(localDuration - syncedDuration) < 5000L) {
          // For example, durations of 120000 local and 118000 synced differ by 2000, so the player
          // opens at syncedPosition because its duration is smaller; when the durations are equal
          // the local position is used.
          ListeningBehaviorShowPlayer(if (syncedDuration < localDuration) syncedPosition else localPosition)
        } else {
          ListeningBehaviorPromptForPositionChoice(PositionChoicePrompt(localPosition, localDuration, syncedPosition, syncedDuration))
        }
      } else if (localPosition != null && syncedPosition != null && localPlaybackInfo is PositionPlaybackOnlyTocAvailable && syncedPlaybackInfo is PositionPlaybackAvailable) {
        val localDuration = localPlaybackInfo.totalDuration
        val syncedDuration = syncedPlaybackInfo.totalDuration
        // Only the synced side is fully playable here, so a close match opens at the synced
        // position, while a mismatch asks whether to download the local content.
        if (abs(localDuration - syncedDuration) < 5000L) {
          ListeningBehaviorShowPlayer(syncedPosition)
        } else {
          ListeningBehaviorAlertForDownload(DownloadChoiceHaveLocalAndRemotePositionsLocalUnavailable(
                  PositionAndTime(localPosition, localDuration),
                  PositionAndTime(syncedPosition, syncedDuration)
          ))
        }
      } else if (localPosition != null && syncedPosition != null && localPlaybackInfo is PositionPlaybackAvailable && syncedPlaybackInfo is PositionPlaybackOnlyTocAvailable) {
        val localDuration = localPlaybackInfo.totalDuration
        val syncedDuration = syncedPlaybackInfo.totalDuration
        // This mirrors the branch above: a close match opens at the local position, since that is
        // the playable one.
        if (abs(localDuration - syncedDuration) < 5000L) {
          ListeningBehaviorShowPlayer(localPosition)
        } else {
          ListeningBehaviorAlertForDownload(DownloadChoiceHaveLocalAndRemotePositionsRemoteUnavailable(
                  PositionAndTime(localPosition, localDuration),
                  PositionAndTime(syncedPosition, syncedDuration)
          ))
        }
      } else if (localPosition != null && syncedPosition != null && localPlaybackInfo is PositionPlaybackOnlyTocAvailable && syncedPlaybackInfo is PositionPlaybackOnlyTocAvailable) {
        val localDuration = localPlaybackInfo.totalDuration
        val syncedDuration = syncedPlaybackInfo.totalDuration
        // Neither side is playable, so a download alert is raised no matter how close the
        // durations are.
        ListeningBehaviorAlertForDownload(DownloadChoiceHaveLocalAndRemotePositionsBothUnavailable(
                PositionAndTime(localPosition, localDuration),
                PositionAndTime(syncedPosition, syncedDuration)
        ))
      } else if (localPosition != null && syncedPosition == null && localPlaybackInfo is PositionPlaybackAvailable) {
        ListeningBehaviorShowPlayer(localPosition)
      } else if (localPosition != null && syncedPosition == null && localPlaybackInfo is PositionPlaybackOnlyTocAvailable) {
        val duration = localPlaybackInfo.totalDuration
        ListeningBehaviorAlertForDownload(DownloadChoiceHaveLocalPositionLocalUnavailable(
                PositionAndTime(localPosition, duration)
        ))
      } else if (localPosition == null && syncedPosition != null && syncedPlaybackInfo is PositionPlaybackAvailable) {
        ListeningBehaviorShowPlayer(syncedPosition)
      } else if (localPosition == null && syncedPosition != null && syncedPlaybackInfo is PositionPlaybackOnlyTocAvailable) {
        val duration = syncedPlaybackInfo.totalDuration
        ListeningBehaviorAlertForDownload(DownloadChoiceHaveRemotePositionRemoteUnavailable(
                PositionAndTime(syncedPosition, duration)
        ))
      } else {
        // Reached when neither position exists, or when a position that is present has
        // PositionPlaybackNotAvailable.
        ListeningBehaviorShowPlayer(Position.beginning)
      }
    }
  }
}
