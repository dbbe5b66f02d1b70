/*
 * Shares one binding to AudioService and one MediaController connection among several callers by
 * counting them. The first connect binds the service and starts building a controller in the
 * background, and the last matching disconnect releases both. The bound service arrives later
 * through the ServiceConnection callback, which stores it and posts ConnectedEvent or
 * DisconnectedEvent on the default EventBus. Until then, every getter returns a fallback value and
 * every playback command is silently skipped. The nested event classes only carry data for
 * EventBus subscribers.
 */
package ee.qualeno.ohtujutt.manager

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.core.os.bundleOf
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import ee.qualeno.ohtujutt.model.Content
import ee.qualeno.ohtujutt.model.Progress
import ee.qualeno.ohtujutt.service.AudioService
import io.sentry.Sentry
import org.greenrobot.eventbus.EventBus

class AudioManager (val context: Context) {
    private var service    : AudioService? = null
    private var controllerFuture : ListenableFuture<MediaController>? = null
    /**
     * Number of connect calls not yet matched by disconnect; for example connect, connect,
     * disconnect leaves 1, so the binding stays open.
     */
    private var refCount   : Int  = 0

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast assumes the binder is AudioService's in-process LocalBinder; any other
            // binder type throws ClassCastException here.
            val binder = service as AudioService.LocalBinder
            this@AudioManager.service = binder.service

            EventBus.getDefault().post(ConnectedEvent())
        }

        override fun onServiceDisconnected(className: ComponentName) {
            this@AudioManager.service = null
            EventBus.getDefault().post(DisconnectedEvent())
        }
    }

    fun connect () {
        Sentry.addBreadcrumb ("${AudioManager::class.java.name} connect")
        refCount++
        if (refCount == 1) {
            Intent(context, AudioService::class.java).also { intent ->
                context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            }

            // MediaController + MediaSession (ehk kontrolli asi Service poole).
            val token = SessionToken(context, ComponentName(context, AudioService::class.java))
            // The connection hint is keyed by this class name with value true; the future is kept
            // only so that disconnect can release it.
            controllerFuture = MediaController.Builder(context, token)
                .setConnectionHints(bundleOf(Pair(AudioManager::class.java.name, true)))
                .buildAsync()
            Sentry.addBreadcrumb ("${AudioManager::class.java.name} bindService Intent")
        }
    }

    fun disconnect() {
        Sentry.addBreadcrumb ("${AudioManager::class.java.name} disconnect")
        refCount--
        if (refCount == 0) {
            // MediaController + MediaSession (ehk kontrolli asi Service poole)
            if (controllerFuture != null) {
                MediaController.releaseFuture(controllerFuture!!)
                controllerFuture = null
            }

            context.unbindService(connection)
            // Unbinding does not trigger onServiceDisconnected, so the reference is cleared here
            // by hand and no DisconnectedEvent is posted.
            this.service = null
        }
    }


    class ProgressEvent(val content: Content, val position: Long, val offline: Boolean)
    class CloseEvent   (val content: Content, val progress: Progress)
    class SyncEvent    (val content: Content, val progress: Progress)
    class PlayEvent    (val content: Content, val offline: Boolean                                  )
    class PauseEvent   (val content: Content, val progress: Progress?, val offline: Boolean         )
    class PlaylistSaveEvent (val content: Content, val progress: Progress?, val playlist: List<Content>)
    class RateEvent    (val rate: Float                                                              )
    class ConnectedEvent ()
    class DisconnectedEvent ()
    class ChangeEvent ()
    class StartEvent ()
    class StopEvent ()

    /**
     * When unbound, position reads as 0 while duration reads as -1, which keeps an unknown length
     * apart from a zero one.
     */
    val position: Long    get() { return if (service != null) service!!.getPosition () else 0 }
    val duration: Long    get() { return if (service != null) service!!.getDuration () else -1L }
    val isConnected: Boolean get() { return service != null }
    fun isOffline() : Boolean  { return if (service != null) service!!.isOffline () else false }
    val isPlaying : Boolean  get() { return if (service != null) service!!.isPlaying() else false }
    fun getCurrentProgress (): Progress? { return service?.currentProgress }
    val currentContent : Content? get() { return service?.getCurrentContent() }
    val nextContent    : Content? get() { return service?.getNextContent   () }
    /**
     * Reads 1.0 when unbound, and a value set while unbound is not stored anywhere.
     */
    var rate : Float get() { return  if (service != null) service!!.rate else 1.0F }

    set(value) {
        if (service != null) service!!.rate = value
    }

    /**
     * By default the playlist is empty and playback starts at position 0.
     */
    fun play(content: Content, playlist: List<Content> = listOf(), position: Long=0) {
        if (service != null) service!!.play(content, playlist, position)
    }

    /**
     * The opt-in lets this function use Media3 APIs marked UnstableApi without a compiler error.
     */
    @OptIn(UnstableApi::class)
    fun resume() {
        if (service != null) service!!.resume()
    }

    fun pause() {
        if (service != null) service!!.pause()
    }

    fun stop() {
        if (service != null) service!!.stop()
    }

    fun nextTrack() {
        if (service != null) service!!.nextTrack()
    }

    fun previousTrack() {
        if (service != null) service!!.previousTrack()
    }

    fun seekTo (position: Long) {
        if (service != null) service!!.seekTo(position)
    }
}
