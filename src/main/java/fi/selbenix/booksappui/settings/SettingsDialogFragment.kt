/*
 * Shows the settings screen as a title-less dialog fragment. onCreateView inflates the layout and
 * wires the close button to dismiss. It also asynchronously zips five provider sources into a
 * SettingsViewController bound to the list view, and that controller pushes top-bar title updates
 * into the title text view. onResume asks the controller to refresh its state. onDestroyView tears
 * the controller down and clears disposeBag, which holds both the zip subscription and the title
 * subscription.
 */
package fi.selbenix.booksappui.settings

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.booksappui.BooksAppProvider
import fi.selbenix.booksappui.R
import fi.selbenix.common.appconfig.AppconfigHolder
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable

public class SettingsDialogFragment : DialogFragment() {
    /**
     * Null until the zip in onCreateView emits and again after onDestroyView, so every use goes
     * through a safe call.
     */
    private var viewController: SettingsViewController? = null

    private val loginStateProvider = BooksAppProvider.loginStateProvider
    private val userInformationGateway = BooksAppProvider.userInformationGateway
    private val loginPresenter = BooksAppProvider.loginPresenter
    private val alpoUserInformation = BooksAppProvider.alpoUserInformation
    private val entitlementsProvider = BooksAppProvider.entitlementsProvider

    /**
     * Holds the zip and title subscriptions; onDestroyView clears it so they stop with the view.
     */
    private val disposeBag: CompositeDisposable = CompositeDisposable()


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The layout supplies its own title text view, so the dialog's window title is removed.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without an appconfig or an attached activity no view is returned, so the fragment shows
        // no content.
        val appconfig = AppconfigHolder.appconfig ?: return null
        val activity = this.activity ?: return null

        val inflatedLayout = inflater.inflate(R.layout.settings_layout, container, false)

        // The controller is built only once all five sources emit. That can happen after
        // onCreateView returns, so viewController may still be null at the first onResume. The zip
        // lives in disposeBag too, so a view destroyed before then gets no controller.
        disposeBag.add(Single.zip(
            loginStateProvider.singleSource,
            userInformationGateway.singleSource,
            loginPresenter.singleSource,
            alpoUserInformation.singleSource,
            entitlementsProvider.singleSource
        ) { loginStateProvider, userInformationGateway, loginPresenter, alpoUserInformation, entitlementsProvider ->
            val recyclerView = inflatedLayout.findViewById<RecyclerView>(R.id.settings_list_view)

            // The activity is passed as a lambda, so the controller reads the fragment's activity
            // at each call rather than a reference fixed now; the last two sources are unwrapped
            // to their value.
            this.viewController = SettingsViewController(
                recyclerView,
                { this@SettingsDialogFragment.activity },
                appconfig,
                loginStateProvider,
                userInformationGateway,
                loginPresenter,
                alpoUserInformation.value,
                entitlementsProvider.value,
                null
            )

            // Each emission replaces the title text with its value; the subscription joins
            // disposeBag so it ends with the view.
            viewController?.topBarShouldUpdate?.subscribe {
                val titleDefaultTitleTextView = inflatedLayout.findViewById<TextView>(R.id.titleDefaultTitle)
                titleDefaultTitleTextView.text = it.value
            }?.let {
                this.disposeBag.add(it)
            }
        }.subscribe())
        // The action-bar button is relabelled with the close string and dismisses this fragment
        // when tapped.
        val doneTextView = inflatedLayout.findViewById<TextView>(R.id.booklibraryui_action_bar_delete_mode_button)
        doneTextView.text = activity.getText(R.string.close)
        inflatedLayout.findViewById<TextView>(R.id.booklibraryui_action_bar_delete_mode_button).also {
            it.setOnClickListener {
                this@SettingsDialogFragment.dismiss()
            }
        }
        return inflatedLayout

    }

    override fun onResume() {
        super.onResume()
        // Does nothing if the zip has not yet built the controller.
        this.viewController?.refreshState()
    }

    override fun onDestroyView() {
        // The controller is released and the field nulled before clearing subscriptions, so later
        // calls skip it until a new view builds another.
        viewController?.onDestroyView()
        this.viewController = null
        disposeBag.clear()
        super.onDestroyView()
    }
}
