/*
 * Shows a newly earned badge: it reads the badge index from the arguments, then fills the image,
 * title, name and distance texts from BadgeRepository, LanguageHelper and string resources. The
 * continue button blinks its icon and label and calls the host's
 * EndBadgeListener.onContinue(true). The host activity must implement the listener, because
 * onAttach throws otherwise.
 */
package app.lesson2

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.billing.ViewIds
import app.progress.BadgeRepository
import app.progress.LanguageHelper
import com.jalranix.app_fr.R
import java.util.Locale

// EndBadgeFragment - end badge screen

class EndBadgeFragment: Fragment() {

    // params
    private var newBadgeIndex: Int = 1

    // Interface
    interface EndBadgeListener {
        /**
         * This fragment always passes true.
         */
        fun onContinue(overlay: Boolean)
    }


    // == LIFECYCLE ==

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is EndBadgeListener) {
            listener = context
        } else {
            // Failing at attach surfaces a wrong host at once, not at the first click.
            throw RuntimeException("$context must implement Listener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // arguments
        val args = arguments;
        if (args != null) {
            // getInt returns 0 for a missing key, so the default of 1 applies only when there are
            // no arguments at all.
            newBadgeIndex = args.getInt("newBadgeIndex")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_end_badge, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // go on
        setupContinueButton()


        // == EXTRA DATA ==
        val newBadge = BadgeRepository(activity!!).getBadge(newBadgeIndex)

        // When no image resource is found, the image view keeps its layout default.
        val badgeId = LanguageHelper.getBadgeId(activity!!, newBadgeIndex)

        if (badgeId != null) {
            // - badge image -
            requireView().findViewById<ImageView>(ViewIds.badgeImage).setImageResource(badgeId)
        }

        // - title -
        var text = getString(R.string.learn_badge_new_part_1).uppercase(Locale.getDefault())
        requireView().findViewById<TextView>(ViewIds.badgeTitleText).text = text

        // - name -
        text = newBadge.badgeLabel.uppercase(Locale.getDefault())
        requireView().findViewById<TextView>(ViewIds.badgeNameText).text = text

        // - kms -
        text = String.format(getString(R.string.learn_badge_new_part_2), newBadge.kms)
        requireView().findViewById<TextView>(ViewIds.badgeKmsText).text = text
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so that the click handler's safe call cannot reach a detached host.
        listener = null
    }

    // callback interfaces
    private var listener: EndBadgeListener? = null



    // == CONTROLS ==

    private fun setupContinueButton() {
        requireView().findViewById<Button>(ViewIds.continueButton).setOnClickListener { v ->

            // animation
            val blinkAnimation = AnimationUtils.loadAnimation(activity, R.anim.blink)
            // One animation instance drives both the icon and the label, so they blink together.
            requireView().findViewById<ImageView>(ViewIds.continueIcon).startAnimation(blinkAnimation)
            requireView().findViewById<TextView>(ViewIds.continueLabel).startAnimation(blinkAnimation)

            // call the listener
            listener?.onContinue(true);
        }
    }






    companion object EndBadgeFactory {

        /**
         * The key must match the one read in onCreate.
         */
        fun newInstance(newBadgeIndex: Int): EndBadgeFragment {

            val fragment = EndBadgeFragment()

            val args = Bundle()
            args.putInt("newBadgeIndex", newBadgeIndex)
            fragment.setArguments(args)

            return fragment
        }
    }
}
