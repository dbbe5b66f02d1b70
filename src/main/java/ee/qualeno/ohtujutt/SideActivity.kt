package ee.qualeno.ohtujutt

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.R as MaterialR
import ee.qualeno.ohtujutt.databinding.ActivitySideBinding
import io.github.inflationx.viewpump.ViewPumpContextWrapper

/**
 * Shows one fragment on its own screen. Callers start it for a result, so its fragments can hand
 * events back through MainActivity.finish.
 */
class SideActivity : AppCompatActivity() {
    companion object {
        private const val EXTRA_FRAGMENT_CLASS = "fragmentClass"
        private const val EXTRA_ARGUMENTS = "arguments"
        private const val EXTRA_STYLE = "style"

        // Slides up over the screen below, which stays in place, and back down on finish (the player)
        const val STYLE_SHEET = 1

        fun createIntent(context: Context, fragmentClass: Class<out Fragment>, arguments: Bundle?, style: Int = 0): Intent =
            Intent(context, SideActivity::class.java)
                .putExtra(EXTRA_FRAGMENT_CLASS, fragmentClass.name)
                .putExtra(EXTRA_ARGUMENTS, arguments)
                .putExtra(EXTRA_STYLE, style)
    }

    private val isSheet get() = intent.getIntExtra(EXTRA_STYLE, 0) == STYLE_SHEET

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isSheet) {
            overridePendingTransition(MaterialR.anim.mtrl_bottom_sheet_slide_in, 0)
        }

        val binding = ActivitySideBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            val fragment = supportFragmentManager.fragmentFactory.instantiate(classLoader, intent.getStringExtra(EXTRA_FRAGMENT_CLASS)!!)
            fragment.arguments = intent.getBundleExtra(EXTRA_ARGUMENTS)
            supportFragmentManager.beginTransaction().add(R.id.fragment_content_main, fragment).commit()
        }
    }

    // MainActivity disconnects when it stops, so the player's controls need a connection of their own.
    override fun onStart() {
        super.onStart()
        Application.shared.audioManager.connect()
    }

    override fun onStop() {
        Application.shared.audioManager.disconnect()
        super.onStop()
    }

    override fun finish() {
        super.finish()
        if (isSheet) {
            overridePendingTransition(0, MaterialR.anim.mtrl_bottom_sheet_slide_out)
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }
}
