/*
 * Stand-in for what the retired Kotlin Android Extensions plugin generated for the layout
 * settings_app_version: its views as properties of a View, looked up by id.
 */
package kotlinx.android.synthetic.main.settings_app_version.view

import android.view.View
import android.widget.TextView
import fi.selbenix.booksappui.R

val View.settings_app_version: TextView
    get() = findViewById(R.id.settings_app_version)
