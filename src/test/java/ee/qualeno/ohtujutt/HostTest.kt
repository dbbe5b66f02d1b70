package ee.qualeno.ohtujutt

import host.Host
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs under Robolectric with the API replacement started before the first Application. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startApi() = Host.startApi()
    }
}
