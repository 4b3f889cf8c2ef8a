/*
 * Builds the settings list snapshot from the login state, user and subscription information, and
 * app config. createViewModel lays out the rows in a fixed order: an optional subscription card,
 * the account group, the help group, then the app version row. It also derives the top-bar title.
 * Each section builder returns its rows together with its own group title. Because the result is a
 * data class, the controller can compare snapshots to skip redundant redraws.
 */
package fi.selbenix.booksappui.settings

import android.content.Context
import android.content.res.Resources

import fi.selbenix.booksappui.R
import fi.selbenix.booksappui.entitlements.AlpoUserInformation
import fi.selbenix.booksappui.entitlements.LoginStateProvider
import fi.selbenix.booksappui.entitlements.UserInformationGateway
import fi.selbenix.common.appconfig.Appconfig

import java.text.DateFormat

/**
 * Equality over both fields lets the controller detect a rebuild that changed nothing.
 */
internal data class SettingsViewModel(
    val topBarTitle: String?,
    val items: List<SettingsViewModelItem>
) {
    /**
     * Forwards every argument unchanged to createViewModel.
     */
    companion object {
        fun create(
            context: Context,
            resources: Resources,
            dateFormat: DateFormat,
            appconfig: Appconfig,
            loginStateProvider: LoginStateProvider,
            userInformationGateway: UserInformationGateway,
            alpoUserInformation: AlpoUserInformation?,
            accountGroupItemProvider: ItemProvider?
        ) = createViewModel(
            context,
            resources,
            dateFormat,
            appconfig,
            loginStateProvider,
            userInformationGateway,
            alpoUserInformation,
            accountGroupItemProvider
        )
    }
}

internal fun createViewModel(
    context: Context,
    resources: Resources,
    dateFormat: DateFormat,
    appconfig: Appconfig,
    loginStateProvider: LoginStateProvider,
    userInformationGateway: UserInformationGateway,
    alpoUserInformation: AlpoUserInformation?,
    accountGroupItemProvider: ItemProvider?
): SettingsViewModel {

    // When logged in with a username, the title is the settings_view_title string filled with the
    // email and the username. Without a username it falls back to the email alone. When logged out
    // it is null.
    val viewTitle = if (loginStateProvider.isLoggedIn) {
        alpoUserInformation?.username?.let {
            resources.getString(R.string.settings_view_title, userInformationGateway.email, it)
        } ?: userInformationGateway.email
    } else {
        null
    }

    val items: MutableList<SettingsViewModelItem> = mutableListOf()

    // The subscription card comes first and appears only when subscription info is present.
    subscriptionItem(
        alpoUserInformation = alpoUserInformation,
        resources = resources,
        dateFormat = dateFormat
    )?.also {
        items += it
    }

    // accountItems always holds at least the group title and a login row, so this section is
    // always added.
    accountItems(
        appconfig = appconfig,
        resources = resources,
        loginStateProvider = loginStateProvider,
        alpoUserInformation = alpoUserInformation,
        accountGroupItemProvider = accountGroupItemProvider
    ).takeIf { it.isNotEmpty() }?.also {
        items += it
    }

    // This list is empty only when none of the four support URLs is configured, and in that case
    // no help header appears.
    supportItems(
        appconfig = appconfig,
        resources = resources
    ).takeIf { it.isNotEmpty() }?.also {
        items += it
    }

    // getPackageInfo with an int flag is deprecated on newer Android APIs. The version row is
    // always the last item.
    @Suppress("DEPRECATION")
    val appVersion: String = context.packageManager.getPackageInfo(context.packageName, 0).versionName
    items += AppVersionItem(appVersion)

    return SettingsViewModel(
        topBarTitle = viewTitle,
        items = items
    )
}

