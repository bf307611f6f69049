/*
 * Drives a two-row RecyclerView: row 0 is a travel level card with a fixed bonus label and a
 * rounded image, and row 1 holds sign-in and upload buttons with their success boxes.
 * getItemViewType maps each position to a view type, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder casts the holder back by position and fills it. Clicks on the step
 * row go to listeners the host sets, and the signedIn and uploaded flags decide which success
 * boxes show.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.progress.LanguageHelper
import com.bumptech.glide.Glide
import com.jalranix.app_fr.R
import java.util.Locale
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

class TravelAdapter(
    private val context: Context,
    private var signedIn: Boolean,
    private var uploaded: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var viewTypeLevel = 0
    private val viewTypeStep = 1

    private var signInClickListener: SignInClickListener? = null
    private var uploadClickListener: UploadClickListener? = null

    interface SignInClickListener {
        fun onSignInClick()
    }

    interface UploadClickListener {
        fun onUploadClick()
    }

    fun setSignInClickListener(listener: SignInClickListener) {
        this.signInClickListener = listener
    }

    fun setUploadClickListener(listener: UploadClickListener) {
        this.uploadClickListener = listener
    }

    /**
     * Only stores the flag; the new value takes effect the next time row 1 is bound.
     */
    fun setSignedIn(signedIn: Boolean) {
        this.signedIn = signedIn
    }

    /**
     * Position 0 yields viewTypeLevel (0); every other position yields viewTypeStep (1).
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0    -> viewTypeLevel
            1    -> viewTypeStep
            else -> viewTypeStep
        }
    }

    /**
     * The casts hold because getItemViewType created a LevelViewHolder for position 0 and a
     * StepViewHolder for the rest; any position above 1 binds nothing.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (position) {
            0 -> {
                val h = holder as LevelViewHolder
                h.bindLevel(context)
            }
            1 -> {
                val h = holder as StepViewHolder
                h.setSuccessVisibility(signedIn, uploaded)
                // Listeners are looked up at click time, so one set after binding is still used;
                // with none set, the click does nothing.
                h.getUploadButton()?.setOnClickListener {
                    uploadClickListener?.onUploadClick()
                }
                h.getSignInButton()?.setOnClickListener {
                    signInClickListener?.onSignInClick()
                }
            }
        }
    }

    /**
     * An unknown view type falls back to the step layout, so a holder is always returned.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            viewTypeLevel -> {
                val v = inflater.inflate(R.layout.cell_level_travel, parent, false)
                LevelViewHolder(v)
            }
            viewTypeStep -> {
                val v = inflater.inflate(R.layout.cell_travel_step, parent, false)
                StepViewHolder(v)
            }
            else -> {
                val v = inflater.inflate(R.layout.cell_travel_step, parent, false)
                StepViewHolder(v)
            }
        }
    }

    /**
     * With a fixed count of 2, only positions 0 and 1 are ever created or bound.
     */
    override fun getItemCount(): Int {
        return 2 // 0 = level ; 1 = step
    }

    /**
     * Views are looked up once per holder; each may be null if the layout lacks that id, hence the
     * safe calls.
     */
    class LevelViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        private var levelImage: ImageView? = null
        private var bonusTitle: TextView? = null
        private var bonusIndex: TextView? = null
        private var lockIcon: ImageView? = null
        private var lockFilter: FrameLayout? = null

        init {
            levelImage = v.findViewById(R.id.ui_level_travel_image)
            bonusTitle = v.findViewById(R.id.ui_tv_level_bonus_title)
            bonusIndex = v.findViewById(R.id.ui_tv_level_bonus_index)
            lockIcon   = v.findViewById(R.id.ui_iv_lock)
            lockFilter = v.findViewById(R.id.ui_filter_lock)
        }

        /**
         * Both lock overlays are hidden, so the level card always appears unlocked; labels are
         * uppercased with the device locale.
         */
        fun bindLevel(context: Context) {
            lockIcon?.visibility = View.GONE
            lockFilter?.visibility = View.GONE
            bonusTitle?.text = "Gagne trois jours".uppercase(Locale.getDefault())
            bonusIndex?.text = "en France".uppercase(Locale.getDefault())
            // The image is only loaded when the helper returns an id; otherwise levelImage keeps
            // what it showed before.
            val id = LanguageHelper.findDrawableId(context, "level_travel")
            if (id != null) {
                // getDimension returns pixels as a float, truncated for RoundedCorners, so 12.7
                // becomes 12.
                val radius = context.resources.getDimension(R.dimen.cornerRadiusImage)
                Glide.with(context).load(id)
                    .transform(CenterCrop(), RoundedCorners(radius.toInt()))
                    .into(levelImage!!)
            }
        }
    }

    class StepViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        private var signInButton: Button? = null
        private var uploadButton: Button? = null
        private var uploadSuccessBox: ConstraintLayout? = null
        private var signInSuccessBox: ConstraintLayout? = null

        init {
            signInButton       = v.findViewById(R.id.ui_bt_signin)
            uploadButton       = v.findViewById(R.id.ui_bt_upload)
            uploadSuccessBox   = v.findViewById(R.id.ui_upload_success_box)
            signInSuccessBox   = v.findViewById(R.id.ui_signin_success_box)
        }

        /**
         * Each flag drives its own box independently between VISIBLE and GONE, so all four
         * combinations can appear.
         */
        fun setSuccessVisibility(signedIn: Boolean, uploaded: Boolean) {
            if (signedIn) {
                signInSuccessBox?.visibility = View.VISIBLE
            } else {
                signInSuccessBox?.visibility = View.GONE
            }
            if (uploaded) {
                uploadSuccessBox?.visibility = View.VISIBLE
            } else {
                uploadSuccessBox?.visibility = View.GONE
            }
        }

        /**
         * Nullable getters let the adapter skip attaching a listener when the layout has no such
         * button.
         */
        fun getSignInButton(): Button? = signInButton
        fun getUploadButton(): Button? = uploadButton
    }
}
