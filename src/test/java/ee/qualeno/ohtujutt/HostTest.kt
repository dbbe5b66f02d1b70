package ee.qualeno.ohtujutt

import host.Host
import org.junit.After
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs under Robolectric with the API replacement started before the first Application; ends what Host.launch started. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    @After
    fun close() {
        if (Host.stack.isNotEmpty()) Host.close()
    }

    companion object {
        @BeforeClass @JvmStatic
        fun startApi() = Host.startApi()
    }
}
