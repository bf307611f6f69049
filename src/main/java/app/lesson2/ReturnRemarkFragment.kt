/*
 * Shows an interlude screen between lesson parts, with its title, subtitle and two description
 * lines chosen by the partIndex argument. The continue button starts hidden and appears with an
 * animation 100 ms after the view is created. Tapping it tells the host what to do next:
 * onContinue2 for part 1, or onReturnResult(false) for any other part. The fragment then removes
 * itself. onAttach requires the host activity to implement ReturnListener.
 */
package app.lesson2

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.billing.ViewIds
import com.jalranix.app_fr.R

class ReturnRemarkFragment : Fragment() {

    /**
     * Loaded in onViewCreated before the delayed reveal is posted, so it is set by the time
     * revealContinueButton runs.
     */
    private lateinit var appearAnimation: Animation
    private var listener: ReturnListener? = null
    /**
     * Stays 0 when no arguments are given, which selects the else branch of every text choice.
     */
    private var partIndex: Int = 0

    override fun onDestroy() {
        super.onDestroy()
        listener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        appearAnimation = AnimationUtils.loadAnimation(activity, R.anim.appear_up)
        bindListeners()
        showPartTexts()
        showContinueButton()
    }

    /**
     * Every string is formatted with partIndex as text. For example, partIndex 2 picks the
     * learn_middle subtitle and descriptions, 1 picks the part-1 texts, and any other value picks
     * the loop_end texts.
     */
    private fun showPartTexts() {
        requireView().findViewById<TextView>(ViewIds.partTitleText).text = String.format(getString(R.string.certif_part_label), partIndex.toString())
        requireView().findViewById<TextView>(ViewIds.partSubtitleText).text = when (partIndex) {
            2 -> String.format(getString(R.string.learn_middle_subtitle), partIndex.toString())
            1 -> String.format(getString(R.string.word_translate), partIndex.toString())
            else -> String.format(getString(R.string.audio_unit_start_desc), partIndex.toString())
        }
        requireView().findViewById<TextView>(ViewIds.partDescription1Text).text = when (partIndex) {
            2 -> String.format(getString(R.string.learn_middle_desc1), partIndex.toString())
            1 -> String.format(getString(R.string.certif_part1_desc_p1), partIndex.toString())
            else -> String.format(getString(R.string.loop_end_p1), partIndex.toString())
        }
        requireView().findViewById<TextView>(ViewIds.partDescription2Text).text = when (partIndex) {
            2 -> String.format(getString(R.string.learn_middle_desc2), partIndex.toString())
            1 -> String.format(getString(R.string.certif_part1_desc_p2), partIndex.toString())
            else -> String.format(getString(R.string.loop_end_p2), partIndex.toString())
        }
    }

    private fun bindListeners() {
        requireView().findViewById<Button>(ViewIds.continueButton).setOnClickListener { view ->
            onContinueClick(view)
        }
    }

    /**
     * The host is notified before the removal is committed. commit() is asynchronous, so the
     * fragment is still attached while the listener runs.
     */
    private fun onContinueClick(view: View) {
        if (partIndex == 1) {
            listener?.onContinue2()
        } else {
            listener?.onReturnResult(false)
        }
        requireActivity().supportFragmentManager.beginTransaction().remove(this).commit()
    }

    private fun showContinueButton() {
        requireView().findViewById<Button>(ViewIds.continueButton).visibility = View.INVISIBLE
        // Handler() binds to the looper of the current thread, so the reveal runs on the UI thread
        // after at least 100 ms.
        Handler().postDelayed({ revealContinueButton() }, 100)
    }

    private fun revealContinueButton() {
        // view?. makes the reveal do nothing if the view was destroyed during the delay.
        view?.findViewById<Button>(ViewIds.continueButton)?.startAnimation(appearAnimation)
        view?.findViewById<Button>(ViewIds.continueButton)?.visibility = View.VISIBLE
    }

    /**
     * A host that does not implement ReturnListener fails at attach time with a RuntimeException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ReturnListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnReturnRemarkListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            partIndex = it.getInt(ARG_PART_INDEX)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_middle_3, container, false)
    }

    interface ReturnListener {
        fun onReturnResult(returnToPosition: Boolean)
        fun onContinue2()
    }

    companion object {
        private const val ARG_PART_INDEX = "partIndex"

        /**
         * partIndex is stored in the arguments Bundle and read back in onCreate.
         */
        fun newInstance(partIndex: Int): ReturnRemarkFragment {
            val fragment = ReturnRemarkFragment()
            val args = Bundle()
            args.putInt(ARG_PART_INDEX, partIndex)
            fragment.arguments = args
            return fragment
        }
    }
}
