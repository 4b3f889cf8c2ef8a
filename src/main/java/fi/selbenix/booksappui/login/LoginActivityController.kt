/*
 * Runs a three-step login screen inside one activity: email entry, one-time code entry, and an
 * optional choice among subaccount profiles. Clicks and keyboard actions call networkGateway, and
 * the returned promises update the UI on the main thread through successUi, failUi and alwaysUi. A
 * successful code is chained into entitlementsProvider.verifyToken. The email of the last
 * successful request is kept in emailUsedForInitialRequest and gates any code submission, while
 * currentViewStep records which step is shown. Success stores the user information and finishes
 * the activity, and every failure goes through handleError, which shows a toast and may reset to
 * the email step.
 */
package fi.selbenix.booksappui.login

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.view.children
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booksappui.BooksAppActivity
import fi.selbenix.booksappui.R
import fi.selbenix.booksappui.entitlements.AlpoEntitlementsProvider
import fi.selbenix.booksappui.entitlements.AlpoEntitlementsResponse
import fi.selbenix.booksappui.entitlements.AlpoUserInformation
import fi.selbenix.booksappui.entitlements.EmailVerifyNetworkGateway
import fi.selbenix.booksappui.entitlements.EntitlementsException
import fi.selbenix.booksappui.entitlements.ErrorType
import fi.selbenix.booksappui.entitlements.ProfileSelectionPresenter
import fi.selbenix.common.Log
import fi.selbenix.rxjava.functions.Consumer
import nl.komponents.kovenant.functional.bind
import nl.komponents.kovenant.ui.alwaysUi
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class LoginActivityController(
    private val activity: Activity,
    private val networkGateway: EmailVerifyNetworkGateway,
    internal val entitlementsProvider: AlpoEntitlementsProvider,
    private val alpoUserInformation: AlpoUserInformation,
    private val bookLibraryController: BookLibraryController,
    intent: Intent?
) {
    /**
     * The activity's layout must already contain loginViewContainer when this controller is built,
     * because this non-null property is resolved during construction.
     */
    private val contentView: FrameLayout = activity.findViewById(R.id.loginViewContainer)
    /**
     * Set only when sendEmail succeeds and cleared when handleError resets to the start. While it
     * is null, onCodeButtonClicked and handleIntent return without doing anything, so a code is
     * always paired with the email it was sent to.
     */
    private var emailUsedForInitialRequest: String? = null
    /**
     * Changed only inside setViewVisible. onBackPressed reads it to decide whether to step back.
     */
    private var currentViewStep = LoginViewStep.EMAIL
    private val profileSelectionPresenter = ProfileSelectionPresenter()

    // EMAIL: Initial email entry view
    // CONFIRM: The one time confirmation code entry view
    // PROFILE_SELECTION: If the account has subaccounts, prompt for a profile selection.
    private enum class LoginViewStep { EMAIL, CONFIRM, PROFILE_SELECTION }

    /**
     * Re-checks the email field on every text change so the send button's enabled state follows
     * the typed text; dismiss removes this watcher.
     */
    private val emailFieldListener = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
        override fun afterTextChanged(s: Editable?) { }
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int){
            checkEmailFieldContents()
        }
    }

    /**
     * Re-checks the code field on every text change to enable the confirm button only at the
     * expected length; dismiss removes this watcher.
     */
    private val codeFieldListener = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
        override fun afterTextChanged(s: Editable?) { }
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int){
            checkCodeFieldContents()
        }
    }

    init {
        setViewVisible(LoginViewStep.EMAIL)

        val onEmailCallback = {
            onEmailButtonClicked(
                contentView
                .findViewById<View>(R.id.login_view_email)
                .findViewById<EditText>(R.id.login_view_email_field)
                .text.toString()
                .trim()
            )
        }

        contentView
            .findViewById<View>(R.id.login_view_email)
            .findViewById<Button>(R.id.email_button)
            .setOnClickListener { onEmailCallback.invoke() }

        contentView
            .findViewById<View>(R.id.login_view_email)
            .findViewById<EditText>(R.id.login_view_email_field)
            .setOnEditorActionListener { _, _, _ ->
                onEmailCallback.invoke()
                // Returning true marks the editor action as handled, so the keyboard does not
                // apply its default behaviour as well.
                true
            }

        contentView
            .findViewById<View>(R.id.login_view_email)
            .findViewById<EditText>(R.id.login_view_email_field)
            .addTextChangedListener(emailFieldListener)

        // Like the email callback, it reads and trims the code field only when it is invoked.
        val onCodeCallback = { onCodeButtonClicked(
            contentView
                .findViewById<View>(R.id.login_view_confirm)
                .findViewById<EditText>(R.id.login_view_confirm_code_field)
                .text.toString()
                .trim())
        }

        contentView
            .findViewById<View>(R.id.login_view_confirm)
            .findViewById<Button>(R.id.code_button)
            .setOnClickListener { onCodeCallback.invoke() }

        contentView
            .findViewById<View>(R.id.login_view_confirm)
            .findViewById<EditText>(R.id.login_view_confirm_code_field)
            .setOnEditorActionListener { _, _, _ ->
                onCodeCallback.invoke()
                true
            }

        contentView
            .findViewById<View>(R.id.login_view_confirm)
            .findViewById<EditText>(R.id.login_view_confirm_code_field)
            .addTextChangedListener(codeFieldListener)

        contentView
            .findViewById<View>(R.id.login_view_confirm)
            .findViewById<ImageButton>(R.id.backButton)
            .setOnClickListener {
                // Going back keeps emailUsedForInitialRequest, so a code that arrives later
                // through handleIntent is still accepted for the earlier email.
                setViewVisible(LoginViewStep.EMAIL)
            }

        contentView
            .findViewById<View>(R.id.login_view_email)
            .findViewById<Button>(R.id.login_view_dismiss)
            .setOnClickListener {
                // The dismissal is logged only when the logger value passed to the callback is
                // non-null.
                bookLibraryController.eventLogger.get { it.value?.logLoginDismissed() }
                dismiss()
            }

        // Text watchers fire only on changes, so the initial enabled state of both buttons is
        // computed here from whatever the fields already hold.
        checkEmailFieldContents()
        checkCodeFieldContents()

        handleIntent(intent)

        // When a token already exists, the screen finishes right after being set up, and dismiss
        // may start BooksAppActivity.
        if (entitlementsProvider.token != null) {
            Log.debug(object : Log.LogMessage { override fun message(): String = "User is already logged in, dismissing view." })
            dismiss()
        }
    }

    /**
     * Only the code step has a step to go back to. In the email and profile-selection steps this
     * method changes nothing.
     */
    fun onBackPressed() {
        if (currentViewStep == LoginViewStep.CONFIRM) {
            setViewVisible(LoginViewStep.EMAIL)
        }
    }

    /**
     * Applies a code carried by an intent once an email request has succeeded. When
     * LoginCodeIntentProcessor finds no code it returns null, and nothing happens.
     */
    fun handleIntent(intent: Intent?) {
        if (emailUsedForInitialRequest == null) {
            // Codes are only handled after an e-mail request has been sent
            return
        }

        LoginCodeIntentProcessor.code(intent)?.let {
            setViewVisible(LoginViewStep.CONFIRM)
            // Setting the text also triggers codeFieldListener, so the button state matches the
            // filled-in code. The code is then submitted directly, without waiting for a click.
            contentView
                .findViewById<View>(R.id.login_view_confirm)
                .findViewById<EditText>(R.id.login_view_confirm_code_field)
                .setText(it)
            onCodeButtonClicked(it)
        }
    }

    /**
     * Disabling both the field and the button while a request is pending prevents a second
     * submission. The same progress indicator is shared by all three steps.
     */
    private fun setEmailBusy(busy: Boolean) {
        contentView
            .findViewById<View>(R.id.login_view_email)
            .findViewById<Button>(R.id.email_button).isEnabled = !busy
        contentView
            .findViewById<View>(R.id.login_view_email)
            .findViewById<EditText>(R.id.login_view_email_field).isEnabled = !busy
        setProgressBarVisibility(busy)
    }

    private fun setCodeBusy(busy: Boolean) {
        contentView
            .findViewById<View>(R.id.login_view_confirm)
            .findViewById<Button>(R.id.code_button).isEnabled = !busy
        contentView
            .findViewById<View>(R.id.login_view_confirm)
            .findViewById<EditText>(R.id.login_view_confirm_code_field).isEnabled = !busy
        setProgressBarVisibility(busy)
    }

    /**
     * Disables every child of the account container so that no other profile can be picked while a
     * token is being verified.
     */
    internal fun setProfileSelectionBusy(busy: Boolean) {
        contentView
            .findViewById<View>(R.id.login_view_profile_selection)
            .findViewById<LinearLayout>(R.id.profile_selection_account_container)
            .children
            .forEach {
                it.isEnabled = !busy
            }

        setProgressBarVisibility(busy)
    }

    private fun setProgressBarVisibility(visible: Boolean) {
        val progressBarContainer: FrameLayout = contentView.findViewById(R.id.login_view_progress_bar)
        // INVISIBLE hides the indicator but keeps its space in the layout, so the screen does not
        // shift when it appears.
        progressBarContainer.visibility = if (visible) { View.VISIBLE } else { View.INVISIBLE }
    }

    private fun onEmailButtonClicked(email: String) {
        setEmailBusy(true)

        // On success the step moves to code entry and the email is remembered for sendCode. On
        // failure handleError decides whether to stay or reset.
        networkGateway.sendEmail(email)
            .alwaysUi { setEmailBusy(false) }
            .successUi {
                emailUsedForInitialRequest = email
                setViewVisible(LoginViewStep.CONFIRM)
            }
            .failUi { handleError(it) }
    }

    private fun onCodeButtonClicked(code: String) {
        // A code is only meaningful for an email that has already been sent, so without one the
        // method returns before showing busy state.
        val email = emailUsedForInitialRequest ?: return
        setCodeBusy(true)

        // bind starts verifyToken only after sendCode succeeds. A failure in either step reaches
        // the same failUi handler.
        networkGateway.sendCode(email, code).bind(entitlementsProvider::verifyToken)
            .alwaysUi { setCodeBusy(false) }
            .successUi {
                // The comparison with true treats a null subaccount list like an empty one. In
                // both cases the user is saved with no username.
                if (it.subaccounts?.isNotEmpty() == true) {
                    showProfileSelectionView(email, it.subaccounts)
                } else {
                    saveUserInformationAndDismiss(email, null, it)
                }
            }
            .failUi { handleError(it) }
    }

    private fun showProfileSelectionView(
        email: String,
        subaccounts: List<AlpoEntitlementsResponse.Subaccount>
    ) {
        setViewVisible(LoginViewStep.PROFILE_SELECTION)

        val profileSelectionView: View = contentView.findViewById(R.id.login_view_profile_selection)
        // The presenter shows the subaccounts and emits the one the user picks. Each pick verifies
        // that subaccount's own token and saves its nickname as the username.
        profileSelectionPresenter.present(profileSelectionView, subaccounts)
            .subscribe(
                Consumer { subaccount ->
                    setProfileSelectionBusy(true)

                    entitlementsProvider.verifyToken(subaccount.token)
                        .successUi {
                            saveUserInformationAndDismiss(email, subaccount.nickname, it)
                        }
                        .alwaysUi { setProfileSelectionBusy(false) }
                        .failUi { handleError(it) }
                }
            )
    }

    /**
     * Runs in a fixed order: the success event is logged first, then the user information is
     * stored, then the screen is dismissed.
     */
    internal fun saveUserInformationAndDismiss(
        email: String,
        username: String?,
        response: AlpoEntitlementsResponse
    ) {
        sendSignInSuccessfulEvent()
        alpoUserInformation.setUserInformation(email, username, response)
        dismiss()
    }

    private fun sendSignInSuccessfulEvent() {
        bookLibraryController.eventLogger.get { it.value?.logSignInSuccessful() }
    }

    private fun dismiss() {
        // The watchers are removed so that no text callbacks reach this controller once the
        // activity is finishing.
        LoginViewPresenter.loginViewDismissed(activity)
        contentView
            .findViewById<View>(R.id.login_view_email)
            .findViewById<EditText>(R.id.login_view_email_field)
            .removeTextChangedListener(emailFieldListener)
        contentView
            .findViewById<View>(R.id.login_view_confirm)
            .findViewById<EditText>(R.id.login_view_confirm_code_field)
            .removeTextChangedListener(codeFieldListener)

        // When the login activity is the root of its task, finishing it alone would leave the task
        // empty, so the main activity is started first.
        if (activity.isTaskRoot) {
            val intent = Intent(activity, BooksAppActivity::class.java)
            activity.startActivity(intent)
        }

        activity.finish()
    }

    private fun setViewVisible(step: LoginViewStep) {
        // Exactly one of the three sub-views is VISIBLE after this call; GONE removes the other
        // two from the layout.
        when (step) {
            LoginViewStep.EMAIL -> {
                contentView.findViewById<View>(R.id.login_view_email).visibility = View.VISIBLE
                contentView.findViewById<View>(R.id.login_view_confirm).visibility = View.GONE
                contentView.findViewById<View>(R.id.login_view_profile_selection).visibility = View.GONE
            }
            LoginViewStep.CONFIRM -> {
                contentView.findViewById<View>(R.id.login_view_email).visibility = View.GONE
                contentView.findViewById<View>(R.id.login_view_confirm).visibility = View.VISIBLE
                contentView.findViewById<View>(R.id.login_view_profile_selection).visibility = View.GONE
            }
            LoginViewStep.PROFILE_SELECTION -> {
                contentView.findViewById<View>(R.id.login_view_email).visibility = View.GONE
                contentView.findViewById<View>(R.id.login_view_confirm).visibility = View.GONE
                contentView.findViewById<View>(R.id.login_view_profile_selection).visibility = View.VISIBLE
            }
        }

        currentViewStep = step
    }

    private fun checkEmailFieldContents() {
        val emailField = contentView
            .findViewById<View>(R.id.login_view_email)
            .findViewById<EditText>(R.id.login_view_email_field)

        val email = emailField.text
        val atCharCount = email.count { it == '@' }
        // Accepts text with exactly one '@' and at least three characters. For example, "a@b"
        // enables the button, while "a@@b" (two '@') and "ab" (too short) do not.
        val isValid = (atCharCount == 1) && (email.length >= 3)

        contentView
            .findViewById<View>(R.id.login_view_email)
            .findViewById<Button>(R.id.email_button)
            .isEnabled = isValid
    }

    private fun checkCodeFieldContents() {
        val fieldText = contentView
            .findViewById<View>(R.id.login_view_confirm)
            .findViewById<EditText>(R.id.login_view_confirm_code_field)
            .text ?: ""
        // Only the length is checked, so "123456" enables the button and "12345" does not.
        val isValidCode = (fieldText.length == 6)

        contentView
            .findViewById<View>(R.id.login_view_confirm)
            .findViewById<Button>(R.id.code_button)
            .isEnabled = isValidCode
    }

    internal fun handleError(exception: Exception) {
        // Each ErrorType gets its own message, except OTHER and CANCELED, which share one. Any
        // exception that is not an EntitlementsException gets the unknown-error message.
        val messageId = if (exception is EntitlementsException) {
            when (exception.errorType) {
                ErrorType.NETWORK -> R.string.loginErrorNetwork
                ErrorType.ENTITLEMENTS -> R.string.loginErrorEntitlements
                ErrorType.NO_TOKEN -> R.string.loginErrorNoToken
                ErrorType.PARSE_ERROR -> R.string.loginErrorParseError
                ErrorType.INVALID_EMAIL -> R.string.loginErrorInvalidEmail
                ErrorType.INVALID_CODE -> R.string.loginErrorInvalidCode
                ErrorType.NO_ACCOUNT_FOUND -> R.string.loginErrorNoAccount
                ErrorType.OTHER, ErrorType.CANCELED -> R.string.loginErrorOther
            }
        } else {
            R.string.loginErrorUnknown
        }

        Log.warn(exception)
        Toast.makeText(activity, activity.getString(messageId), Toast.LENGTH_LONG).show()

        // An exception that is not an EntitlementsException leaves the user on the current step.
        val gotoStartView = (exception as? EntitlementsException)?.let {
            when (it.errorType) {
                // If code was invalid, keep the user in the code view.
                ErrorType.INVALID_CODE -> false
                // If email was invalid, keep the user in the email view.
                ErrorType.INVALID_EMAIL -> false
                // On a network error, keep the user in the current view.
                ErrorType.NETWORK -> false
                // Reset the email and bring the user back to the start view.
                ErrorType.ENTITLEMENTS -> true
                // Misc errors and errors related to token retrieval or parsing, reset back to the start (email sending) view.
                ErrorType.NO_TOKEN -> true
                ErrorType.PARSE_ERROR -> true
                ErrorType.NO_ACCOUNT_FOUND -> true
                ErrorType.OTHER -> true
                ErrorType.CANCELED -> true
            }
        } ?: false

        if (gotoStartView) {
            // Clearing the email means code submissions and code intents are ignored until a new
            // email request succeeds.
            emailUsedForInitialRequest = null
            setViewVisible(LoginViewStep.EMAIL)
        }
    }
}