private fun subscriptionItem(
    alpoUserInformation: AlpoUserInformation?,
    resources: Resources,
    dateFormat: DateFormat
): SettingsViewModelItem? {
    // A null anywhere along this chain drops the card entirely.
    val subscriptionInfo = alpoUserInformation?.response?.value?.value?.subscriptionInfo

    return subscriptionInfo?.let {
        // Trial takes priority over auto-renew. For example, trial=true with willAutoRenew=false
        // gives the trial heading, and the subtitle below resolves to null.
        val topText = when {
            it.trial -> resources.getString(R.string.subscription_title_trial)
            it.willAutoRenew -> resources.getString(R.string.subscription_title_will_renew)
            else -> resources.getString(R.string.subscription_title_will_not_renew)
        }
        val middleText = dateFormat.format(it.endDate)
        // Trial with renewal gives the trial-renew subtitle, and renewal alone gives the renew
        // subtitle. Any other case has no bottom text.
        val bottomText = when {
            it.trial && it.willAutoRenew -> resources.getString(R.string.subscription_subtitle_trial_will_renew)
            it.willAutoRenew -> resources.getString(R.string.subscription_subtitle_will_renew)
            else -> null
        }

        SubscriptionItem(
            topText = topText,
            middleText = middleText,
            bottomText = bottomText
        )
    }
}

private fun accountItems(
    appconfig: Appconfig,
    resources: Resources,
    loginStateProvider: LoginStateProvider,
    alpoUserInformation: AlpoUserInformation?,
    accountGroupItemProvider: ItemProvider?
): List<SettingsViewModelItem> {
    val items: MutableList<SettingsViewModelItem> = mutableListOf()

    items += GroupTitleItem(resources.getString(R.string.account))

    // Provider rows sit directly under the account header, before manage-account. A null provider
    // adds nothing.
    items += accountGroupItemProvider?.items() ?: listOf()

    appconfig.manageAccountUrl?.run {
        items += MenuItem(
            iconResourceId = R.drawable.settings_manage_account,
            title = resources.getString(R.string.manage_account),
            url = this
        )
    }

    // Every settings link reuses the manage-account icon and opens in the in-app web view.
    alpoUserInformation?.response?.value?.value?.settingsLinks?.forEach {
        items += MenuItem(
            iconResourceId = R.drawable.settings_manage_account,
            title = it.title,
            url = it.url,
            useWebView = true
        )
    }

    // The login row closes the account group. Its isLoggedIn flag tells the controller whether a
    // click signs out or opens login.
    if (loginStateProvider.isLoggedIn) {
        items += LoginItem(
            iconResourceId = R.drawable.settings_sign_out,
            title = resources.getString(R.string.sign_out),
            isLoggedIn = true
        )
    } else {
        items += LoginItem(
            iconResourceId = R.drawable.settings_sign_in,
            title = resources.getString(R.string.sign_in),
            isLoggedIn = false
        )
    }

    return items
}

private fun supportItems(
    appconfig: Appconfig,
    resources: Resources
): List<SettingsViewModelItem> {
    val items: MutableList<SettingsViewModelItem> = mutableListOf()

    appconfig.faqUrl?.run {
        items += MenuItem(
            iconResourceId = R.drawable.settings_faq,
            title = resources.getString(R.string.faq),
            url = this
        )
    }

    appconfig.contactUrl?.run {
        items += MenuItem(
            iconResourceId = R.drawable.settings_contact,
            title = resources.getString(R.string.contact),
            url = this
        )
    }

    appconfig.feedbackUrl?.run {
        items += MenuItem(
            iconResourceId = R.drawable.settings_feedback,
            title = resources.getString(R.string.feedback),
            url = this
        )
    }

    appconfig.privacyPolicyUrl?.run {
        items += MenuItem(
            iconResourceId = R.drawable.settings_privacy_policy,
            title = resources.getString(R.string.privacy_policy),
            url = this
        )
    }

    // The help header is inserted at index 0 only after the links are collected, so a group with
    // no links gets no header.
    if (items.isNotEmpty()) {
        items.add(0, GroupTitleItem(resources.getString(R.string.help)))
    }

    return items
}
