/*
 * Builds a three-row premium screen with a title row, an offer-details row and a plans row holding
 * three subscription boxes. Only the plans row is bound with data, taken from the ProductPrice
 * list the adapter holds. setPricingData replaces that list and asks RecyclerView to rebind every
 * row. Each box has its own click handler that reports a fixed subscription id to the
 * PlanClickListener and then blinks the tapped box.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.model.ProductPrice
import com.jalranix.app_fr.R

class PricingAdapter(private val context: Context, private var pricingData: ArrayList<ProductPrice>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View-type ids shared by getItemViewType and onCreateViewHolder; titleType is also the
     * fallback for values no branch matches.
     */
    private var titleType = 0
    private val offerDetailsType = 1
    private val plansType = 2

    interface PlanClickListener { fun onPlanSelected(planInAppId: String) }
    private var planClickListener: PlanClickListener? = null
    fun setClickListener(clickListener: PlanClickListener) { this.planClickListener = clickListener }
    /**
     * notifyDataSetChanged rebinds all rows, so the plans row shows the new prices; the list is
     * kept as given.
     */
    fun setPricingData(newPricingData: ArrayList<ProductPrice>) { this.pricingData = newPricingData; notifyDataSetChanged() }

    /**
     * The title and details rows show only their layouts and hold no views.
     */
    class PremiumTitleHolder(root: View): RecyclerView.ViewHolder(root) {}

    class OfferDetailsHolder(root: View): RecyclerView.ViewHolder(root) {}

    /**
     * Box numbers do not follow plan length: item1 is the yearly plan, item2 the three-month plan
     * and item3 the six-month plan. The boxes are public so the adapter can attach click handlers.
     */
    class PlansHolder(root: View): RecyclerView.ViewHolder(root) {

        private val item1TotalPrice: TextView? = root.findViewById(R.id.ui_item1_total_price)
        private val item2TotalPrice: TextView? = root.findViewById(R.id.ui_item2_total_price)
        private val item3TotalPrice: TextView? = root.findViewById(R.id.ui_item3_total_price)
        private val item1MonthlyPrice: TextView? = root.findViewById(R.id.ui_item1_monthly_price)
        private val item2MonthlyPrice: TextView? = root.findViewById(R.id.ui_item2_monthly_price)
        private val item3MonthlyPrice: TextView? = root.findViewById(R.id.ui_item3_monthly_price)
        private val saveLabel: TextView? = root.findViewById(R.id.ui_tv_save_label)

        val item1Box: ConstraintLayout? = root.findViewById(R.id.ui_item1_box)
        val item2Box: ConstraintLayout? = root.findViewById(R.id.ui_item2_box)
        val item3Box: ConstraintLayout? = root.findViewById(R.id.ui_item3_box)

        /**
         * Matches each entry to a box by subId and writes formattedPrice as the total and
         * getDisplayPrice() as the monthly figure. Entries with other ids are skipped, and a
         * repeated id lets the later entry overwrite the earlier one. A plan missing from the list
         * leaves its box with whatever text it already showed, which may come from an earlier
         * bind.
         */
        fun bind(context: Context, pricingData: ArrayList<ProductPrice>) {


            for(currentData in pricingData) {
                if(currentData.subId == "3months_sub_nov_2022") {
                    item2TotalPrice?.setText(currentData.formattedPrice)
                    item2MonthlyPrice?.setText(currentData.getDisplayPrice())
                } else if(currentData.subId == "6months_sub_nov_2022") {
                    item3TotalPrice?.setText(currentData.formattedPrice)
                    item3MonthlyPrice?.setText(currentData.getDisplayPrice())
                } else if(currentData.subId == "yearly_sub_nov_2022") {
                    item1TotalPrice?.setText(currentData.formattedPrice)
                    item1MonthlyPrice?.setText(currentData.getDisplayPrice())
                }
            }

            // Display save rate
            saveLabel?.setText(String.format(context.getString(R.string.premium_label_save), "50%"))
        }
    }

    /**
     * The callback fires before the blink, and with no listener set the tap only blinks. The id
     * sent must be the one PlansHolder.bind uses for the same box.
     */
    private fun onItem2Click(view: View) {
        planClickListener?.onPlanSelected("3months_sub_nov_2022")
        val animation: Animation = AnimationUtils.loadAnimation(context, R.anim.blink)
        view.startAnimation(animation)
    }

    private fun onItem3Click(view: View) {
        planClickListener?.onPlanSelected("6months_sub_nov_2022")
        val animation: Animation = AnimationUtils.loadAnimation(context, R.anim.blink)
        view.startAnimation(animation)
    }

    private fun onItem1Click(view: View) {
        planClickListener?.onPlanSelected("yearly_sub_nov_2022")
        val animation: Animation = AnimationUtils.loadAnimation(context, R.anim.blink)
        view.startAnimation(animation)
    }

    /**
     * Position 0 is the title, 1 the offer details and 2 the plans; onBindViewHolder casts by
     * these same positions.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> titleType
            1 -> offerDetailsType
            2 -> plansType
            else -> titleType
        }
    }
    override fun getItemCount(): Int {
        return 3
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == titleType) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_premium_title, parent, false)
            PremiumTitleHolder(view)
        } else if (viewType == offerDetailsType) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_premium_offer_details, parent, false)
            OfferDetailsHolder(view)
        } else if (viewType == plansType) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_premium_plans, parent, false)
            PlansHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_premium_title, parent, false)
            PremiumTitleHolder(view)
        }
    }

    /**
     * Rows 0 and 1 are only cast, which checks their holder type without binding anything. Row 2
     * fills in prices again and reattaches all three box listeners on each bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (position) {
            0 -> { val vh = holder as PremiumTitleHolder; }
            1 -> { val vh = holder as OfferDetailsHolder;  }
            2 -> { val vh = holder as PlansHolder
                vh.bind(context, pricingData)
                vh.item2Box?.setOnClickListener(this::onItem2Click)
                vh.item3Box?.setOnClickListener(this::onItem3Click)
                vh.item1Box?.setOnClickListener(this::onItem1Click)
            }
        }
    }
}
