/*
 * Settings menu row with an icon, a title and the login state.
 */
package fi.selbenix.booksappui.settings

data class LoginItem(val iconResourceId: Int, val title: String, val isLoggedIn: Boolean, override val type: Type = Type.MENU) : SettingsViewModelItem()
