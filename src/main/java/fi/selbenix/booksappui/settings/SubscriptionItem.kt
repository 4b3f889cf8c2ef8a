/*
 * Settings row with three text lines, bottom one optional, typed SUBSCRIPTION by default.
 */
package fi.selbenix.booksappui.settings

data class SubscriptionItem(
    val topText: String,
    val middleText: String,
    val bottomText: String?,
    override val type: SettingsViewModelItem.Type = SettingsViewModelItem.Type.SUBSCRIPTION
) : SettingsViewModelItem()
