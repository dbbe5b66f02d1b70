/*
 * Runs audio playback as a Media3 session service: one ExoPlayer holds the playlist as media
 * items, and a ForwardingPlayer sends session commands (play, pause, skip, seek) back into the
 * service's own methods. A player listener handles automatic item changes, the autoplay limit and
 * the analytics state kept in lastEvent. App code starts content with play, which closes the
 * previous item, rebuilds the player's items from _playlist and resumes. Progress, play, pause,
 * change and close events go out on the default EventBus. Entries without a playable address
 * become a silent placeholder and are fetched on demand by loadAndPlayTrack. Shared state is
 * changed on the main thread, and runOnUiThreadSafe moves work there from other threads.
 */
package ee.qualeno.ohtujutt.service

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.text.Spanned
import android.util.Log

import androidx.core.text.HtmlCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSession.MediaItemsWithStartPosition
import androidx.media3.session.MediaSessionService

import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture

import ee.qualeno.ohtujutt.Application
import ee.qualeno.ohtujutt.MainActivity
import ee.qualeno.ohtujutt.Preferences
import ee.qualeno.ohtujutt.R
import ee.qualeno.ohtujutt.manager.AnalyticsManager
import ee.qualeno.ohtujutt.manager.AnalyticsManager.Event
import ee.qualeno.ohtujutt.manager.AudioManager.ChangeEvent
import ee.qualeno.ohtujutt.manager.AudioManager.CloseEvent
import ee.qualeno.ohtujutt.manager.AudioManager.PauseEvent
import ee.qualeno.ohtujutt.manager.AudioManager.PlayEvent
import ee.qualeno.ohtujutt.manager.AudioManager.PlaylistSaveEvent
import ee.qualeno.ohtujutt.manager.AudioManager.ProgressEvent
import ee.qualeno.ohtujutt.manager.AudioManager.RateEvent
import ee.qualeno.ohtujutt.manager.AudioManager.StartEvent
import ee.qualeno.ohtujutt.manager.AudioManager.StopEvent
import ee.qualeno.ohtujutt.manager.AudioManager.SyncEvent
import ee.qualeno.ohtujutt.manager.DownloadManager
import ee.qualeno.ohtujutt.model.Content
import ee.qualeno.ohtujutt.model.ContentSource
import ee.qualeno.ohtujutt.model.PageIdentifierSet
import ee.qualeno.ohtujutt.model.PageParentSet
import ee.qualeno.ohtujutt.model.Progress
import ee.qualeno.ohtujutt.util.ContentPaginator
import ee.qualeno.ohtujutt.util.PlaylistBuilder
import ee.qualeno.ohtujutt.util.resourceUri

import io.sentry.Sentry

import java.util.ArrayList
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlin.math.absoluteValue

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * As a MediaSessionService, it gives system and external controllers the player through
 * onGetSession, while in-process callers bind and reach the instance through LocalBinder.
 */
class AudioService : MediaSessionService() {
    private val binder = LocalBinder()
    /**
     * Built in onCreate; released and set back to null in onDestroy, after which onGetSession
     * hands out nothing.
     */
    private var session: MediaSession? = null
    /**
     * Assigned at the end of onCreate, so runOnUiThreadSafe must not be called from another thread
     * before onCreate has finished.
     */
    private lateinit var uiHandler: Handler
    private lateinit var player: ExoPlayer
    // Shut down in onDestroy; ticks that a late answer schedules after that are dropped, not thrown.
    private val executorService = ScheduledThreadPoolExecutor(1, ThreadPoolExecutor.DiscardPolicy())
    /**
     * The repeating progress tick, or null when none is scheduled; registerProgressFuture(true)
     * uses null to decide that there is nothing to replace.
     */
    private var progressFuture: ScheduledFuture<*>? = null
    /**
     * The last analytics event sent through log. Null means nothing has been logged yet for the
     * current item, which gates most logging; CLOSE blocks all further logging until play resets
     * it to null.
     */
    private var lastEvent: Event? = null
    /**
     * The playback speed: applied on every play and in the rate setter, and used to scale the
     * progress tick interval.
     */
    private var _rate: Float = 1.0f
    /**
     * Neighbours are found in this list by id, and when it is non-empty its indices match the
     * player's item indices, because createPlaylistAndSelect adds exactly one item per entry.
     */
    private var _playlist: List<Content> = emptyList()
    /**
     * True when the current item plays from a downloaded file; it is attached to the play, pause
     * and progress events.
     */
    private var _offline = false
    private var _currentContent: Content? = null
    /**
     * The autoplay limit from preferences, kept current by onAutoplayLimitChanged; the value 30 is
     * treated as no limit in onMediaItemTransition.
     */
    private var autoplayCount = 0
    /**
     * Counts automatic transitions since the app was last visible or active.
     */
    private var autoplayIndex = 0

