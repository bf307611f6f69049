/*
 * Turns a grammar note, passed as a string of lightweight markup, into stacked views under a
 * header that shows the title in upper case. renderContent looks at the start of the remaining
 * string and handles a leading <p>, <ex> or <imp> block: it inflates the matching cell, formats
 * the text with LanguageHelper.formatBoldText and appends the cell to the content layout.
 * extractTagContent records in foundNextTag and nextTagIndex where the next block starts, and
 * skipPastTag reads that state to drop the block. The two must therefore be called in that order
 * for the same block. Parsing stops at the first start that is not one of the three tags.
 */
package com.jalranix.app_fr.Activity

import android.content.Intent
import android.os.Bundle
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import base.BaseActivity
import com.bumptech.glide.Glide
import com.jalranix.app_fr.R
import app.progress.LanguageHelper
import app.progress.getSettings
import app.billing.ViewIds
import java.util.Locale

class Activity_Grammar_Detail : BaseActivity() {
    private var content = ""
    private var title = ""

    /**
     * Set by extractTagContent and read by the following skipPastTag. True means the block ended
     * at another opening tag or at the end of the string instead of at its own closing tag.
     */
    private var foundNextTag = false
    private var nextTagIndex = 0

    private fun setupHeader() {
        findViewById<Button>(ViewIds.buttonBack).setOnClickListener{
            val animation = AnimationUtils.loadAnimation(this, R.anim.blink)
            findViewById<ImageButton>(ViewIds.imageButtonBack).startAnimation(animation)
            onBackPressed()
        }
        Glide.with(applicationContext)
            .load(R.drawable.bag)
            .centerCrop()
            .dontAnimate()
            .into(findViewById<ImageView>(ViewIds.imageHeader))
        findViewById<TextView>(ViewIds.textTitle).text = title.uppercase(Locale.getDefault())
    }

