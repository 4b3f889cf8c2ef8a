package fi.obdevel.sarmaplus

import fi.selbenix.common.ui.tabbar.ITab

/**
 * Each fragment() call makes a new SettingsFragment. The id matches the fragment's actionBarId.
 */
class SettingsTab : ITab {
  override fun fragment(): SettingsFragment {
    return SettingsFragment()
  }

  override var localInfo: ITab.LocalInfo? = null

  override val identifierInfo: ITab.IdentifierInfo
    get() = ITab.IdentifierInfo(R.string.settings, R.drawable.tab_settings)

  override val id: Int
    get() = R.id.booksappui_navigation_settings
}
