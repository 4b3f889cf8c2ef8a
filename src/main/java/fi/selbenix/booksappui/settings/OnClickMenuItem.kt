/*
 * Settings menu entry: an icon resource, a title and a click callback; type defaults to MENU.
 */
package fi.selbenix.booksappui.settings

public data class OnClickMenuItem(
    public val iconResourceId: Int,
    public val title: String,
    override val type: SettingsViewModelItem.Type = SettingsViewModelItem.Type.MENU,
    public val onClickListener: () -> Unit
) : SettingsViewModelItem()
