/*
 * Builds a fixed list of maxLevel + 2 rows: a travel header at position 0, a referral header at
 * position 1, then one affiliate row per level. The referral header shows the user's code and
 * referral count. It forwards its two button taps to whichever AddFriendListener and
 * ShareCodeListener the host registered; taps before registration only play the blink animation.
 * Affiliate rows turn their position into an affiliate count of position - 1, which runs from 1 to
 * maxLevel.
 */
package app.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.Language
import app.model.UserAccount
import app.progress.LanguageHelper
import com.bumptech.glide.Glide
import com.jalranix.app_fr.R
import java.util.Locale
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

/**
 * userCode is shown on the share button, currentUser supplies the referral count, and
 * languageSystem.sourceLanguage selects the reward labels.
 */
class ReferenceLevelsAdapter(private val context: Context, private var languageSystem: Language, private var userCode: String, private var currentUser: UserAccount) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    private val travelType : Int = 0
    private val referralHeaderType : Int = 1
    private val affiliateType: Int = 2
    /**
     * This is the highest affiliate level listed. getItemCount adds the two header rows, so 15
     * gives 17 rows, and the last row, at position 16, shows 15 affiliates.
     */
    private val maxLevel: Int = 15

    //---------------------------------------------------------------------------------------------
    // Listener vers l'hôte de l'adaptateur (ex activité)
    //---------------------------------------------------------------------------------------------

    interface AddFriendListener
    {
        fun onAddFriendClicked()
    }

    /**
     * This stays null until setAddFriendListener is called. The click handler uses a safe call, so
     * with no listener a tap only plays the animation.
     */
    private var addFriendListener: AddFriendListener? = null

    fun setAddFriendListener(listener : AddFriendListener)
    {
        addFriendListener = listener
    }

    interface ShareCodeListener
    {
        fun onShareCodeClicked()
    }

    private var shareCodeListener: ShareCodeListener? = null

    fun setShareCodeListener(listener : ShareCodeListener)
    {
        shareCodeListener = listener
    }

    //---------------------------------------------------------------------------------------------

    fun setCurrentUser(user : UserAccount)
    {
        // Only the stored account changes; the referral row shows the new count the next time it
        // is bound.
        currentUser = user
    }

    //---------------------------------------------------------------------------------------------

    override fun getItemCount(): Int
    {
        return maxLevel + 2
    }

    override fun getItemViewType(position: Int): Int
    {
        // The view type depends only on position, so each of the two header types is used by
        // exactly one row.
        return when (position)
        {
            0 -> travelType
            1 -> referralHeaderType
            else -> affiliateType
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position : Int)
    {
        when(position)
        {
            0 -> // holder de l'entête de cartographie
            {
                val travelViewHolder = holder as TravelLevelViewHolder
                travelViewHolder.bindTravel(context)
            }
            1 -> // holder de l'entête de parrainage
            {
                val referralViewHolder = holder as ReferralViewHolder
                referralViewHolder.bindReferral(userCode, currentUser.referralCount, languageSystem.sourceLanguage)
                // The handlers are reassigned on every bind and replace the ones from the holder's
                // previous bind, so each tap triggers one callback.
                referralViewHolder.addFriendButton?.setOnClickListener {
                    view ->
                    view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.blink))
                    addFriendListener?.onAddFriendClicked()
                }
                referralViewHolder.shareCodeButton?.setOnClickListener {
                    view ->
                    view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.blink))
                    shareCodeListener?.onShareCodeClicked()
                }
            }
            else -> // holder des niveaux d'affiliation
            {
                val affiliateViewHolder = holder as AffiliateViewHolder
                // position - 1 maps position 2 to 1 affiliate and position 16 to 15 affiliates.
                affiliateViewHolder.bindAffiliate(context, position - 1, languageSystem.sourceLanguage)
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        val inflater = LayoutInflater.from(parent.context)

        return if (viewType == travelType)
        {
            val travelLevelView = inflater.inflate(R.layout.cell_level_travel, parent, false)
            TravelLevelViewHolder(travelLevelView)
        }
        else if(viewType == referralHeaderType)
        {
            val referralTopLevelView = inflater.inflate(R.layout.cell_ref_levels_top, parent, false)
            ReferralViewHolder(referralTopLevelView)
        }
        else
        {
            // Every type other than the two headers gets the affiliate layout, matching the else
            // branch of getItemViewType.
            val refLevelView = inflater.inflate(R.layout.cell_ref_level, parent, false)
            AffiliateViewHolder(refLevelView)
        }
    }

    @SuppressLint("InflateParams")
    class TravelLevelViewHolder(view : View) : RecyclerView.ViewHolder(view)
    {
        private val levelImage : ImageView? = view.findViewById(R.id.ui_level_travel_image)
        private var labelRow1 : TextView? = view.findViewById(R.id.ui_tv_label_row1)
        private var labelRow2 : TextView? = view.findViewById(R.id.ui_tv_label_row2)
        private val lockIcon : ImageView? = view.findViewById(R.id.ui_iv_lock)
        private var lockFilter: FrameLayout? = view.findViewById(R.id.ui_filter_lock)

        fun bindTravel(context: Context)
        {
            // The travel row is never locked, so the lock icon and its filter are always hidden
            // here.
            lockIcon?.visibility = View.GONE
            lockFilter?.visibility = View.GONE

            // These labels are fixed strings, upper-cased with the device locale rather than
            // loaded from resources.
            labelRow1?.text = "Parrainage".toUpperCase(Locale.getDefault())
            labelRow2?.text = "Liste de cadeaux".toUpperCase(Locale.getDefault())

            val levelCode = "certif_skill_2"
            // When findDrawableId returns null, the image load is skipped and the ImageView keeps
            // its previous content.
            val resourceId = LanguageHelper.findDrawableId(context, levelCode)
            if(resourceId != null)
            {
                // The dimension is truncated to whole pixels for RoundedCorners. The corners are
                // rounded after CenterCrop, so they are cut on the cropped image. levelImage is
                // unwrapped with !!, so the layout must contain ui_level_travel_image.
                val radius = context.resources.getDimension(R.dimen.cornerRadiusImage).toInt()
                Glide.with(context).load(resourceId).transform(CenterCrop(), RoundedCorners(radius)).into(levelImage!!)
            }
        }
    }

    @SuppressLint("InflateParams")
    class ReferralViewHolder(view : View) : RecyclerView.ViewHolder(view)
    {
        val addFriendButton : Button? = view.findViewById(R.id.ui_bt_add_friend)
        val shareCodeButton : Button? = view.findViewById(R.id.ui_bt_share_code)
        private var referralsCount : TextView? = view.findViewById(R.id.ui_tv_referrals_nb)
        private var nextGiftText : TextView? = view.findViewById(R.id.ui_tv_next_referral_gift)

        fun bindReferral(userCode : String, referrals : Int, sourceLang : String)
        {
            addFriendButton?.text = "Parrainer un ami".toUpperCase(Locale.getDefault())
            // The code is inserted before upper-casing, so it is shown upper-cased too.
            shareCodeButton?.text = "Ton code : $userCode".toUpperCase(Locale.getDefault())

            referralsCount?.text = referrals.toString()

            // The label shown is for the next referral, one above the current count: with 3
            // referrals it looks up the reward for 4.
            val nextReferralGift = LanguageHelper.getCertificateReward(referrals + 1, sourceLang)
            nextGiftText?.text = nextReferralGift.label

        }
    }

    @SuppressLint("InflateParams")
    class AffiliateViewHolder(view : View) : RecyclerView.ViewHolder(view)
    {
        private val badgeImage : ImageView? = view.findViewById(R.id.ui_iv_badge)
        private var affiliatesCount : TextView? = view.findViewById(R.id.ui_tv_affiliates_nb)
        private var affiliateGift : TextView? = view.findViewById(R.id.ui_tv_affiliate_gift)
        private var affiliatesLabel : TextView? = view.findViewById(R.id.ui_tv_affiliates_label)

        fun bindAffiliate(context: Context, affiliates : Int, sourceLang : String)
        {
            // The badge is chosen by affiliate count. badgeImage is unwrapped with !!, so the
            // layout must contain ui_iv_badge.
            val badgeId = LanguageHelper.getBadgeId(context, affiliates)
            Glide.with(context).load(badgeId).into(badgeImage!!)

            affiliatesCount?.text = affiliates.toString()

            // This is the same lookup as the referral header, keyed on this row's count. The row
            // for 4 affiliates therefore shows the same label as the next-gift text seen with 3
            // referrals.
            val giftCount = LanguageHelper.getCertificateReward(affiliates, sourceLang)
            affiliateGift?.text = giftCount.label
        }
    }
}
