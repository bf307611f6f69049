/*
 * Builds a fixed seven-row premium screen made of a title, offer details, plans, a title,
 * comments, a title and payment-method details. getItemViewType maps each position to a type code,
 * onCreateViewHolder inflates one layout for each code, and onBindViewHolder casts each holder to
 * the class expected at that position. The three title rows share one type, so RecyclerView can
 * reuse title cells among them.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.jalranix.app_fr.R

class PremiumAdapter(private val context: Context) : RecyclerView.Adapter<ViewHolder>() {

    /**
     * The codes need only be distinct from one another for the dispatch in onCreateViewHolder.
     */
    private var titleType = 0
    private val offerType = 1
    private val plansType = 10
    private val commentsType = 11
    private val methodType = 12

    override fun getItemViewType(position: Int): Int {
        // Positions past 6 do not occur while getItemCount returns 7, and they would fall back to
        // a title row.
        return when (position) {
            0 -> titleType
            1 -> offerType
            2 -> plansType
            3 -> titleType
            4 -> commentsType
            5 -> titleType
            6 -> methodType
            else -> titleType
        }
    }

    override fun getItemCount(): Int {
        // Must match the positions handled in getItemViewType and onBindViewHolder.
        return 7
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Each cast must match the holder that onCreateViewHolder built for that position's type,
        // or it throws ClassCastException, so reordering getItemViewType means reordering these
        // branches too.
        when(position) {
            0 ->{
                with(holder as PremiumTitleHolder) {

                }
            }
            1 ->{
                with(holder as PremiumOfferHolder) {

                }
            }

            2 ->{
                with(holder as PremiumPlansHolder) {

                }
            }

            3 ->{
                with(holder as PremiumTitleHolder) {

                }
            }

            4 ->{
                with(holder as PremiumCommentsHolder) {

                }
            }
            5 ->{
                with(holder as PremiumTitleHolder) {

                }
            }
            6 ->{
                with(holder as PremiumMethodHolder) {

                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val inflater = LayoutInflater.from(parent.context)
        val holder: ViewHolder

        if (viewType == titleType) {
            val cellView = inflater.inflate(R.layout.cell_premium_title, parent, false)
            holder = PremiumTitleHolder(cellView)
        } else if (viewType == offerType) {
            val cellView = inflater.inflate(R.layout.cell_premium_offer_details, parent, false)
            holder = PremiumOfferHolder(cellView)
        } else if (viewType == plansType) {
            val cellView = inflater.inflate(R.layout.cell_premium_plans, parent, false)
            holder = PremiumPlansHolder(cellView)
        } else if (viewType == commentsType) {
            val cellView = inflater.inflate(R.layout.cell_premium_comments, parent, false)
            holder = PremiumCommentsHolder(cellView)
        } else if (viewType == methodType) {
            val cellView = inflater.inflate(R.layout.cell_premium_method_details, parent, false)
            holder = PremiumMethodHolder(cellView)
        } else {
            // An unrecognized type falls back to the title layout.
            val cellView = inflater.inflate(R.layout.cell_premium_title, parent, false)
            holder = PremiumTitleHolder(cellView)
        }
        return holder
    }

    /**
     * The holders keep no view references, so each row shows its layout exactly as inflated.
     */
    class PremiumTitleHolder(v: View) : ViewHolder(v)

    class PremiumOfferHolder(v: View) : ViewHolder(v)

    class PremiumPlansHolder(v: View) : ViewHolder(v)

    class PremiumCommentsHolder(v: View) : ViewHolder(v)

    class PremiumMethodHolder(v: View) : ViewHolder(v)
}
