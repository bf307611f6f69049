/*
 * Turns the current expression's remark, a string marked up with <p>, <ex> and <imp> sections,
 * into a stack of views inside remarkGlobalLayout, then hands hasError back to the host when the
 * user leaves. renderRemark walks the string from the front: for each leading tag it calls
 * extractSection to get the section text, then skipPast to drop that section. The two share
 * useResumePos and resumePos, so extractSection must run before each skipPast. A missing or
 * misplaced end tag is tolerated by cutting the section at the next section tag. The host activity
 * must implement OnReturnRemarkListener; it is told on the back button and when rendering fails.
 */
package app.lesson2

import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.model.Expression
import app.progress.LanguageHelper
import app.progress.getSettings
import com.jalranix.app_fr.R

class RemarkFragment : Fragment() {

    /**
     * Host activity set in onAttach and dropped in onDetach; calls go through ?. so nothing is
     * sent while detached.
     */
    private var listener: OnReturnRemarkListener? = null
    /**
     * Set only from the "isError" argument in onCreate and passed back unchanged to the listener.
     */
    private var hasError: Boolean = false
    /**
     * Read from the settings in onCreate, which runs before onViewCreated calls renderRemark.
     */
    private lateinit var expression: Expression

    // where to resume when the last section was not ended by its own end tag
    private var useResumePos: Boolean = false
    /**
     * Set only by extractSection and read by skipPast; an index into the same string both were
     * given.
     */
    private var resumePos: Int = 0

    /**
     * Implemented by the host activity; onAttach throws if it is missing.
     */
    interface OnReturnRemarkListener {
        fun onReturnRemark(hasError: Boolean)
    }

    /**
     * Runs inside the try in onViewCreated, so any exception here ends rendering and still reports
     * to the listener. An empty remark reports at once and adds no views.
     */
    private fun renderRemark() {
        if (expression.remark.length == 0) {
            listener?.onReturnRemark(hasError)
            return
        }
        // Newlines are dropped so tags and text form one line; the trims in extractSection and
        // skipPast handle the spaces around tags.
        var remark = expression.remark.replace("\n", "")

        // Each pass must begin with a known opening tag, since skipPast leaves the string empty or
        // starting at a '<'. Anything else, such as a stray closing tag, ends the loop and the
        // rest of the remark is not shown.
        while (remark.length > 0) {

            // start new cell and cell type
            if (remark.indexOf("<p>", 0) == 0) {
                val cell: View
                val text: String
                val strSpannable: SpannableString

                // Inflated with no parent, then added to the shared layout below.
                cell = layoutInflater.inflate(R.layout.cell_remark_paragraph, null)
                text = extractSection(remark, "<p>", "</p>")
                strSpannable = LanguageHelper.formatBoldText(text)
                cell.findViewById<TextView>(R.id.paragraphTextView)
                        .setText(strSpannable, TextView.BufferType.SPANNABLE)
                requireView().findViewById<LinearLayout>(R.id.remarkGlobalLayout).addView(cell)

                remark = skipPast(remark, "</p>")
                continue
            } else if (remark.indexOf("<ex>", 0) == 0) {
                var cell: TextView
                val grpCell: LinearLayout
                val example: String
                var examples: Array<String>
                var strSpannable: SpannableString

                // All example lines of one <ex> section share this vertical group and its single
                // background.
                grpCell = LinearLayout(activity)

                val mContext = activity!!

                grpCell.apply {
                    orientation = LinearLayout.VERTICAL
                    background = ContextCompat.getDrawable(mContext, R.drawable.bg_remark_examples)
                }

                example = extractSection(remark, "<ex>", "</ex>")
                val len = example.length
                var posBeg = 0
                // Splits the section on either </br> or <br/>, whichever comes first; both are
                // five characters, which is why posBeg jumps by 5. For "a<br/>b" (length 7):
                // posEnd 1 gives "a", posBeg becomes 6, no further break gives posEnd 7 and "b",
                // then posBeg 12 stops the loop.
                do {
                    var posEnd = example.indexOf("</br>", posBeg + 1)
                    val altEnd = example.indexOf("<br/>", posBeg + 1)
                    if (posEnd == -1 || (altEnd != -1 && altEnd < posEnd)) posEnd = altEnd
                    if (posEnd == -1) posEnd = len

                    examples = arrayOf(
                            example.substring(posBeg, posEnd)
                    )

                    strSpannable = LanguageHelper.formatBoldText(examples[0])

                    cell = layoutInflater.inflate(R.layout.cell_remark_example, null) as TextView
                    cell.setText(strSpannable, TextView.BufferType.SPANNABLE)

                    grpCell.addView(cell)

                    posBeg = posEnd + 5
                } while (posBeg < len)
                requireView().findViewById<LinearLayout>(R.id.remarkGlobalLayout).addView(grpCell)

                remark = skipPast(remark, "</ex>")
                continue
            } else if (remark.indexOf("<imp>", 0) == 0) {
                val cell: View
                val text: String
                val strSpannable: SpannableString

                cell = layoutInflater.inflate(R.layout.cell_remark_important, null)
                text = extractSection(remark, "<imp>", "</imp>")
                strSpannable = LanguageHelper.formatBoldText(text)
                cell.findViewById<TextView>(R.id.importantTextView)
                        .setText(strSpannable, TextView.BufferType.SPANNABLE)
                requireView().findViewById<LinearLayout>(R.id.remarkGlobalLayout).addView(cell)

                remark = skipPast(remark, "</imp>")
                continue
            } else {
                break
            }
        }
    }

