/*
 * Registers the settings screen as a tab with its label, icon and the id the fragment also uses
 * for its action bar.
 */
package fi.obdevel.sarmaplus

import fi.selbenix.common.ui.tabbar.ITab

class SettingsTab : ITab {
  /**
   * A new fragment is returned on each call.
   */
  override fun fragment(): SettingsFragment {
    return SettingsFragment()
  }

  override fun getLocalInfo(): ITab.LocalInfo? = null

  override fun getIdentifierInfo(): ITab.IdentifierInfo =
    ITab.IdentifierInfo(R.string.settings, R.drawable.tab_settings)

  override fun getId(): Int = R.id.booksappui_navigation_settings
}
