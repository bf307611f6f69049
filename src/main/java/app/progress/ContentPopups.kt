/*
 * Shows three content overlays inside a container view supplied by the caller. Each show method
 * inflates its layout against popupContainer without attaching it, fills the texts and images, and
 * wires click handlers. It then adds the view, makes the container visible and fades it in. These
 * methods do not clear the container first, so showing two in a row stacks both views. Every close
 * path calls hidePopup, which removes all of the container's children at once. The
 * loop-description popup's Next button hands off to ActivityNavigator, which finishes the
 * activity.
 */
package app.progress

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.ArticleDetailAdapter
import app.billing.ViewIds
import app.model.City
import app.model.Lesson
import com.bumptech.glide.Glide
import com.jalranix.app_fr.R
import java.util.Locale

/**
 * Handles content-related popups:
 *   - article popup
 *   - "locked" popup
 *   - loop-description popup
 */
internal class ContentPopups(
    private val activity: Activity,
    private val popupContainer: ViewGroup
) {
    /**
     * Loaded once in init and reused by every click handler in this class that blinks a view.
     */
    private val blinkAnimation: Animation

    init {
        blinkAnimation = AnimationUtils.loadAnimation(activity, R.anim.blink)
    }

    // ==================== Article Popup ====================

    fun showArticlePopup(city: City?, lesson: Lesson?) {
        // Passing the container with attachToRoot false applies its layout params. The view is
        // then added explicitly further down, once its content is set.
        val popView = activity.layoutInflater.inflate(R.layout.popup_article, popupContainer, false)
        // City and lesson are passed through as given, including null. The adapter's click
        // callback is the only close path wired here, since this popup has no background or button
        // handler of its own.
        val adapter = ArticleDetailAdapter(activity, city, lesson)
        adapter.setClickListener(object : ArticleDetailAdapter.ClickListener {
            override fun onClick() {
                hidePopup()
            }
        })
        (popView.findViewById<View?>(ViewIds.articleRecyclerView) as RecyclerView).setLayoutManager(LinearLayoutManager(activity))
        (popView.findViewById<View?>(ViewIds.articleRecyclerView) as RecyclerView).setAdapter(adapter)
        // The view is added after the recycler is configured, so it first appears with its layout
        // manager and adapter already in place.
        popupContainer.addView(popView)
        popupContainer.setVisibility(View.VISIBLE)
        val animOverlay = AnimationUtils.loadAnimation(activity, R.anim.fade_in_learning)
        popupContainer.startAnimation(animOverlay)
    }

    // ==================== Locked Item Popup ====================

    /**
     * Shows a popup telling that an item is locked.
     *
     * @param lockItem item type: "unit", "bonus_unit", or "article"
     */
    fun showLockedPopup(lockItem: String) {
        val popView = activity.layoutInflater.inflate(R.layout.popup_item_locked, popupContainer, false)
        // A lockItem other than "unit", "bonus_unit" or "article" leaves the three texts as the
        // layout defines them. The button and background handlers below are still wired.
        when (lockItem) {
            "unit" -> {
                (popView.findViewById<View?>(ViewIds.lockedTitle) as TextView).setText(activity.getString(R.string.pop_unit_locked_title))
                (popView.findViewById<View?>(ViewIds.lockedTextPart1) as TextView).setText(activity.getString(R.string.pop_unit_locked_text_part1))
                (popView.findViewById<View?>(ViewIds.lockedTextPart2) as TextView).setText(activity.getString(R.string.pop_unit_locked_text_part2))
            }

            "bonus_unit" -> {
                (popView.findViewById<View?>(ViewIds.lockedTitle) as TextView).setText(activity.getString(R.string.pop_bonus_locked_title))
                (popView.findViewById<View?>(ViewIds.lockedTextPart1) as TextView).setText(activity.getString(R.string.pop_bonus_locked_text_part1))
                (popView.findViewById<View?>(ViewIds.lockedTextPart2) as TextView).setText(activity.getString(R.string.pop_bonus_locked_text_part2))
            }

            "article" -> {
                (popView.findViewById<View?>(ViewIds.lockedTitle) as TextView).setText(activity.getString(R.string.pop_article_locked_title))
                (popView.findViewById<View?>(ViewIds.lockedTextPart1) as TextView).setText(activity.getString(R.string.pop_article_locked_text_part1))
                (popView.findViewById<View?>(ViewIds.lockedTextPart2) as TextView).setText(activity.getString(R.string.pop_article_locked_text_part2))
            }
        }
        (popView.findViewById<View?>(ViewIds.gotItButton) as Button).setText(
            activity.getString(R.string.word_got_it).uppercase(Locale.getDefault())
        )
        (popView.findViewById<View?>(ViewIds.gotItButton) as Button).setOnClickListener(View.OnClickListener { v ->
            v.startAnimation(blinkAnimation)
            hidePopup()
        })
        (popView.findViewById<View?>(ViewIds.lockedBackground) as FrameLayout).setOnClickListener(View.OnClickListener { hidePopup() })
        // The popup can be closed with the button or by tapping the background frame; both go
        // through hidePopup.
        popupContainer.addView(popView)
        popupContainer.setVisibility(View.VISIBLE)
        val animOverlay = AnimationUtils.loadAnimation(activity, R.anim.fade_in_learning)
        popupContainer.startAnimation(animOverlay)
    }

    // ==================== Loop Description Popup ====================

    /**
     * Shows the loop description popup before navigating to the audio-loop flow.
     */
    fun showLoopDescriptionPopup(recapPosition: String, levelIndex: Int) {
        // Builds a description overlay whose Next button leaves the current screen for the audio
        // loop. The level arguments are only used at that point.
        val popView = activity.layoutInflater
            .inflate(R.layout.popup_loop_description, popupContainer, false)
        (popView.findViewById<View?>(ViewIds.loopDescPart1) as TextView).setText(activity.getString(R.string.loop_desc_p1))
        (popView.findViewById<View?>(ViewIds.loopDescPart2) as TextView).setText(
            String.format(activity.getString(R.string.loop_desc_p2), 3)
        )
        // Glide.with(activity) ties the image request to this activity's lifecycle. dontAnimate
        // shows the drawable without a crossfade.
        Glide.with(activity).load(R.drawable.bag).dontAnimate().into(popView.findViewById<View?>(ViewIds.loopImage) as ImageView)
        (popView.findViewById<View?>(ViewIds.loopCloseButton) as Button).setOnClickListener(View.OnClickListener {
            // The close button blinks the separate close icon view rather than itself.
            val xMark = popView.findViewById<View?>(ViewIds.loopCloseIcon) as ImageView
            xMark.startAnimation(blinkAnimation)
            hidePopup()
        })
        (popView.findViewById<View?>(ViewIds.loopNextButton) as Button).setOnClickListener(View.OnClickListener {
            val nextBtn = popView.findViewById<View?>(ViewIds.loopNextButton) as Button
            nextBtn.startAnimation(blinkAnimation)
            // The popup is not hidden first: openAudioLoop starts the new screen and finishes this
            // activity, and the overlay goes away with it.
            ActivityNavigator(activity).openAudioLoop(recapPosition, levelIndex)
        })
        popupContainer.addView(popView)
        popupContainer.setVisibility(View.VISIBLE)
        val animOverlay = AnimationUtils.loadAnimation(activity, R.anim.fade_in_learning)
        popupContainer.startAnimation(animOverlay)
    }

    // ==================== Internal ====================

    private fun hidePopup() {
        // removeAllViews clears every child, so any other popup stacked in the same container
        // closes too.
        popupContainer.removeAllViews()
        // GONE takes the container out of layout, so it stops covering the screen and no longer
        // receives touches.
        popupContainer.setVisibility(View.GONE)
    }
}
