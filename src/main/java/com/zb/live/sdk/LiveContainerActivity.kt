/*
 * Creates or reuses the container fragment in the content view, registers it with the runtime, and
 * lets the SDK handle back presses before the activity does. The intent extras pick the fragment's
 * theme, page and navigation mode when a new fragment is made.
 */
package com.zb.live.sdk

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import app.live.runtime.SdkRuntime
import container.LivePage
import runtime.NavigationMode

/** Hosts the live container for the page, theme and navigation mode of its intent's extras. */
open class LiveContainerActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager already holds the fragment, so the elvis skips
        // newInstance and the extras are not read again; the fragment keeps its own saved
        // arguments.
        val existing = supportFragmentManager.findFragmentById(android.R.id.content) as? LiveContainerFragment
        // Missing extras fall back to DARK, HOME and HEADER_ENTRIES, while an extra naming no
        // constant makes valueOf throw IllegalArgumentException.
        val fragment = existing ?: LiveContainerFragment.newInstance(
            LiveTheme.valueOf(intent.getStringExtra("extra_theme") ?: LiveTheme.DARK.name),
            true,
            LivePage.valueOf(intent.getStringExtra("extra_page") ?: LivePage.HOME.name),
            NavigationMode.valueOf(intent.getStringExtra("extra_navigation_mode") ?: NavigationMode.HEADER_ENTRIES.name),
        )
        // This runs on both paths so the runtime holds the instance that is in the activity now.
        SdkRuntime.registerContainer(fragment)
        if (existing == null) {
            // Only a new fragment is added; a restored one is already attached to the content
            // view.
            supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commit()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // When the SDK does not consume the press, the activity's default back handling runs.
        if (!LiveSDK.handleBack()) super.onBackPressed()
    }
}

/** The container activity of the light theme (its manifest entry gives the light NoActionBar theme). */
class LiveContainerLightActivity : LiveContainerActivity()
