/*
 * Settings menu row with an icon, a title and a target URL, typed MENU by default.
 */
package fi.selbenix.booksappui.settings

import java.net.URL

data class MenuItem(val iconResourceId: Int, val title: String, val url: URL, val useWebView: Boolean = false, override val type: Type = Type.MENU) : SettingsViewModelItem()
