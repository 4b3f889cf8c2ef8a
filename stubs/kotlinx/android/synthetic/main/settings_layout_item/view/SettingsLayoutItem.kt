/*
 * Stand-in for what the retired Kotlin Android Extensions plugin generated for the layout
 * settings_layout_item: its views as properties of a View, looked up by id.
 */
package kotlinx.android.synthetic.main.settings_layout_item.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import fi.selbenix.booksappui.R

val View.settings_item_icon: ImageView
    get() = findViewById(R.id.settings_item_icon)

val View.settings_item_title: TextView
    get() = findViewById(R.id.settings_item_title)
