/*
 * Shows one tutorial page with a title, a subtitle and an image chosen by page position.
 * newInstance stores the three values in the arguments Bundle, onCreate copies them into fields,
 * and onViewCreated writes them into the inflated layout. Because arguments survive fragment
 * recreation, a restored page shows the same content.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.billing.ViewIds
import com.jalranix.app_fr.R

class TutorialPageFragment : Fragment() {

    private var title: String? = null
    private var subtitle: String? = null
    /**
     * Stays null when no arguments were set, and the image choice below then falls to its default.
     */
    private var position: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            title = it.getString(ARG_TITLE)
            subtitle = it.getString(ARG_SUBTITLE)
            // getInt returns 0 for a missing key, which also selects the default image.
            position = it.getInt(ARG_POSITION)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Position 1 shows the plane and 2 the heart; 0, null or any other value shows the dancing
        // man.
        when (position) {
            2 -> requireView().findViewById<ImageView>(ViewIds.tutorialImage).setImageResource(R.drawable.heart_white)
            1 -> requireView().findViewById<ImageView>(ViewIds.tutorialImage).setImageResource(R.drawable.plane_white_big)
            else -> requireView().findViewById<ImageView>(ViewIds.tutorialImage).setImageResource(R.drawable.man_dancing_white)
        }
        // A null title or subtitle leaves the TextView empty.
        requireView().findViewById<TextView>(ViewIds.tutorialTitle).text = title
        requireView().findViewById<TextView>(ViewIds.tutorialSubtitle).text = subtitle
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tutorial_page, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_SUBTITLE = "subtitle"
        private const val ARG_POSITION = "position"

        /**
         * Creating pages here rather than through the constructor puts the values in arguments, so
         * they survive recreation.
         */
        fun newInstance(position: Int, title: String, subtitle: String): TutorialPageFragment {
            val fragment = TutorialPageFragment()
            val args = Bundle()
            args.putInt(ARG_POSITION, position)
            args.putString(ARG_TITLE, title)
            args.putString(ARG_SUBTITLE, subtitle)
            fragment.arguments = args
            return fragment
        }
    }
}
