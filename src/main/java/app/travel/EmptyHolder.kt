/*
 * Bare view holder for list rows that show nothing to bind.
 */
package app.travel

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class EmptyHolder(view: View) : RecyclerView.ViewHolder(view)
