/*
 * Acts as the adapter for the settings RecyclerView. It rebuilds a SettingsViewModel when the
 * login state changes or refresh is called, and redraws only when the new model differs from the
 * one shown. Each accepted rebuild also pushes the model's top-bar title through
 * topBarShouldUpdate. Rows are inflated by the ordinal of their item type and bound by item class,
 * with clicks wired to sign in, sign out, opening a URL or the item's own listener. onDestroyView
 * ends the login subscription and detaches the list, so it must be called when the view goes away.
 */
package fi.selbenix.booksappui.settings

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.booksappui.R
import fi.selbenix.booksappui.WebViewActivity
import fi.selbenix.booksappui.entitlements.AlpoEntitlementsProvider
import fi.selbenix.booksappui.entitlements.AlpoUserInformation
import fi.selbenix.booksappui.entitlements.LoginStateProvider
import fi.selbenix.booksappui.entitlements.UserInformationGateway
import fi.selbenix.booksappui.login.LoginPresenter
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.appconfig.Appconfig
import fi.selbenix.common.ui.CustomTabLauncher
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.subjects.BehaviorSubject
import fi.selbenix.rxjava.subjects.PublishSubject

import kotlinx.android.synthetic.main.settings_app_version.view.*
import kotlinx.android.synthetic.main.settings_group_title.view.*
import kotlinx.android.synthetic.main.settings_layout_item.view.*
import kotlinx.android.synthetic.main.subscription_loyalty_text.view.*

import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Renders a collection of user interface components on the app
 */
