/*
 * Binds a fixed list of menu items to rows of a RecyclerView, one row per item. Each holder
 * inflates the row layout once and finds its TextView once. Binding then sets the item's click
 * listener, title and optional left icon on that holder.
 */
package app.menu

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import menudata.MenuItem
import com.jalranix.app_fr.R

/**
 * The context is used only to resolve icon drawables; the list is read by position and not
 * modified here.
 */
class MenuAdapter(
    private val context: Context,
    private val menuItems: List<MenuItem>
) : RecyclerView.Adapter<MenuAdapter.ViewHolder>() {

    override fun getItemCount(): Int = menuItems.size

    inner class ViewHolder(val root: View) : RecyclerView.ViewHolder(root) {
        val label = root.findViewById<TextView>(R.id.text);
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val contactView: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.menu_item, parent, false)

        return ViewHolder(contactView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.root.setOnClickListener(menuItems[position].onClickListener)
        holder.label.text = menuItems[position].title
        // When an item has no icon, all compound drawables are cleared, so a recycled row never
        // keeps the icon of the item it showed before.
        menuItems[position].iconResId?.let {
            holder.label
                .setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(context, it),
                    null,
                    null,
                    null
                )
        } ?: holder.label.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
    }
}
