/*
 * Hosts one tab's own stack of screens in a child fragment manager. create keeps the root fragment
 * in memory and stores the tab id in arguments; onCreate reads the id back. onCreateView places
 * the root without a back-stack entry, and replaceFragment pushes later screens onto the back
 * stack. rootId points popToRoot at the oldest back-stacked entry. Back presses are offered first
 * to nested TabFragments and then to this stack.
 */
package fi.selbenix.common.ui.tabbar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import fi.selbenix.common.R

open class TabFragment : Fragment(), TabVisibility {
    /**
     * Id of the first back-stacked commit; it stays null until a push is made.
     */
    private var rootId: Int? = null
    private var fragment: Fragment? = null

    var tabId: Int? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The tab id is 0 if the argument is missing.
        tabId = arguments?.getInt("tab", 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.richie_tab_fragment, container, false)
        // The root is held only in memory, so after recreation it is null and nothing is added
        // here.
        fragment?.let { fragment ->
            replaceFragment(fragment, false)
        }
        return view
    }

    fun replaceFragment(fragment: Fragment, addToBackStack: Boolean) {
        val transaction = childFragmentManager.beginTransaction()
        transaction.replace(R.id.tab_fragment_container, fragment)

        if (addToBackStack) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            transaction.addToBackStack(null)
        }

        // commit returns -1 for a transaction not on the back stack. The root placement is
        // therefore skipped, and the first push (for example id 0) becomes rootId.
        val id = transaction.commit()
        if (rootId == null && id >= 0) {
            rootId = id
        }
    }

    fun popToRoot() {
        // The entry saved may have been popped since (by back or an earlier pop): take the id of
        // the tab's current first back-stacked entry.
        if (rootId == null) return
        childFragmentManager.executePendingTransactions()
        // Popping entry 0 inclusively removes it and every entry above it, which leaves the root.
        // An empty back stack sets rootId to null and pops nothing.
        rootId = childFragmentManager.takeIf { it.backStackEntryCount > 0 }?.getBackStackEntryAt(0)?.id
        rootId?.let {
            childFragmentManager.popBackStackImmediate(it, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    fun onBackPressed(): Boolean {
        if (handleBackPressed(childFragmentManager)) {
            return true
        }
        // With no nested handler, this pops one screen, but only while userVisibleHint is true.
        if (userVisibleHint && childFragmentManager.backStackEntryCount > 0) {
            childFragmentManager.popBackStack()
            return true
        }
        return false
    }

    override fun onTabDidBecomeVisible() {
        // childFragmentManager throws IllegalStateException when the fragment is not attached; the
        // stored root is used instead.
        val child = try {
            childFragmentManager.fragments.firstOrNull()
        } catch (ex: Exception) {
            fragment
        }
        if (child is TabVisibility) {
            child.onTabDidBecomeVisible()
        }
        // Calls onResume on the child directly so the screen refreshes when its tab is shown.
        child?.onResume()
    }

    override fun onDestroy() {
        fragment = null
        super.onDestroy()
    }

    companion object {
        fun create(fragment: Fragment, tab: ITab) =
            TabFragment().apply {
                this.fragment = fragment
                arguments = Bundle().apply {
                    putInt("tab", tab.id)
                }
            }

        /**
         * Returns false at once while LibraryVisibilityTracker.isLibraryVisible is false.
         * Otherwise it returns true at the first visible TabFragment that handles the back press.
         */
        fun handleBackPressed(fragmentManager: FragmentManager): Boolean {
            if (!LibraryVisibilityTracker.isLibraryVisible) {
                return false
            }
            fragmentManager.fragments.forEach {
                if (it != null && it.isVisible) {
                    if (it is TabFragment && it.onBackPressed()) {
                        return true
                    }
                }
            }
            return false
        }
    }
}
