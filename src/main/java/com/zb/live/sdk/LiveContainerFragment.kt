/*
 * Builds its view in code from its arguments: a vertical root holding a weighted title and one
 * equal-width button per LivePage. The shown page lives in page, which survives recreation through
 * saved state. Only showPage changes it, called by the buttons, at view creation, and by the back
 * and embedded handlers installed in onStart. Only the fragment the runtime holds as its active
 * container installs those handlers, and only that fragment releases the runtime when destroyed.
 */
package com.zb.live.sdk

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.live.runtime.RuntimeOwner
import app.live.runtime.SdkRuntime
import container.EmbedMode
import container.LivePage
import container.SecondaryPresentation
import runtime.NavigationMode

/**
 * The live container: the page's title and the entries bar (Home, Recharge), at the top for
 * HEADER_ENTRIES and at the bottom for BOTTOM_TABS or an embedded container, in the theme's colours.
 */
class LiveContainerFragment : Fragment(), RuntimeOwner {
    /**
     * Starts at HOME only until onCreate sets it from saved state or the arguments.
     */
    var page: LivePage = LivePage.HOME
        private set

    /**
     * Both point into the current view; onDestroyView clears them, so a later showPage only
     * updates page.
     */
    private var title: TextView? = null
    private val entries = mutableMapOf<LivePage, Button>()

    /**
     * The theme is read from the arguments on each access; requireArguments, !! and valueOf throw
     * when the fragment was built without newInstance or with a bad name.
     */
    private val theme get() = LiveTheme.valueOf(requireArguments().getString(ARG_THEME)!!)
    /**
     * newInstance stores null for a null embed mode and getString then returns null, so only a
     * given EmbedMode makes the container embedded.
     */
    private val embedded get() = requireArguments().getString(ARG_EMBED_MODE) != null
    private val textColor get() = if (theme == LiveTheme.LIGHT) Color.rgb(33, 33, 33) else Color.WHITE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state wins over the arguments, so a container recreated while on RECHARGE comes
        // back on RECHARGE even if it was opened on HOME.
        val saved = savedInstanceState?.getString(ARG_PAGE) ?: requireArguments().getString(ARG_PAGE)
        page = LivePage.valueOf(saved!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val light = theme == LiveTheme.LIGHT
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(if (light) Color.WHITE else Color.rgb(18, 18, 18))
        }
        val titleView = TextView(context).apply {
            tag = "title"
            textSize = 20f
            setTextColor(textColor)
            // Zero height with weight 1 lets the title take all the space the entry bar leaves.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
            gravity = Gravity.CENTER
        }
        val bar = LinearLayout(context).apply { tag = "entries" }
        // There is one button per LivePage in declaration order, so HOME comes first; any page
        // other than HOME is labelled Recharge.
        for (entry in LivePage.values()) {
            val button = Button(context).apply {
                text = if (entry == LivePage.HOME) "Home" else "Recharge"
                setOnClickListener { showPage(entry) }
                // Zero width with weight 1 splits the bar equally between the buttons.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
            entries[entry] = button
            bar.addView(button)
        }
        // For example, HEADER_ENTRIES without an embed mode puts the bar above the title, while
        // any embed mode puts it below whatever the navigation mode is.
        val bottom = embedded || requireArguments().getString(ARG_NAVIGATION_MODE) == NavigationMode.BOTTOM_TABS.name
        if (bottom) {
            root.addView(titleView)
            root.addView(bar)
        } else {
            root.addView(bar)
            root.addView(titleView)
        }
        // title and the entries map must be filled before this showPage call, which colours the
        // buttons for the restored page.
        title = titleView
        showPage(page)
        return root
    }

    override fun onStart() {
        super.onStart()
        // A container the runtime no longer holds as active installs no handlers, leaving the
        // active one's handlers in place.
        if (SdkRuntime.activeContainer.get() !== this) return
        // Back from a secondary page returns to HOME; HOME leaves back to the host.
        SdkRuntime.backHandler = {
            if (page != LivePage.HOME) {
                showPage(LivePage.HOME)
                true
            } else {
                false
            }
        }
        if (embedded) {
            // Returns true only for the request string recharge, which it also shows; any other
            // request is left unhandled.
            SdkRuntime.embeddedPageHandler = { request ->
                if (request == "recharge") showPage(LivePage.RECHARGE)
                request == "recharge"
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The page is saved under ARG_PAGE, the same key onCreate reads it back from.
        outState.putString(ARG_PAGE, page.name)
    }

    override fun onDestroyView() {
        title = null
        entries.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // An older container destroyed after a newer one became active leaves the runtime to the
        // newer one.
        if (SdkRuntime.activeContainer.get() === this) SdkRuntime.release()
    }

    /** Shows the page: its title, and its entry marked in the accent colour. */
    fun showPage(target: LivePage) {
        page = target
        title?.text = if (target == LivePage.HOME) "Live" else "Recharge"
        // Idle buttons get light grey in LIGHT and dark grey otherwise, with the theme's text
        // colour; the target button gets white text.
        val idle = if (theme == LiveTheme.LIGHT) Color.rgb(224, 224, 224) else Color.rgb(66, 66, 66)
        for ((entry, button) in entries) {
            button.setBackgroundColor(if (entry == target) Color.rgb(233, 30, 99) else idle)
            button.setTextColor(if (entry == target) Color.WHITE else textColor)
        }
    }

    companion object {
        const val ARG_THEME = "theme"
        const val ARG_STANDALONE = "standalone"
        const val ARG_PAGE = "page"
        const val ARG_NAVIGATION_MODE = "navigation_mode"
        const val ARG_EMBED_MODE = "embed_mode"
        const val ARG_SECONDARY_PRESENTATION = "secondary_presentation"

        @JvmStatic
        fun newInstance(
            theme: LiveTheme,
            standalone: Boolean,
            page: LivePage,
            navigationMode: NavigationMode = NavigationMode.HEADER_ENTRIES,
            embedMode: EmbedMode? = null,
            secondaryPresentation: SecondaryPresentation? = null,
        ): LiveContainerFragment = LiveContainerFragment().apply {
            // Enum values travel as names and the getters above turn them back with valueOf, so
            // renaming a constant breaks arguments that were already saved.
            arguments = Bundle().apply {
                putString(ARG_THEME, theme.name)
                putBoolean(ARG_STANDALONE, standalone)
                putString(ARG_PAGE, page.name)
                putString(ARG_NAVIGATION_MODE, navigationMode.name)
                putString(ARG_EMBED_MODE, embedMode?.name)
                putString(ARG_SECONDARY_PRESENTATION, secondaryPresentation?.name)
            }
        }
    }
}
