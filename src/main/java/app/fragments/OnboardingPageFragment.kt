/*
 * Shows one onboarding page whose text and badge image are picked by a page number. newInstance
 * stores the number in the arguments bundle, onCreate reads it into position, and onViewCreated
 * chooses the strings and drawable for numbers 1 to 5. Any other number shows only the premium
 * title and keeps the layout's own image. That includes a missing key, which getInt reads as 0,
 * and a fragment without arguments, whose position stays null.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.jalranix.app_fr.R

class OnboardingPageFragment : Fragment() {
    private var position: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            position = it.getInt("position")
        }
    }

    companion object {
        /**
         * Passing the number through arguments, not a constructor parameter, lets it survive when
         * the system recreates the fragment with its no-argument constructor.
         */
        fun newInstance(position: Int): OnboardingPageFragment {
            val fragment = OnboardingPageFragment()
            val args = Bundle()
            args.putInt("position", position)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (position == 1) {
            requireView().findViewById<ImageView>(R.id.image_badge).setImageResource(R.drawable.badge_7)
            requireView().findViewById<TextView>(R.id.text_onboarding).text  = getString(R.string.premium_details_1)
        } else if (position == 2){
            requireView().findViewById<TextView>(R.id.text_onboarding).text = getString(R.string.premium_details_2)
            requireView().findViewById<ImageView>(R.id.image_badge).setImageResource(R.drawable.badge_6)
        } else if (position == 3){
            // Page 3 joins the ratings title and first subtitle part with a single space.
            requireView().findViewById<TextView>(R.id.text_onboarding).text = getString(R.string.premium_ratings_title) + " " + getString(R.string.premium_ratings_subtitle_p1)
            requireView().findViewById<ImageView>(R.id.image_badge).setImageResource(R.drawable.badge_4)
        } else if (position == 4){
            requireView().findViewById<TextView>(R.id.text_onboarding).text = getString(R.string.premium_title)
            requireView().findViewById<ImageView>(R.id.image_badge).setImageResource(R.drawable.badge_3)
        }
        else if (position == 5){
            requireView().findViewById<TextView>(R.id.text_onboarding).text = getString(R.string.premium_details_3)
            requireView().findViewById<ImageView>(R.id.image_badge).setImageResource(R.drawable.badge_5)
        }
        else {
            requireView().findViewById<TextView>(R.id.text_onboarding).text = getString(R.string.premium_title)
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_onboarding_page, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
