package fi.selbenix.booksappui.settings

import android.content.Context
import android.content.res.Resources

import fi.selbenix.booksappui.entitlements.AlpoUserInformation
import fi.selbenix.booksappui.entitlements.LoginStateProvider
import fi.selbenix.booksappui.entitlements.UserInformationGateway
import fi.selbenix.common.appconfig.Appconfig

import java.text.DateFormat

/**
 * Value equality over the title and items lets the controller skip redundant refreshes.
 */
internal data class SettingsViewModel(
    val topBarTitle: String?,
    val items: List<SettingsViewModelItem>
) {
    companion object {
        /**
         * Each call builds a new instance. Identical inputs yield an equal model.
         */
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