internal class SettingsViewController(
    private val listView: RecyclerView,
    private val activity: () -> Activity?,
    private val appconfig: Appconfig,
    private val loginStateProvider: LoginStateProvider,
    private val userInformationGateway: UserInformationGateway,
    private val loginPresenter: LoginPresenter,
    private val alpoUserInformation: AlpoUserInformation?,
    private val alpoEntitlementsProvider: AlpoEntitlementsProvider?,
    private val accountGroupItemProvider: ItemProvider?
) : RecyclerView.Adapter<SettingsListItemHolder>() {

    /**
     * The model currently shown. It is null until the first rebuild with an attached activity, and
     * while null the list has zero rows.
     */
    private var viewModel: SettingsViewModel? = null
    private val disposeBag = CompositeDisposable()
    /**
     * Handed to the view model to format subscription end dates with a fixed day.month.year
     * pattern, so the output does not follow the device locale.
     */
    private val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.ROOT)
    private val layoutInflater = LayoutInflater.from(listView.context)
    /**
     * A BehaviorSubject, so a subscriber that arrives late still receives the latest title. The
     * title is wrapped in Optional because it is null when logged out.
     */
    private val topBarShouldUpdatePublisher = BehaviorSubject.create<Optional<String>>()

    val topBarShouldUpdate: Observable<Optional<String>> = topBarShouldUpdatePublisher

    /**
     * A PublishSubject, so it reaches only subscribers present when a web-view row is clicked.
     */
    private val onDidClickWebViewItemSubject = PublishSubject.create<Unit>()
    val onDidClickWebViewItem: Observable<Unit>
        get() = onDidClickWebViewItemSubject

    /**
     * The login subscription is registered before the first build so later state changes trigger
     * rebuilds. The explicit updateViews call covers the state at construction time.
     */
    init {
        disposeBag.add(loginStateProvider.loginStateDidChange.subscribe { updateViews() })
        listView.layoutManager = LinearLayoutManager(listView.context)
        listView.adapter = this
        updateViews()
    }

    /**
     * After dispose, the CompositeDisposable immediately disposes anything added to it, so this
     * controller cannot resume listening once this has run.
     */
    fun onDestroyView() {
        disposeBag.dispose()
        listView.layoutManager = null
        listView.adapter = null
    }

    fun refresh() {
        updateViews()
    }

    /**
     * This only asks the entitlements provider to refresh and does nothing when that provider is
     * null. It does not rebuild the rows itself.
     */
    fun refreshState() {
        alpoEntitlementsProvider?.refreshEntitlements()
    }

    private fun updateViews() {
        // Without an attached activity, nothing is rebuilt and the previous model stays in place.
        val activity = activity() ?: return
        val resources = activity.resources

        val viewModel = SettingsViewModel.create(
            context = activity,
            resources,
            dateFormat,
            appconfig,
            loginStateProvider,
            userInformationGateway,
            alpoUserInformation,
            accountGroupItemProvider
        )
        // SettingsViewModel is a data class, so this compares the title and the item list. An
        // equal result emits no title and leaves the list untouched.
        if (viewModel == this.viewModel) {
            return
        }
        // The title is emitted before the new model is stored and the list is notified.
        topBarShouldUpdatePublisher.onNext(Optional(viewModel.topBarTitle))
        this.viewModel = viewModel
        // Every row is rebound, because no per-item diff is computed.
        notifyDataSetChanged()
    }

    /**
     * This only clears the gateway's user information and starts no rebuild here.
     */
    private fun signOutButtonClicked() {
        Log.debug { "" }
        userInformationGateway.clear()
    }

    private fun signInButtonClicked(activity: Activity) {
        Log.debug { "" }
        loginPresenter.presentLogin(activity)
    }

    /**
     * Opens the URL either in the in-app web view or in a custom tab.
     */
    private fun openUrl(url: URL, useWebView: Boolean) {
        val activity = activity() ?: return
        Log.debug { url.toString() }

        // The web-view event is emitted before the activity is started.
        if (useWebView) {
            onDidClickWebViewItemSubject.onNext(Unit)
            activity.startActivity(WebViewActivity.intent(activity, url))
        } else {
            CustomTabLauncher.openWebView(activity, url)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingsListItemHolder {
        // viewType is the ordinal returned by getItemViewType, so both methods rely on the same
        // enum order.
        val type = SettingsViewModelItem.Type.values()[viewType]
        val view = when (type) {
            SettingsViewModelItem.Type.MENU -> {
                layoutInflater.inflate(R.layout.settings_layout_item, parent, false)
            }
            SettingsViewModelItem.Type.VERSION -> {
                layoutInflater.inflate(R.layout.settings_app_version, parent, false)
            }
            SettingsViewModelItem.Type.GROUP_TITLE -> {
                layoutInflater.inflate(R.layout.settings_group_title, parent, false)
            }
            SettingsViewModelItem.Type.SUBSCRIPTION -> {
                layoutInflater.inflate(R.layout.subscription_loyalty_text, parent, false)
            }
        }
        return SettingsListItemHolder(view)
    }

    override fun onBindViewHolder(holder: SettingsListItemHolder, position: Int) {
        // With no activity, the holder keeps whatever it showed for its previous position.
        val activity = activity() ?: return
        val item = viewModel?.items?.get(position) ?: return

        // Click listeners are set again on every bind because holders are recycled across items.
        // The sign-in branch uses the activity captured at bind time.
        when (item) {
            is LoginItem -> {
                holder.view.settings_item_icon.setImageResource(item.iconResourceId)
                holder.view.settings_item_title.text = item.title
                holder.view.setOnClickListener {
                    if (item.isLoggedIn) {
                        signOutButtonClicked()
                    } else {
                        signInButtonClicked(activity)
                    }
                }
            }
            is MenuItem -> {
                holder.view.settings_item_icon.setImageResource(item.iconResourceId)
                holder.view.settings_item_title.text = item.title
                holder.view.setOnClickListener { openUrl(item.url, item.useWebView) }
            }
            is OnClickMenuItem -> {
                holder.view.settings_item_icon.setImageResource(item.iconResourceId)
                holder.view.settings_item_title.text = item.title
                holder.view.setOnClickListener { item.onClickListener() }
            }
            is AppVersionItem -> {
                holder.view.settings_app_version.text = item.version
            }
            is GroupTitleItem -> {
                holder.view.settings_group_title.text = item.title
            }
            is SubscriptionItem -> {
                holder.view.subscription_loyalty_title.text = item.topText
                holder.view.subscription_loyalty_big_text.text = item.middleText
                holder.view.subscription_loyalty_description.text = item.bottomText
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // With no model, getItemCount is 0, so no position reaches this fallback.
        return viewModel?.items?.get(position)?.type?.ordinal ?: -1
    }

    override fun getItemCount(): Int {
        return viewModel?.items?.size ?: 0
    }
}
