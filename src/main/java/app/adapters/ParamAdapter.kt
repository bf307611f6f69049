/*
 * Shows a two-row settings list: a top row whose close controls are made visible, and a second row
 * inflated from a fixed layout with nothing bound. Position 0 maps to view type 0 and every other
 * position to type 1. Tapping the close button calls the ParamClickListener, which must be set
 * before that tap.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.jalranix.app_fr.R

class ParamAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object

    /**
     * lateinit with no default: a close tap before setClickListener throws
     * UninitializedPropertyAccessException. It is read only inside the click lambda, so binding
     * alone does not throw.
     */
    private lateinit var paramClickListener: ParamClickListener

    fun setClickListener(mClickListener: ParamClickListener) {
        paramClickListener = mClickListener
    }

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> 0 //Holder Top
            else -> 1
        }
    }

    /**
     * Always two rows, matching the two view types.
     */
    override fun getItemCount() = 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == 0) {
            TopHolder(inflater.inflate(R.layout.cell_param_top, parent, false))
        } else {
            FrenchHolder(inflater.inflate(R.layout.cell_param_french, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (position) {
            0 -> (holder as TopHolder).apply {
                show()
                // The listener is attached on each bind of the top row, replacing any earlier one.
                getCloseButton()?.setOnClickListener { paramClickListener.onClick() }
            }
            else -> {
                (holder as FrenchHolder).apply {
                }
            }
        }
    }

    private class TopHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val closeImageView = view.findViewById<ImageView>(R.id.ui_iv_close)
        private val closeButton = view.findViewById<Button>(R.id.ui_bt_close)

        /**
         * Forces both close views to VISIBLE on every bind, whatever the layout declares.
         */
        fun show() {
            closeImageView?.visibility = View.VISIBLE
            closeButton?.visibility = View.VISIBLE
        }

        fun getCloseButton(): Button? {
            return closeButton
        }
    }

    private class FrenchHolder(view: View) : RecyclerView.ViewHolder(view) {
    }

    interface ParamClickListener {
        fun onClick()
    }
}
