/*
 * Shows one travel blog article in a RecyclerView as a header cell followed by alternating
 * part-title and part-text cells. The content for the category given at construction is fetched
 * from BlogArticleContent once the adapter is attached, and the number of parts is taken from the
 * paragraph list. getItemViewType and onBindViewHolder both map positions by parity, and
 * onCreateViewHolder inflates the layout for each view type, so the three must stay in step. A
 * BlogClickListener passed through setClickListener receives taps on the header's close button.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.progress.BlogArticleContent
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.jalranix.app_fr.R

class BlogAdapter(private val context: Context, private val blogArticleType: TravelCategory) : RecyclerView.Adapter<ViewHolder>() {

    /**
     * These lists are filled in onAttachedToRecyclerView, and reading them before that throws
     * because they are lateinit.
     */
    private lateinit var partTitles: ArrayList<String>
    private lateinit var partTexts: ArrayList<String>
    /**
     * Stays 0 until the adapter is attached, so until then the list holds only the header cell.
     */
    private var partCount = 0

    /**
     * Must be set with setClickListener before the close button is tapped, or the tap throws
     * because the property is still uninitialized.
     */
    private lateinit var clickListener: BlogClickListener

    interface BlogClickListener {
        fun onClick()
    }

    override fun getItemCount(): Int {

        // One header plus a title cell and a text cell for each part, so 3 parts give 7 positions.
        return partCount * 2 + 1
    }

    // Top cell first, then each part as a title cell followed by a text cell
    override fun getItemViewType(position: Int): Int {

        return when {
            position == 0 -> 0
            position % 2 == 1 -> 1
            else -> 2
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Titles are read with the same part numbers as texts, so the highlights list needs at
        // least as many entries as the paragraph list, or binding a title throws
        // IndexOutOfBoundsException.
        partTitles = BlogArticleContent.getArticleHighlights(blogArticleType)
        partTexts = BlogArticleContent.getArticleParagraphs(blogArticleType)
        partCount = partTexts.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position == 0){

            val blogTopHolder: BlogTopHolder = holder as BlogTopHolder
            blogTopHolder.bind(context, blogArticleType)
            // The close listener is set again each time the header cell is bound.
            blogTopHolder.getCloseButton()?.setOnClickListener { clickListener.onClick() }

        } else if (position % 2 == 1) {

            val partTitleHolder: BlogPartTitleHolder = holder as BlogPartTitleHolder
            // Title cells sit at odd positions 2k+1, and integer division recovers the 1-based
            // part number: position 3 gives 3/2+1 = 2 and reads partTitles[1].
            val titleIndex = (position / 2) + 1
            val title = partTitles[titleIndex - 1]
            partTitleHolder.bind(titleIndex, title)

        } else {

            val partTextHolder: BlogPartTextHolder = holder as BlogPartTextHolder
            // Text cells sit at even positions 2k+2, so position 4 reads partTexts[4/2-1] =
            // partTexts[1], which is the text under the title at position 3.
            val partText = partTexts[(position / 2) - 1]
            partTextHolder.bind(partText)

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val holder: ViewHolder
        val inflater = LayoutInflater.from(parent.context)
        when(viewType) {
            0 -> {
                val cellView = inflater.inflate(R.layout.cell_blog_top, parent, false)
                holder = BlogTopHolder(cellView)
            }
            1 -> {
                val cellView = inflater.inflate(R.layout.cell_blog_part_title, parent, false)
                holder = BlogPartTitleHolder(cellView)
            }
            2 -> {
                val cellView = inflater.inflate(R.layout.cell_blog_part_text, parent, false)
                holder = BlogPartTextHolder(cellView)
            }

            else -> {
                // getItemViewType returns only 0 to 2, so any other value means that method and
                // this one no longer agree.
                throw IllegalStateException("Adapter view type is not correct")
            }
        }
        return holder
    }

    private class BlogTopHolder(v: View) : ViewHolder(v) {
        private val imageView: ImageView? = itemView.findViewById(R.id.ui_iv_blog)
        private val titleView: TextView? = itemView.findViewById(R.id.ui_tv_title_top)
        private val closeButton: Button? = itemView.findViewById(R.id.ui_bt_close_metho)

        fun bind(context: Context, blogArticleType: TravelCategory) {
            val imageRes = BlogArticleContent.getArticleImageRes(blogArticleType)
            val title = BlogArticleContent.getArticleTitle(blogArticleType)
            titleView?.text = title
            // RoundedCorners takes whole pixels, so the dimension is truncated by toInt.
            val radius = context.resources.getDimension(R.dimen.cornerRadiusImage)
            Glide.with(context)
                .load(imageRes)
                .transform(CenterCrop(), RoundedCorners(radius.toInt()))
                .into(imageView!!)
        }

        fun getCloseButton(): Button? {
            return closeButton
        }
    }

    private class BlogPartTitleHolder(v: View) : ViewHolder(v) {
        private val indexView: TextView? = itemView.findViewById(R.id.ui_part_index)
        private val titleView: TextView? = itemView.findViewById(R.id.ui_part_title)

        fun bind(index: Int, title: String) {
            indexView?.text = "$index."
            titleView?.text = title
        }
    }

    private class BlogPartTextHolder(v: View) : ViewHolder(v) {
        private val textView: TextView? = itemView.findViewById(R.id.ui_part_text)

        fun bind(partText: String) {
            textView?.text = partText
        }
    }

    fun setClickListener(clickListener: BlogClickListener) {
        this.clickListener = clickListener
    }

    companion object

}
