/*
 * Stand-in for what the retired Kotlin Android Extensions plugin generated for the layout
 * subscription_loyalty_text: its views as properties of a View, looked up by id.
 */
package kotlinx.android.synthetic.main.subscription_loyalty_text.view

import android.view.View
import android.widget.TextView
import fi.selbenix.booksappui.R

val View.subscription_loyalty_title: TextView
    get() = findViewById(R.id.subscription_loyalty_title)

val View.subscription_loyalty_big_text: TextView
    get() = findViewById(R.id.subscription_loyalty_big_text)

val View.subscription_loyalty_description: TextView
    get() = findViewById(R.id.subscription_loyalty_description)
