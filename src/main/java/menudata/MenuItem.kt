/*
 * Holds one menu entry's title, optional icon resource and click handler.
 */
package menudata

import android.view.View

data class MenuItem(val title: String, val iconResId: Int?, val onClickListener: View.OnClickListener)
