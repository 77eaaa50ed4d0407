/*
 * Container options; LivePage's declaration order sets the order of the entry bar's buttons.
 */
package container

enum class EmbedMode { BOTTOM_TABS }

enum class LivePage { HOME, RECHARGE }

enum class SecondaryPresentation { AUTOMATIC }
