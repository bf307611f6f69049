/*
 * Row holder that keeps a reference to the horizontal RecyclerView found in its item layout.
 */
package app.travel

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.jalranix.app_fr.R

class ListCarouselHolder(view: View) : RecyclerView.ViewHolder(view) {
	private val recyclerView: RecyclerView? = itemView.findViewById(R.id.ui_rv_horizontal)
}
