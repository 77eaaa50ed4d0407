package example

import androidx.fragment.app.FragmentActivity
import backend.BackendStandIn
import com.zb.live.sdk.LiveConfig
import com.zb.live.sdk.LiveSDK
import com.zb.live.sdk.TestHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The example host app: what a host does with the SDK, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val backend = BackendStandIn().start()
        backend.setBalance("demo-user", 250, 40)
        TestHost.online()
        LiveSDK.initialize(TestHost.app, LiveConfig("demo-app", "demo-user", backend.baseUrl, debuggable = true)) { ok, _ ->
            println("initialized: $ok")
        }
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        LiveSDK.open(host)
        // The !! throws if the started intent has no component.
        println("container activity started: " + shadowOf(host).nextStartedActivity.component!!.className)
        val balance = TestHost.walletBalance()!!.getOrThrow()
        println("wallet balance: diamond=${balance.diamond} diamondDebt=${balance.diamondDebt}")
        // Reached only if nothing above throws; otherwise the server keeps running.
        backend.stop()
    }
}
