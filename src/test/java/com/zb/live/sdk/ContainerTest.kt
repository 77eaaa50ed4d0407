/*
 * Tests the live container shown in an activity or an embedded fragment. It covers which activity
 * open starts and with what extras, how theme and navigation mode shape the root, page switching
 * and back handling. It also checks that only one container is registered at a time and that each
 * close is reported once. Setup initializes with the light theme and counts onContainerClosed;
 * teardown closes whatever is left.
 */
package com.zb.live.sdk

import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.live.runtime.SdkRuntime
import com.zb.live.sdk.TestHost.app
import container.EmbedMode
import container.LivePage
import container.SecondaryPresentation
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContainerTest {
    /**
     * Incremented on each onContainerClosed; compared with the number of containers the test has
     * closed.
     */
    private var closed = 0
    private lateinit var host: FragmentActivity

    @Before
    fun setUp() {
        LiveSDK.initialize(app, LiveConfig("app-1", "host-1", "https://api.example.test"), LiveTheme.LIGHT)
        LiveSDK.setContainerCallback(object : LiveContainerCallback {
            override fun onContainerClosed() { closed++ }
        })
        host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = LiveSDK.close()

    /**
     * The !! fails the test when no container is registered.
     */
    private fun container() = SdkRuntime.activeContainer.get()!!
    private fun root() = container().requireView() as LinearLayout
    private fun title() = root().findViewWithTag<TextView>("title").text.toString()

    @Test
    fun openStartsTheThemedActivityThatShowsItsPageAndAsksHandleBackFirst() {
        LiveSDK.open(host)
        // open without a theme uses the initialized light theme and passes no page or navigation
        // extras.
        val light = shadowOf(host).nextStartedActivity
        assertEquals(LiveContainerLightActivity::class.java.name, light.component!!.className)
        assertEquals("LIGHT", light.getStringExtra("extra_theme"))
        assertFalse(light.hasExtra("extra_page") || light.hasExtra("extra_navigation_mode"))
        LiveSDK.openBottomTabs(host, LiveTheme.DARK)
        val tabs = shadowOf(host).nextStartedActivity
        assertEquals(LiveContainerActivity::class.java.name, tabs.component!!.className)
        assertEquals("BOTTOM_TABS", tabs.getStringExtra("extra_navigation_mode"))

        val lightActivity = Robolectric.buildActivity(LiveContainerLightActivity::class.java, light).setup()
        // The light standalone root puts the entries bar first; the bottom-tabs root below puts it
        // second.
        assertSame(root().findViewWithTag<ViewGroup>("entries"), root().getChildAt(0))
        assertEquals(-1, (root().background as ColorDrawable).color)
        // While a container is shown, open starts no second activity.
        LiveSDK.open(host)
        assertNull(shadowOf(host).nextStartedActivity)
        lightActivity.destroy()
        assertEquals(1, closed)

        val activity = Robolectric.buildActivity(LiveContainerActivity::class.java, tabs).setup()
        assertSame(root().findViewWithTag<ViewGroup>("entries"), root().getChildAt(1))
        assertFalse((root().background as ColorDrawable).color == -1)
        assertEquals("Live", title())
        (root().findViewWithTag<ViewGroup>("entries").getChildAt(1) as Button).performClick()
        assertEquals("Recharge", title())
        // The first back returns from Recharge to HOME without finishing. handleBack then reports
        // false, so the next back finishes the activity.
        activity.get().onBackPressed()
        assertEquals(LivePage.HOME, container().page)
        assertFalse(activity.get().isFinishing)
        assertFalse(LiveSDK.handleBack())
        activity.get().onBackPressed()
        assertTrue(activity.get().isFinishing)
    }

    @Test
    fun openRechargeGoesToTheEmbeddedContainerElseToAnActivity() {
        val fragment = LiveSDK.createFragment(EmbedMode.BOTTOM_TABS)
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // With an embedded container registered, openRecharge switches its page instead of
        // starting an activity, and back returns it to Live.
        LiveSDK.openRecharge(host, LiveTheme.DARK)
        assertEquals("Recharge", title())
        assertNull(shadowOf(host).nextStartedActivity)
        assertTrue(LiveSDK.handleBack())
        assertEquals("Live", title())

        LiveSDK.close()
        assertEquals(1, closed)
        // After close there is no container, so openRecharge starts an activity carrying page
        // RECHARGE.
        LiveSDK.openRecharge(host, LiveTheme.DARK)
        assertEquals("RECHARGE", shadowOf(host).nextStartedActivity.getStringExtra("extra_page"))
    }

    @Test
    fun createFragmentOverloadsRegisterOneContainerAtATime() {
        val recharge = LivePage.RECHARGE
        val embed = EmbedMode.BOTTOM_TABS
        val overloads = listOf<() -> Fragment>(
            { LiveSDK.createFragment() }, { LiveSDK.createFragment(LiveTheme.DARK) },
            { LiveSDK.createFragment(LiveTheme.DARK, embed) }, { LiveSDK.createFragment(embed) },
            { LiveSDK.createFragment(recharge) }, { LiveSDK.createFragment(recharge, embed) },
            { LiveSDK.createFragment(LiveTheme.DARK, recharge) }, { LiveSDK.createFragment(LiveTheme.DARK, recharge, embed) },
            { LiveSDK.createFragment(LiveTheme.DARK, recharge, embed, SecondaryPresentation.AUTOMATIC) },
        )
        // Every overload, with defaults filled in, yields a non-standalone fragment with these
        // extras. A second createFragment while one is registered throws, and close frees the slot
        // and counts one close.
        for (create in overloads) {
            val args = (create() as LiveContainerFragment).requireArguments()
            assertFalse(args.getBoolean(LiveContainerFragment.ARG_STANDALONE))
            assertEquals("BOTTOM_TABS", args.getString(LiveContainerFragment.ARG_EMBED_MODE))
            assertEquals("AUTOMATIC", args.getString(LiveContainerFragment.ARG_SECONDARY_PRESENTATION))
            assertTrue(args.getString(LiveContainerFragment.ARG_THEME) in setOf("LIGHT", "DARK"))
            assertTrue(runCatching { LiveSDK.createFragment() }.exceptionOrNull() is IllegalStateException)
            LiveSDK.close()
        }
        assertEquals(overloads.size, closed)

        val fragment = LiveSDK.createFragment(LiveTheme.DARK, recharge)
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        assertEquals("Recharge", title())
        // Removing an added fragment also closes its container, so closed grows by one and a new
        // createFragment succeeds.
        host.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        assertEquals(overloads.size + 1, closed)
        LiveSDK.createFragment()
    }
}
