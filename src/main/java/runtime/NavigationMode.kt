/*
 * Navigation modes travel as names in extras and arguments and are read back with valueOf.
 */
package runtime

enum class NavigationMode { HEADER_ENTRIES, BOTTOM_TABS }