    private fun redirectToSplash() {
        val intent = Intent(this, SplashActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun renderContent() {
        // Newlines are removed first, so only </br> or <br/> inside an example block break lines.
        var str = content.replace("\n", "")
        while (str.length > 0) {
            // Each branch needs its tag at index 0. skipPastTag ensures this by trimming the rest
            // and cutting away any text before the next "<".
            if (str.indexOf("<p>") == 0) {
                val newView = layoutInflater.inflate(R.layout.cell_remark_paragraph, null)
                val newStr = extractTagContent(str, "<p>", "</p>")
                val formatted = LanguageHelper.formatBoldText(newStr)
                newView.findViewById<TextView>(ViewIds.textParagraph).setText(formatted, TextView.BufferType.SPANNABLE)
                findViewById<LinearLayout>(ViewIds.layoutContent).addView(newView)
                str = skipPastTag(str, "</p>")
            } else if (str.indexOf("<ex>") == 0) {
                val parent = LinearLayout(this)

                parent.orientation = LinearLayout.VERTICAL
                parent.background = ContextCompat.getDrawable(this@Activity_Grammar_Detail, R.drawable.bg_remark_examples)

                val newStr = extractTagContent(str, "<ex>", "</ex>")
                val length = newStr.length
                var start = 0
                do {
                    // Both separators are five characters long, which is why the next piece starts
                    // at end + 5; whichever spelling comes first wins. Example: "a</br>b" (length
                    // 7) gives end 1, piece "a" and start 6, then no separator, end 7, piece "b"
                    // and start 12, which ends the do-while. An empty block still produces one
                    // empty cell.
                    var end = newStr.indexOf("</br>", start + 1)
                    val altEnd = newStr.indexOf("<br/>", start + 1)
                    if (end == -1 || (altEnd != -1 && altEnd < end)) {
                        end = altEnd
                    }
                    if (end == -1) {
                        end = length
                    }
                    val example = newStr.substring(start, end)
                    val formatted = LanguageHelper.formatBoldText(example)
                    val newView = layoutInflater.inflate(R.layout.cell_remark_example, null)
                    (newView as TextView).setText(formatted, TextView.BufferType.SPANNABLE)
                    parent.addView(newView)
                    start = end + 5
                } while (start < length)

                findViewById<LinearLayout>(ViewIds.layoutContent).addView(parent)
                str = skipPastTag(str, "</ex>")
            } else if (str.indexOf("<imp>") == 0) {
                val newView = layoutInflater.inflate(R.layout.cell_remark_important, null)
                val newStr = extractTagContent(str, "<imp>", "</imp>")
                val formatted = LanguageHelper.formatBoldText(newStr)
                newView.findViewById<TextView>(ViewIds.textImportant).setText(formatted, TextView.BufferType.SPANNABLE)
                findViewById<LinearLayout>(ViewIds.layoutContent).addView(newView)
                str = skipPastTag(str, "</imp>")
            } else {
                break
            }
        }
    }

    /**
     * Assumes openTag sits at index 0, which renderContent checks. For "<p>Hi<ex>a</ex>" there is
     * no "</p>" and "<ex>" is at 5, so the method returns "Hi" and nextTagIndex becomes 5. For
     * "<p>Hi</p><ex>…" the close tag at 5 comes first and foundNextTag stays false.
     */
    private fun extractTagContent(str: String, openTag: String, closeTag: String): String {
        var start: Int = str.indexOf(openTag) + openTag.length
        var end = str.indexOf(closeTag)
        var foundNext1 = -1
        var foundNext2 = -1
        when (openTag) {
            "<p>" -> {
                foundNext1 = str.indexOf("<imp>")
                foundNext2 = str.indexOf("<ex>")
            }

            "<ex>" -> {
                foundNext1 = str.indexOf("<imp>")
                foundNext2 = str.indexOf("<p>")
            }

            "<imp>" -> {
                foundNext1 = str.indexOf("<ex>")
                foundNext2 = str.indexOf("<p>")
            }
        }
        foundNextTag = false
        // When the closing tag exists, the block is cut short only if another block's opening tag
        // comes before it. Without a closing tag, the block runs to the nearest other opening tag,
        // or to the end of the string.
        if (end != -1) {
            if (foundNext1 != -1 && foundNext2 != -1) {
                if (foundNext1 < end) {
                    end = (if (foundNext2 < foundNext1) foundNext2 else foundNext1)
                    foundNextTag = true
                    nextTagIndex = end
                } else if (foundNext2 < end) {
                    end = foundNext2
                    foundNextTag = true
                    nextTagIndex = end
                }
            } else if (foundNext1 != -1) {
                if (foundNext1 < end) {
                    end = foundNext1
                    foundNextTag = true
                    nextTagIndex = end
                }
            } else if (foundNext2 != -1) {
                if (foundNext2 < end) {
                    end = foundNext2
                    foundNextTag = true
                    nextTagIndex = end
                }
            }
        }
        else {
            if (foundNext1 != -1 && foundNext2 != -1) {
                end = if (foundNext1 < foundNext2) foundNext1 else foundNext2
                foundNextTag = true
                nextTagIndex = end
            } else if (foundNext1 != -1) {
                      end = foundNext1
                      foundNextTag = true
                      nextTagIndex = end
            } else if (foundNext2 != -1) {
                      end = foundNext2
                      foundNextTag = true
                      nextTagIndex = end
            } else {
                      // Setting nextTagIndex to the string length makes skipPastTag return an
                      // empty string, which ends the loop in renderContent.
                      end = str.length
                      foundNextTag = true
                      nextTagIndex = end
            }
        }
        return str.substring(start, end).trim()
    }

    /**
     * Returns the rest of the content, trimmed and starting at a "<", or an empty string. Without
     * foundNextTag it resumes just past the first closeTag.
     */
    private fun skipPastTag(str: String, closeTag: String): String {
        var start: Int = str.indexOf(closeTag) + closeTag.length
        if (foundNextTag) start = nextTagIndex
        // Return string starting after closing tag and trim it
        var remainingStr = ""
        if (start < str.length)
            remainingStr = try {
                str.substring(start).trim()
            } catch (e: Exception) {
                ""
            }
        // Are there more characters to parse ?
        if (remainingStr.isNotEmpty()) {
            // Not a tag ?
            if (remainingStr.indexOf("<") == -1) {
                remainingStr = ""
            }
            // Not appropriate start ?
            else if (remainingStr.indexOf("<") != 0) {
                remainingStr = remainingStr.substring(remainingStr.indexOf("<")).trim()
            }
        }
        return remainingStr
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        super.onBackPressed()
        // The reverse slide runs after the default back handling. Both the system back key and the
        // header back button come through here.
        overridePendingTransition(R.anim.left_in, R.anim.right_out)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if(!getSettings(this@Activity_Grammar_Detail).isDataLoaded())
            redirectToSplash()

        setContentView(R.layout.activity_grammar_detail)

        // Both extras are required, because a missing one throws at the !!. They are read before
        // setupHeader and renderContent, which use them.
        content = intent.getStringExtra("content")!!
        title = intent.getStringExtra("title")!!

        setupHeader()
        renderContent()
    }
}
