/*
 * Opens the settings screen from an activity, which must be an AppCompatActivity or the cast
 * throws. On tablets, detected by comparing two device-type string resources, it shows as a
 * floating dialog. Otherwise it is added over the activity's content view as a back-stack
 * fragment, so Back removes it.
 */
package fi.selbenix.booksappui.settings

import android.app.Activity

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentTransaction

import fi.selbenix.booksappui.R

public object SettingsPresenter {
    public fun presentSettings(activity: Activity) {
        val activityAsCompatActivity = activity as AppCompatActivity
        val fragmentManager = activityAsCompatActivity.supportFragmentManager

        val dialog = SettingsDialogFragment()
        if (activityAsCompatActivity.resources.getString(R.string.booklibraryui_device_type) == activityAsCompatActivity.resources.getString(R.string.booklibraryui_device_type_tablet)) {
            dialog.show(fragmentManager, "dialog")
        } else {
            val transaction = fragmentManager.beginTransaction()
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .add(android.R.id.content, dialog)
                .addToBackStack(null)
                .commit()
        }
    }
}
