/*
 * RecyclerView holder for one settings row, keeping its view as a property.
 */
package fi.selbenix.booksappui.settings

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SettingsListItemHolder(val view: View) : RecyclerView.ViewHolder(view)