    companion object {
        private val TAG = AudioService::class.java.name
        /**
         * PendingIntent.FLAG_IMMUTABLE exists only from API 23, so older versions pass no extra
         * flag.
         */
        private val immutableFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        /**
         * The media id that marks placeholder items; onMediaItemTransition checks it to decide
         * whether the next content must be fetched first.
         */
        private const val SILENCE = "SilenceMediaItem"
    }

    override fun onCreate() {
        super.onCreate()
        Sentry.addBreadcrumb("${AudioService::class.java.name} onCreate")
        autoplayCount = Application.shared.preferences.maxAutoplayLimit
        // The player keeps at least 30 s and at most 60 s buffered, and it starts or resumes after
        // the library's default amounts. Time thresholds take priority over the byte target, so
        // buffering continues up to 30 s even when the byte target is reached.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                30_000,
                60_000,
                DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS, //2500
                DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS //5000
            )
            .setTargetBufferBytes(DefaultLoadControl.DEFAULT_TARGET_BUFFER_BYTES)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        player = ExoPlayer.Builder(this)
            .setLoadControl(loadControl)
            .build()
            .apply {
                // Pauses when the audio output becomes noisy, for example when headphones are
                // unplugged.
                setHandleAudioBecomingNoisy(true)
                // Keeps the CPU and Wi-Fi awake while streaming.
                setWakeMode(C.WAKE_MODE_NETWORK)
                // The true flag makes the player manage audio focus itself, so other apps' sounds
                // pause or duck it.
                setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                    .build(),
                    true)
            }
        // Controller commands pass through these overrides so that they fire the same events and
        // analytics as in-app controls. Inside them, player is the service's ExoPlayer, so
        // resume(player) and pause(player) act on it directly instead of re-entering this wrapper.
        val forwardingPlayer = object : ForwardingPlayer(player) {
            override fun play() {
                runOnUiThreadSafe { resume(player) }
            }
            override fun pause() {
                runOnUiThreadSafe { pause(player) }
            }
            override fun seekToNext() {
                runOnUiThreadSafe { nextTrack() }
            }
            override fun seekToPrevious() {
                runOnUiThreadSafe { previousTrack() }
            }
            override fun seekTo(positionMs: Long) {
                // The wrapped player already performs the seek here, so the call below passes true
                // and only logs SEEK and posts progress, without seeking a second time.
                super.seekTo(positionMs)
                runOnUiThreadSafe { seekTo(positionMs, true) }
            }
        }

        player.addListener(object : Player.Listener {
            // Once the duration is known (a positive value), every timeline change saves the
            // current item, its progress and the playlist.
            override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                super.onTimelineChanged(timeline, reason)
                runOnUiThreadSafe {
                    if (player.duration > 0) {
                        _currentContent?.let {
                            EventBus.getDefault().post(PlaylistSaveEvent(it, currentProgress, _playlist))
                        }
                    }
                }
            }
            // An AUTO transition means the previous item finished and the player advanced by
            // itself. At this point _currentContent still names the finished item, so it is closed
            // as complete before the next entry is chosen.
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
                    runOnUiThreadSafe {
                        if (lastEvent != null) {
                            log(Event.COMPLETE)
                        }
                        // While the app is visible the counter restarts on every transition, so
                        // the limit only builds up over transitions that happen unseen.
                        if (Application.shared.isVisible) {
                            autoplayIndex = 0
                        }
                        autoplayIndex += 1
                        // With a limit of 3, transitions 1 and 2 continue (1 < 3, 2 < 3) and the
                        // third stops (3 < 3 is false); a limit of exactly 30 always continues.
                        val unlimitedAutoplay = autoplayCount == 30
                        val autoplay = unlimitedAutoplay || autoplayIndex < autoplayCount
                        val index = _playlist.indexOfFirst { it.id == _currentContent!!.id }
                        // The player is already on the new item, so the progress is forced to 100
                        // percent and finished before it is sent for the old content.
                        currentProgress?.let {
                            val progress = it.copy(
                                percent = 100,
                                finished = true
                            )
                            EventBus.getDefault().post(CloseEvent(_currentContent!!, progress))
                        }
                        // If the finished entry is the last one, or is not found, nothing more
                        // happens here and the player goes on by itself.
                        if (index != -1 && index + 1 < _playlist.size) {
                            val newContent = _playlist[index + 1]
                            // If the next entry has media, its player item is real, and autoplay
                            // is allowed, the entry becomes current. A placeholder with autoplay
                            // allowed is fetched instead. A real item past the limit becomes
                            // current but is paused at its start. Every other case is paused at
                            // its start.
                            if (newContent.hasMedia && mediaItem?.mediaId != SILENCE && autoplay) {
                                _currentContent = newContent
                                // Cleared as in play(), so that STATE_READY sends the start
                                // analytics and PLAY for the new item; a player already ready with
                                // it reports no state change, so its state is handled here.
                                lastEvent = null
                                // This calls the listener's own handler directly, with the
                                // player's current state.
                                onPlaybackStateChanged(player.playbackState)
                                EventBus.getDefault().post(ChangeEvent())
                            } else if (mediaItem?.mediaId == SILENCE && autoplay) {
                                // If media is not available immediately, data loading is started
                                loadAndPlayTrack(newContent, false)
                            } else if (newContent.hasMedia && mediaItem?.mediaId != SILENCE && !autoplay) {
                                // If episode had media set source but do not continue playback
                                _currentContent = newContent
                                EventBus.getDefault().post(ChangeEvent())
                                // Pauses and rewinds the new item, so it is shown but does not
                                // play.
                                pauseReset()
                            } else {
                                // Reached, for example, when the placeholder comes up after the
                                // limit, or when the next entry has no media while its player item
                                // is not a placeholder.
                                pauseReset()
                            }
                        }
                    }
                }
                super.onMediaItemTransition(mediaItem, reason)
            }
            // Turns player states into analytics. READY logs the start once per item, while
            // lastEvent is still null. BUFFERING is logged only after the first event and not
            // right after a seek, so waiting caused by a seek does not count as a stall. ENDED
            // logs COMPLETE.
            override fun onPlaybackStateChanged(playbackState: Int) {
                runOnUiThreadSafe {
                    when (playbackState) {
                        Player.STATE_READY -> {
                            if (lastEvent == null && _currentContent != null) {
                                Application.shared.analyticsManager.send(_currentContent!!, false, player.duration)
                                log(Event.PLAY)
                            }
                        }
                        Player.STATE_BUFFERING -> {
                            if (lastEvent != null && lastEvent != Event.SEEK) {
                                log(Event.BUFFER)
                            }
                        }
                        Player.STATE_ENDED -> {
                            if (lastEvent != null) {
                                log(Event.COMPLETE)
                            }
                        }
                    }
                }
            }
        })
        // The session wraps forwardingPlayer, so every controller command goes through the
        // overrides above.
        session = MediaSession.Builder(this, forwardingPlayer)
            .setCallback(object : MediaSession.Callback {
                // Restores the last watched content and its playlist when playback is resumed
                override fun onPlaybackResumption(
                    mediaSession: MediaSession,
                    controller: MediaSession.ControllerInfo
                ): ListenableFuture<MediaItemsWithStartPosition> {
                    Sentry.addBreadcrumb("${AudioService::class.java.name} onPlaybackResumption start. ${controller.packageName}, ${mediaSession.mediaNotificationControllerInfo?.packageName}")
                    // The future is returned at once and completed by the main-thread block below;
                    // when this already runs on the main thread, it is set before returning.
                    val settableFuture: SettableFuture<MediaItemsWithStartPosition> = SettableFuture.create()
                    runOnUiThreadSafe {
                        try {
                            // No last-watched item becomes an exception, so that the catch below
                            // answers with a placeholder.
                            _currentContent = Application.shared.historyManager.firstLastWatched ?: throw(Exception("First last watched was null"))
                            val progress = Application.shared.historyManager.getProgress(_currentContent!!)
                            _playlist = Application.shared.historyManager.getResumptionPlaylist()

                            // The stored progress is in seconds; getResumptionPlaylist converts it
                            // to milliseconds.
                            val result = getResumptionPlaylist(_currentContent!!, _playlist, progress?.progress)
                            Sentry.addBreadcrumb("${AudioService::class.java.name} created resumption playlist. ${result.mediaItems.size}, _currentContent is ${_currentContent?.heading} ")

                            settableFuture.set(result)
                        } catch (ex: Exception) {
                            Sentry.captureMessage("Could not set resumption playlist: ${ex.message}. Playlist count is ${_playlist.size}.")
                            // On failure the controller still gets one silent item with error
                            // texts, at index 0 and position 0, so the future always completes
                            // with a result.
                            settableFuture.set(MediaItemsWithStartPosition(
                                mutableListOf(
                                    getSilenceMediaItem(
                                        getString(R.string.notification_error_open_app),
                                        getString(R.string.notification_error_no_content)
                                    )
                                ),
                                0,
                                0L))
                        }
                    }

                    Sentry.addBreadcrumb("${AudioService::class.java.name} onPlaybackResumption return settable")
                    return settableFuture
                }
            })
            .also {
                // Tapping the session's notification opens MainActivity.
                getSingleTopActivity()?.let(it::setSessionActivity)
            }
            .build()
        // Created only after the player and session, so the runOnUiThreadSafe precondition on
        // uiHandler holds only from here on.
        uiHandler = Handler(mainLooper)
        // Enables the @Subscribe methods below; onDestroy unregisters this again.
        EventBus.getDefault().register(this)
    }

    /**
     * Leaves the current item paused at 0 and tells subscribers that it is at 0; _currentContent
     * must be set.
     */
    private fun pauseReset() {
        pause()
        player.seekTo(0L)
        EventBus.getDefault().post(ProgressEvent(_currentContent!!, 0L, _offline))
    }

    /**
     * First closes the previous item: CLOSE is logged unless it already completed, and a
     * CloseEvent carries its progress. Only if the new content yields an address are state and
     * player items replaced, speed and position applied and playback resumed. Otherwise only the
     * closing steps take effect and the state stays on the previous content.
     */
    fun play(content: Content, playlist: List<Content>, position: Long = 0L) {
        // Read before _currentContent changes, so that StartEvent is posted only when nothing was
        // current.
        val isNew = _currentContent == null
        if (lastEvent != null && lastEvent != Event.COMPLETE) {
            log(Event.CLOSE)
        }
        _currentContent?.let { currentProgress?.let { progress -> EventBus.getDefault().post(CloseEvent(it, progress)) } }
        val (url, offline) = getUrlAndOffline(content)
        _offline = offline
        url?.let {
            _currentContent = content
            _playlist = playlist
            // With lastEvent null, the next STATE_READY sends the start analytics and PLAY for
            // this item, and resume below skips its own PLAY log.
            lastEvent = null
            createPlaylistAndSelect(content)
            player.prepare()
            player.setPlaybackSpeed(_rate)
            // The position is in milliseconds; 0 keeps the item at the start chosen by
            // createPlaylistAndSelect.
            if (position > 0L) {
                player.seekTo(position)
            }
            resume()
            if (isNew) {
                EventBus.getDefault().post(StartEvent())
            }
            EventBus.getDefault().post(ChangeEvent())
        }
    }

    /**
     * Puts one player item per entry, using a placeholder where there is no address, and selects
     * the entry whose id matches. For example, entries [A without address, B, C] with content B
     * give items [silence, B, C] and a seek to index 1.
     */
    private fun createPlaylistAndSelect(content: Content) {
        player.clearMediaItems()
        var index = -1
        _playlist.forEachIndexed { i, c ->
            val urlAndOffline = getUrlAndOffline(c)
            if (c.id == content.id) {
                index = i
            }
            if (urlAndOffline.first == null) {
                player.addMediaItem(getSilenceMediaItem())
            } else {
                player.addMediaItem(getMediaItem(c, urlAndOffline))
            }
        }
        if (_playlist.isEmpty()) {
            // If there is no playlist, just play the current content
            player.setMediaItem(getMediaItem(content, getUrlAndOffline(content)))
            index = 0
        }
        // Selects the chosen item and starts it from its beginning.
        player.seekTo(index, 0L)
    }

    /**
     * Builds the same item list as createPlaylistAndSelect, but returns it to the session instead
     * of loading the player. The position in seconds becomes milliseconds: 95 gives 95000, and
     * null gives 0.
     */
    private fun getResumptionPlaylist(
        content: Content,
        playlist: List<Content>,
        position: Int?
    ): MediaItemsWithStartPosition {
        val mediaItems: MutableList<MediaItem> = ArrayList()
        var index = -1
        playlist.forEachIndexed { i, c ->
            val urlAndOffline = getUrlAndOffline(c)
            if (c.id == content.id) {
                index = i
            }
            if (urlAndOffline.first == null) {
                mediaItems.add(getSilenceMediaItem())
            } else {
                mediaItems.add(getMediaItem(c, urlAndOffline))
            }
        }
        if (playlist.isEmpty()) {
            // If there is no playlist, just play the current content
            mediaItems.add(getMediaItem(content, getUrlAndOffline(content)))
            index = 0
        }
        return MediaItemsWithStartPosition(mediaItems, index, position?.toLong()?.times(1000L) ?: 0L)
    }

    /**
     * The metadata is what the notification and external controllers show: title and detail from
     * getTitleAndDetail, the description without links, and the artwork for this API level.
     */
    private fun getMediaItem(content: Content, urlAndOffline: Pair<String?, Boolean>): MediaItem {
        val episodeFormat = applicationContext.resources.getString(R.string.player_format_episode)
        val defaultArtist = applicationContext.resources.getString(R.string.app_name)
        val artwork = getNotificationArt(content)
        val description = getContentDescription(content)
        val pair = getTitleAndDetail(content, episodeFormat, defaultArtist)
        return MediaItem.Builder()
            .setUri(urlAndOffline.first)
            .setMediaMetadata(MediaMetadata.Builder()
                .setTitle(pair.first)
                .setArtist(pair.second)
                .setDescription(description)
                .setArtworkUri(Uri.parse(artwork ?: ""))
                .build())
            .build()
    }

    /**
     * Plays a silent raw resource with the app icon; the default texts say that content is
     * loading, and the resumption error path passes its own texts.
     */
    private fun getSilenceMediaItem(title: String = getString(R.string.notification_loading_title), artist: String = getString(R.string.notification_loading_artist)): MediaItem =
        MediaItem.Builder()
            .setMediaId(SILENCE)
            .setUri(resourceUri(R.raw.silence))
            .setMediaMetadata(MediaMetadata.Builder()
                .setTitle(title)
                .setArtist(artist)
                .setArtworkUri(resourceUri(R.mipmap.ic_launcher))
                .build())
            .build()

    /**
     * API 33 and later use the large square image; older versions use the notification image,
     * falling back to the root content's.
     */
    private fun getNotificationArt(content: Content) : String? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            content.largeSquareImage else
                content.notificationSquareImage ?: content.rootContent?.notificationSquareImage

    private fun getUrlAndOffline(content: Content): Pair<String?, Boolean> {
        val fileUrl = content.medias?.firstOrNull()?.src?.fileUrl
        return if (fileUrl != null && Application.shared.downloadManager.getStatus(fileUrl) == DownloadManager.Status.AVAILABLE) {
            "file://" + Application.shared.downloadManager.getFile(fileUrl).absolutePath to true
        } else {
            content.medias?.firstOrNull()?.src?.dashUrl to false
        }
    }

    // Episodes show the series heading as title and the numbered episode as detail
    private fun getTitleAndDetail(content: Content, playerFormatString: String, defaultArtist: String): Pair<String?, String?> {
        // A null episode counts as 0, which is not an episode.
        val episode = content.episode ?: 0
        return if (episode != 0) {
            val subHeading = content.subHeading ?: ""
            val heading = content.rootContent?.heading ?: content.heading
            // For episode 3 with sub-heading "X", the detail is the format with 3 in place of %@,
            // followed by ". X"; without a sub-heading nothing is appended.
            val detail = playerFormatString.replace("%@", episode.toString()) +
                    if (subHeading.isEmpty()) "" else ". $subHeading"
            heading to detail
        } else {
            // The pair's first value becomes the item's title and its second the artist, so
            // non-episodes show the app name as title and their heading as artist.
            defaultArtist to content.heading
        }
    }

    // Links are turned into plain spans so the description carries no clickable anchors
    private fun getContentDescription(content: Content): Spanned =
        HtmlCompat.fromHtml((content.leadAndBody ?: "").replace("<a", "<span"), HtmlCompat.FROM_HTML_MODE_LEGACY)

    /**
     * Acts only while the ExoPlayer is not already playing. An idle player, for example after
     * stop, is prepared again before play. PLAY is logged here only when the item has already
     * logged something, because its first PLAY comes from STATE_READY.
     */
    fun resume(currentPlayer: Player = player) {
        if (!this.player.isPlaying) {
            if (player.playbackState == Player.STATE_IDLE) player.prepare()
            currentPlayer.play()
            // With the default argument, this cancels and reschedules the tick every time.
            registerProgressFuture()
            if (lastEvent != null) {
                log(Event.PLAY)
            }
            getCurrentContent()?.let { EventBus.getDefault().post(PlayEvent(it, _offline)) }
        }
    }

    /**
     * The tick is cancelled first, so no progress event follows the pause; the PauseEvent carries
     * the progress at the moment of pausing.
     */
    fun pause(currentPlayer: Player = player) {
        Log.e(TAG, "Pause")
        progressFuture?.cancel(false)
        progressFuture = null
        currentPlayer.pause()
        if (lastEvent != null) {
            log(Event.PAUSE)
        }
        getCurrentContent()?.let { EventBus.getDefault().post(PauseEvent(it, currentProgress, _offline)) }
    }

    /**
     * Plays the next entry directly if it has media, or fetches it first; on the last entry
     * nothing happens.
     */
    fun nextTrack() {
        _currentContent?.let {
            val index = _playlist.indexOfFirst { episode -> episode.id == it.id }
            if (index != -1 && index + 1 < _playlist.size) {
                val newContent = _playlist[index + 1]
                if (newContent.hasMedia) {
                    play(newContent, _playlist)
                } else {
                    loadAndPlayTrack(newContent, false)
                }
            }
        }
    }

    /**
     * On the first entry, or when the current content is not found, this rewinds to the start
     * instead; a previous entry without media is fetched with true as the direction argument.
     */
    fun previousTrack() {
        _currentContent?.let { current ->
            val index = _playlist.indexOfFirst { episode -> episode.id == current.id }
            if (index != -1 && index - 1 >= 0) {
                val prevContent = _playlist[index - 1]
                if (prevContent.hasMedia) {
                    play(prevContent, _playlist)
                } else {
                    loadAndPlayTrack(prevContent, true)
                }
            } else {
                seekTo(0L)
            }
        }
    }

    /**
     * Clearing _currentContent makes the next play post StartEvent again; the player's items stay
     * loaded, and resume prepares the idle player again.
     */
    fun stop() {
        progressFuture?.cancel(false)
        progressFuture = null
        player.stop()
        if (lastEvent != Event.COMPLETE) {
            log(Event.CLOSE)
        }
        _currentContent = null
        EventBus.getDefault().post(StopEvent())
    }

    fun seekTo(position: Long, fromForwardingPlayer: Boolean = false) {
        // A true flag means the ForwardingPlayer already moved the player.
        if (!fromForwardingPlayer) {
            player.seekTo(position)
        }
        // A logged SEEK also keeps the buffering that follows from being logged as BUFFER.
        if (lastEvent != null) {
            log(Event.SEEK)
        }
        getCurrentContent()?.let { EventBus.getDefault().post(ProgressEvent(it, player.currentPosition, _offline)) }
    }

    /**
     * Session binds are answered by the base service; for other intents the base returns null and
     * the local binder is returned instead.
     */
    override fun onBind(intent: Intent?): IBinder? = super.onBind(intent) ?: binder
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    fun getPosition(): Long = player.currentPosition
    fun getDuration(): Long = player.duration
    /**
     * Also true while buffering, so onDownload treats an item that is still loading as playing.
     */
    fun isPlaying(): Boolean = player.isPlaying || player.playbackState == Player.STATE_BUFFERING
    fun isOffline(): Boolean = _offline
    /**
     * Uses the same lookup by id as nextTrack, but only reports the entry.
     */
    fun getNextContent(): Content? {
        _currentContent?.let {
            val index = _playlist.indexOfFirst { episode -> episode.id == it.id }
            if (index >= 0 && index + 1 < _playlist.size) {
                return _playlist[index + 1]
            }
        }
        return null
    }
    fun getCurrentContent(): Content? {
        return _currentContent
    }

    /**
     * Null without current content or while the duration is unknown (negative). For example, a
     * position of 61 400 ms and a duration of 120 000 ms give progress 61 s, percent 51 and
     * finished false. Finished becomes true within 2 s of the end on either side.
     */
    val currentProgress: Progress? get() {
        val duration = getDuration()
        return _currentContent?.takeIf { duration >= 0L }?.let {
            Progress(
                contentId = it.id,
                rootContentId = it.rootContentId ?: 0L,
                progress = Math.round(getPosition() / 1000.0).toInt(),
                percent = Math.round(getPosition().toDouble() / duration * 100.0).toInt(),
                finished = duration.minus(getPosition()).absoluteValue < 2000,
                updated = 0L
            )
        }
    }

    /**
     * The setter acts only on a real change. It reschedules the tick at the new interval only if
     * one is running; for example, rate 1.5 gives a tick every 666 ms.
     */
    var rate: Float
       get() = _rate
       set(value) {
            if (_rate != value) {
                _rate = value
                player.setPlaybackSpeed(_rate)
                registerProgressFuture(true)
                EventBus.getDefault().post(RateEvent(rate))
            }
        }

    /**
     * Runs on the posting thread, the EventBus default, and answers with the current item's
     * progress when there is any.
     */
    @Subscribe
    fun onAnalytics(event: AnalyticsManager.SendSyncEvent) {
        currentProgress?.let { EventBus.getDefault().post(SyncEvent(_currentContent!!, it)) }
    }

    /**
     * When the current item's file leaves the DOWNLOADING state while playing, this restarts play
     * at the same position, so getUrlAndOffline picks either the file or the stream again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownload(event: DownloadManager.UpdateEvent) {
        val url = _currentContent?.medias?.firstOrNull()?.src?.fileUrl ?: ""
        if (url == event.url && Application.shared.downloadManager.getStatus(url) != DownloadManager.Status.DOWNLOADING) {
            if (isPlaying()) {
                play(_currentContent!!, _playlist, getPosition())
            }
        }
    }

    @Subscribe
    fun onApplicationDidBecomeActive(event: Application.DidBecomeActiveEvent) {
        // The app became active, so the autoplay limit starts counting again.
        autoplayIndex = 0
    }

    @Subscribe
    fun onAutoplayLimitChanged(event: Preferences.MaxAutoplayLimitDidChangeEvent) {
        autoplayCount = Application.shared.preferences.maxAutoplayLimit
    }

    /**
     * Loads the page for the content's id and builds a playlist from the main content and its
     * related items. When there is a parent, it also loads the sibling episodes into a paginator,
     * then plays the entry picked by the direction argument. A missing source preference falls
     * back to OHTUJUTT.
     */
    private fun loadAndPlayTrack(newContent: Content, isDescending: Boolean) {
        val contentSource = Application.shared.preferences.contentSource ?: ContentSource.OHTUJUTT
        // The identity checks against this snapshot drop a reply that arrives after another item
        // became current.
        val contentAtStart = _currentContent
        Application.shared.networkManager.loadPageByContentIdentifier(newContent.id, contentSource).enqueue(object : Callback<PageIdentifierSet?> {
            override fun onResponse(call: Call<PageIdentifierSet?>, response: Response<PageIdentifierSet?>) {
                val related = response.body()?.data?.categoryContents ?: listOf()
                response.body()?.data?.mainContent?.let { content ->
                    val playlistBuilder = PlaylistBuilder(content).related(related)
                    content.contentSource = contentSource
                    related.forEach { it.contentSource = contentSource }
                    // Only content with a parent needs a second request for its sibling episodes.
                    if (content.hasParentContent) {
                        Application.shared.networkManager.loadPageByParentIdentifier(content.parentContentId ?: 0L, contentSource).enqueue(object : Callback<PageParentSet?> {
                            override fun onResponse(call: Call<PageParentSet?>, response: Response<PageParentSet?>) {
                                val episodes = response.body()?.data?.items ?: listOf()
                                episodes.forEach { episode ->
                                    episode.rootContent = content.rootContent
                                    episode.contentSource = contentSource
                                }
                                if (episodes.isNotEmpty()) {
                                    playlistBuilder.episodes(ContentPaginator(
                                        this@AudioService,
                                        episodes,
                                        content.group,
                                        content.isDescending
                                    ))
                                }
                                if (contentAtStart === _currentContent) {
                                    runOnUiThreadSafe {
                                        play(playlistBuilder.episode(isDescending), playlistBuilder.build())
                                    }
                                }
                            }
                            override fun onFailure(call: Call<PageParentSet?>, t: Throwable) {
                                // Without its siblings the loaded item still plays, as with an
                                // empty answer above.
                                if (contentAtStart === _currentContent) {
                                    runOnUiThreadSafe {
                                        play(playlistBuilder.episode(isDescending), playlistBuilder.build())
                                    }
                                }
                            }
                        })
                    } else {
                        if (contentAtStart === _currentContent) {
                            runOnUiThreadSafe {
                                play(playlistBuilder.episode(isDescending), playlistBuilder.build())
                            }
                        }
                    }
                }
            }
            // When the page fails to load, nothing plays and the state stays unchanged.
            override fun onFailure(call: Call<PageIdentifierSet?>, t: Throwable) {

            }
        })
    }

    /**
     * Without replaceExisting, this always cancels and reschedules; with it, only an existing tick
     * is replaced, so a rate change while paused starts none. The interval is 1000 / rate ms: at
     * rate 2 a tick comes every 500 ms, which is about one second of audio. Each tick moves to the
     * main thread and posts progress only while playing.
     */
    private fun registerProgressFuture(replaceExisting: Boolean = false) {
        if (!replaceExisting || progressFuture != null) {
            progressFuture?.cancel(false)
            progressFuture = null
            if (_currentContent != null || _playlist.isNotEmpty()) {
                progressFuture = executorService.scheduleWithFixedDelay({
                    uiHandler.post {
                        if (player.isPlaying) {
                            EventBus.getDefault().post(ProgressEvent(_currentContent!!, player.currentPosition, _offline))
                        }
                    }
                }, (1000f/_rate).toLong(),
                    (1000f/_rate).toLong(), TimeUnit.MILLISECONDS
                )
            }
        }
    }

    /**
     * Drops repeats of the same event, everything after CLOSE, and anything without current
     * content. For example, PLAY, PAUSE, PAUSE sends only PLAY and PAUSE.
     */
    private fun log(event: Event) {
        if (lastEvent != event && lastEvent != Event.CLOSE && _currentContent != null) {
            Application.shared.analyticsManager.send(event, getPosition(), _currentContent!!.id)
            lastEvent = event
        }
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on each call.
     */
    private fun getSingleTopActivity(): PendingIntent? {
        return PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            immutableFlag or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * Pauses the session players and stops the service when the task is removed, for example when
     * the app is swiped away.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        pauseAllPlayersAndStopSelf()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        // Ends the progress ticks and their thread.
        executorService.shutdown()
        // The player is released before its session; the null keeps onGetSession from handing out
        // the released session.
        session?.run {
            player.release()
            release()
            session = null
        }
        super.onDestroy()
    }

    /**
     * On the main thread the action runs at once; from other threads it is posted and runs later,
     * so callers there cannot rely on its effect when this returns.
     */
    fun runOnUiThreadSafe(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            uiHandler.post(action)
        }
    }

   /**
    * Gives in-process clients a direct reference to the service, for calls such as play, pause and
    * rate.
    */
   inner class LocalBinder : Binder() {
        val service: AudioService
            get() = this@AudioService
    }
}
