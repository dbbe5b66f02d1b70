package host

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.squareup.picasso.PicassoProvider
import ee.qualeno.ohtujutt.MainActivity
import ee.qualeno.ohtujutt.service.AudioService
import java.io.File
import java.net.URL
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.greenrobot.eventbus.EventBus
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import stubapi.ApiServer

/**
 * The Android host's part that Robolectric leaves to its caller: the API replacement on a local port, the
 * bound AudioService, activities started on top of each other, the system download service's transfers,
 * and time passing on the main looper.
 */
object Host {
    lateinit var api: ApiServer

    /**
     * Before the Application is created: NetworkManager reads the host once. Retrofit delivers its
     * callbacks on the main thread only on Android's VM, which it knows by this name.
     */
    fun startApi() {
        System.setProperty("java.vm.name", "Dalvik")
        if (!::api.isInitialized) {
            api = ApiServer.start(0)
            System.setProperty("ohtujutt.api.host", api.url())
        }
    }

    val app get() = RuntimeEnvironment.getApplication()
    val stack = mutableListOf<ActivityController<out Activity>>()
    val opened = mutableListOf<Intent>()
    private lateinit var serviceController: ServiceController<AudioService>
    val service: AudioService get() = serviceController.get()
    val top: Activity get() = stack.last().get()

    fun launch(): MainActivity {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        serviceController = Robolectric.buildService(AudioService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, AudioService::class.java), service.onBind(Intent()))
        stack.clear()
        stack.add(Robolectric.buildActivity(MainActivity::class.java).create().start().postCreate(null).resume())
        settle()
        return stack.first().get() as MainActivity
    }

    /**
     * Ends what a test started, as the end of the process would: the activities, the service (whose media
     * session id must be free for the next one) and the Application's bus registration.
     */
    fun close() {
        for (controller in stack.reversed()) {
            val state = (controller.get() as ComponentActivity).lifecycle.currentState
            if (state.isAtLeast(Lifecycle.State.RESUMED)) controller.pause()
            if (state.isAtLeast(Lifecycle.State.STARTED)) controller.stop()
            controller.destroy()
        }
        stack.clear()
        serviceController.destroy()
        EventBus.getDefault().unregister(app)
    }

    /**
     * Lets time pass in 10 ms steps until the condition holds. An activity started on top stops its
     * caller before the caller's next message runs; one that finishes hands its result back to the
     * restarted caller before it resumes.
     */
    fun settle(millis: Long = 1500, until: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            step()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (until()) return true
            Thread.sleep(10)
        }
        return until()
    }

    private fun step() {
        shadowOf(app).nextStartedActivity?.let { intent ->
            if (intent.component?.packageName == app.packageName && intent.component?.className != MainActivity::class.java.name) {
                // The caller's own pending work (a dialog's commit) runs before the system pauses it.
                (top as? FragmentActivity)?.supportFragmentManager?.executePendingTransactions()
                val caller = stack.last().pause()
                stack.add(Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
                    .create().start().postCreate(null).resume())
                caller.stop()
            } else {
                opened.add(intent)
            }
        }
        val finished = stack.lastOrNull()?.get() ?: return
        if (stack.size > 1 && finished.isFinishing) {
            val controller = stack.removeAt(stack.size - 1).pause()
            val result = shadowOf(finished)
            // As on a device: the caller restarts, gets the result, then resumes.
            stack.last().restart()
            shadowOf(top).receiveResult(finished.intent, result.resultCode, result.resultIntent)
            stack.last().resume()
            controller.stop().destroy()
        }
        // A resumed activity's window shows on its first frame, after a pause the system may have sent.
        if (!top.window.decorView.isAttachedToWindow) stack.last().visible()
    }

    /** The system download service's work: fetches each queued URL into its destination. */
    fun completeDownloads() {
        val manager = shadowOf(app.getSystemService(android.app.DownloadManager::class.java))
        for (id in 0 until manager.requestCount.toLong()) {
            val request = shadowOf(manager.getRequest(id) ?: continue)
            if (request.status != android.app.DownloadManager.STATUS_SUCCESSFUL) {
                File(request.destination.path!!).writeBytes(URL(request.uri.toString()).readBytes())
                request.setStatus(android.app.DownloadManager.STATUS_SUCCESSFUL)
            }
        }
    }

    fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }.distinct()

    /** The visible texts of a view tree, in order; with onScreen, only those inside the window. */
    fun texts(view: View, onScreen: Boolean = false): List<String> = when {
        !view.isShown || (onScreen && !view.getGlobalVisibleRect(Rect())) -> listOf()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it), onScreen) }
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        else -> listOf()
    }

    fun screen(onScreen: Boolean = false): List<String> =
        texts(top.window.decorView, onScreen) + dialogs().flatMap { texts(it.window!!.decorView, onScreen) }
}
