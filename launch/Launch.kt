/*
 * Runs the app under Robolectric through Host, then taps each text named in the tap property. For
 * each text it searches the shown dialogs first and then the top activity's window, clicks the
 * nearest clickable view, lets three seconds pass and prints the screen. The first text with no
 * match ends the tapping. Each window is then drawn to a bitmap and written as a PNG.
 */
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import host.Host
import java.io.File
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in Robolectric and shows it: `mvn -q test -Dtest=Launch [-Dtap="Eesti keel,Nõustun"]`.
 * Each comma-separated text is tapped in turn, as a person would; every screen is printed and the last one
 * is saved as PNG files.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Launch {
    companion object {
        @BeforeClass @JvmStatic
        fun startApi() = Host.startApi()
    }

    @Test
    fun launch() {
        Host.launch()
        Host.settle(3000)
        show("start")
        // A missing or empty property splits into one blank entry, which the filter drops, so
        // nothing is tapped. Each text is trimmed only when it is matched.
        for (text in (System.getProperty("tap") ?: "").split(',').filter { it.isNotBlank() }) {
            val view = (Host.dialogs().map { it.window!!.decorView } + Host.top.window.decorView)
                .firstNotNullOfOrNull { find(it, text.trim()) }
            if (view == null) {
                println("Nothing shows \"$text\"")
                break
            }
            // The matched TextView may sit inside a clickable row, so the code climbs its parents
            // to the first clickable view. If no view up the chain is clickable, first throws.
            generateSequence(view) { it.parent as? View }.first { it.isClickable }.performClick()
            Host.settle(3000)
            show("after tapping \"$text\"")
        }
        // The activity's window comes first, so screen-0.png is the activity and the dialogs
        // follow as screen-1 onward.
        val windows = listOf(Host.top.window.decorView) + Host.dialogs().map { it.window!!.decorView }
        windows.forEachIndexed { i, view ->
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/screen-$i.png").absoluteFile
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: $file")
        }
    }

    /**
     * Searches depth-first and needs the whole text to match exactly. A view that is not shown,
     * including one under a hidden parent, is skipped with its subtree.
     */
    private fun find(view: View, text: String): View? = when {
        !view.isShown -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    private fun show(title: String) {
        println("== ${Host.top.javaClass.simpleName}, $title ==")
        Host.screen(onScreen = true).forEach { println("  $it") }
    }
}
