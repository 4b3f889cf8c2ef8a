/*
 * Updates the featured header's settings button: its tint shows whether the user is logged in, and
 * presses are passed to the listener. Views without the button are left unchanged.
 */
package fi.selbenix.booksappui

import android.view.View
import android.widget.ImageButton

import fi.selbenix.booklibraryui.FeaturedHeaderViewUpdater
import fi.selbenix.booklibraryui.extensions.setTintColorFromResource
import fi.selbenix.booksappui.entitlements.LoginStateProvider
import fi.selbenix.common.promise.ProviderSingleWrapper

class FeaturedHeaderViewUpdaterImpl(private val signInStateProvider: ProviderSingleWrapper<LoginStateProvider>?,
                                    private val actionListener: ActionListener)
	: FeaturedHeaderViewUpdater
{
	override fun updateView(view: View)
	{
		val settingsButton = view.findViewById<ImageButton?>(R.id.booklibraryuiSettingsButton)
		if (settingsButton != null)
		{
			// A missing wrapper or provider counts as logged out.
			val isLoggedIn = signInStateProvider?.get()?.isLoggedIn ?: false
			if (isLoggedIn)
			{
				settingsButton.setTintColorFromResource(R.color.booklibraryuiColorAccent)
			}
			else
			{
				// Passing null removes the accent tint from the button.
				settingsButton.setTintColorFromResource(null)
			}

			// The listener is set again on every update, replacing the previous one.
			settingsButton.setOnClickListener { actionListener.onSettingsButtonPressed() }
		}
	}

	interface ActionListener
	{
		fun onSettingsButtonPressed()
	}
}
