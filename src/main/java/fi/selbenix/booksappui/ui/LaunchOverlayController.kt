/*
 * Shows an inflated launch overlay over a container and fades it out on request. The constructor
 * shows the overlay at once. The isVisible flag makes repeated show or remove calls return early.
 * Removal fades the alpha to zero over 500 ms and detaches the view when the fade ends. Calling
 * showOverlay during the fade cancels it and restores full opacity. With hideContainerView set,
 * the container is made visible while shown and invisible after removal.
 */
package fi.selbenix.booksappui.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import fi.selbenix.common.Log

class LaunchOverlayController(
    activity: Activity,
    layout: Int,
    private val containerView: ViewGroup,
    private val hideContainerView: Boolean = false
) {
    /**
     * Inflated once with no parent, so it is not attached until showOverlay adds it.
     */
    private val launchOverlay: View = LayoutInflater.from(activity).inflate(layout, null)
    private var isVisible = false
    private var animation: ViewPropertyAnimator? = null

    init {
        showOverlay()
    }

    fun showOverlay() {
        if (isVisible) {
            Log.debug { "already visible" }
            return
        }
        isVisible = true
        animation?.cancel()
        animation = null
        launchOverlay.alpha = 1f
        // This check follows the cancel, so an overlay that is no longer attached is added back.
        if (launchOverlay.parent == null) {
            containerView.addView(launchOverlay)
        }
        if (hideContainerView) {
            containerView.visibility = View.VISIBLE
        }
    }

    fun removeOverlay() {
        if (!isVisible) {
            Log.debug { "not visible" }
            return
        }
        isVisible = false
        animation = launchOverlay.animate().setDuration(500L).alpha(0f).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                // The qualified this is needed because the callback parameter named animation
                // shadows the field.
                this@LaunchOverlayController.animation = null
                containerView.removeView(launchOverlay)
                if (hideContainerView) {
                    containerView.visibility = View.INVISIBLE
                }
            }
        })
    }
}