    /**
     * Returns the trimmed text after the first iFrom, ending at the first iTo unless another
     * section tag starts earlier, and records in useResumePos and resumePos where the caller must
     * continue when the cut was not at iTo. For "<p>a<imp>b</imp></p>", the <imp> at 4 comes
     * before </p> at 16, so the text is "a" and resumePos is 4.
     */
    private fun extractSection(iString: String, iFrom: String, iTo: String): String {
        var startAt: Int
        var endAt: Int
        var startPos: Int
        var nextPos: Int
        var outString: String

        startAt = iFrom.length + iString.indexOf(iFrom, 0)
        endAt = iString.indexOf(iTo, 0)

        // positions of the two other section tags, if any
        when (iFrom) {
            "<p>" -> {
                startPos = iString.indexOf("<imp>", 0)
                nextPos = iString.indexOf("<ex>", 0)
            }
            "<imp>" -> {
                startPos = iString.indexOf("<ex>", 0)
                nextPos = iString.indexOf("<p>", 0)
            }
            "<ex>" -> {
                startPos = iString.indexOf("<imp>", 0)
                nextPos = iString.indexOf("<p>", 0)
            }
            else -> {
                startPos = -1
                nextPos = -1
            }
        }
        // Cleared on every call so a resume position from an earlier section never carries into
        // the next skipPast.
        useResumePos = false
        if (endAt == -1) {
            // no end, so take either the nearest next tag or the end of remark
            if (startPos == -1 && nextPos == -1) {
                endAt = iString.length
            } else if (startPos != -1 && nextPos != -1) {
                endAt = if (startPos >= nextPos) nextPos else startPos
            } else if (startPos == -1) {
                endAt = nextPos
            } else {
                endAt = startPos
            }
            useResumePos = true
            resumePos = endAt
        } else if (startPos != -1 && nextPos != -1) {
            // have "end", so find the lowest between end and both next tags
            if (startPos < endAt) {
                endAt = if (nextPos < startPos) nextPos else startPos
                useResumePos = true
                resumePos = endAt
            } else if (nextPos < endAt) {
                useResumePos = true
                resumePos = nextPos
                endAt = nextPos
            }
        } else if (startPos != -1) {
            if (startPos < endAt) {
                useResumePos = true
                resumePos = startPos
                endAt = startPos
            }
        } else if (nextPos != -1 && nextPos < endAt) {
            useResumePos = true
            resumePos = nextPos
            endAt = nextPos
        }

        // startAt assumes iFrom is present; renderRemark only calls this when the string starts
        // with iFrom.
        outString = iString.substring(startAt, endAt)
        outString = outString.trim()
        return outString
    }

    /**
     * Drops the section just extracted: continues after the first iPast, or at resumePos when
     * extractSection cut the section short. A missing iPast always comes with useResumePos set,
     * because the no-end branch of extractSection sets it, so the -1 from indexOf is overridden.
     */
    private fun skipPast(iString: String, iPast: String): String {
        var startAt: Int
        var output: String

        startAt = iPast.length + iString.indexOf(iPast, 0)
        if (useResumePos) startAt = resumePos

        // Resuming at the very end of the string yields an empty result, which ends the loop in
        // renderRemark.
        output = if (startAt < iString.length) {
            try {
                iString.substring(startAt).trim()
            } catch (e: Exception) {
                ""
            }
        } else {
            ""
        }

        // Text before the next '<' is discarded and text with no '<' at all is dropped, so the
        // result is empty or starts with a tag; "<p>a</p> x <ex>y" skipped past "</p>" gives "x
        // <ex>y" and then "<ex>y".
        if (output.length > 0) {
            if (output.indexOf("<", 0) == -1) {
                output = ""
            } else if (output.indexOf("<", 0) != 0) {
                output = output.substring(output.indexOf("<", 0)).trim()
            }
        }

        return output
    }

    private fun setupReturnButton() {
        requireView().findViewById<Button>(R.id.back).setOnClickListener { view->
            onReturnClicked( view)
        }
    }

    /**
     * Notifies the host before removing itself in a new transaction, so the listener runs while
     * this fragment is still attached.
     */
    private fun onReturnClicked( v: View) {

        // play button animation

        val anim = AnimationUtils.loadAnimation(activity, R.anim.blink)
        requireView().findViewById<Button>(R.id.back).startAnimation(anim)

        // return

        listener?.onReturnRemark(hasError)

        var fm = activity!!.supportFragmentManager
        val ft = fm.beginTransaction()
        ft.remove(this).commit()

    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Set up the UI and initialize the informations.
     */

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The back button is wired before rendering, so it still works if renderRemark throws part
        // way and leaves some sections unshown.
        super.onViewCreated(view, savedInstanceState)

        // return button
        setupReturnButton()

        // render remark
        try {
            this.renderRemark()
        } catch (e: Exception) {
            // if error -> return
            listener?.onReturnRemark(hasError)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a host without the listener fails at once rather than when the user leaves.
        if (context is OnReturnRemarkListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnReturnRemarkListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The key must match the one written by newInstance.
            hasError = it.getBoolean("isError")
        }
        expression = activity!!.getSettings().currentExpression()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_remark, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object RemarkFragmentCompanion {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         */

        fun newInstance(isError : Boolean) = RemarkFragment().apply {
            // Stored as an argument so it is kept with the fragment and read again in onCreate.
            arguments = Bundle().apply {
                putBoolean("isError", isError)
            }
        }
    }
}
