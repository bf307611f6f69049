/*
 * Lists expressions for either a vocabulary word or a pronunciation code, chosen by the
 * "isVocabulary" extra. A word is looked up with searchExpressions, and a code with
 * queryByPronunciation. Tapping a row plays that expression's bundled raw audio through a single
 * MediaPlayer, which is freed before each new clip and in onDestroy. onResume sends the user to
 * the splash screen when the extra needed for the chosen mode is absent.
 */
package com.jalranix.app_fr.Activity

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.VocabDetailAdapter
import base.BaseActivity
import app.billing.ViewIds
import app.model.Expression
import app.progress.LanguageHelper
import app.progress.LessonFactory
import app.progress.getSettings
import com.jalranix.app_fr.R

class Activity_Bag_Detail : BaseActivity() {

    private var adapter: VocabDetailAdapter? = null
    /**
     * Stays null when neither lookup runs; loadWords then leaves the list without an adapter.
     */
    private var datas: ArrayList<Expression>? = null
    /**
     * Read only in vocabulary mode; pronunciationCode and pronunciation are read only otherwise.
     */
    private var wordText: String? = null
    private var pronunciationCode: String? = null
    private var pronunciation: String? = null
    private var mediaPlayer: MediaPlayer? = null
    private var isVocabulary = false

    private fun goToSplash() {
        val intent = Intent(this, SplashActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun setupBackButton() {
        findViewById<Button>(ViewIds.btnBack).setOnClickListener {
            val anim = AnimationUtils.loadAnimation(this, R.anim.blink)
            findViewById<ImageButton>(ViewIds.ibBack).startAnimation(anim)
            onBackPressed()
        }
    }

    private fun loadWords() {
        // The label passed to the adapter is the word in vocabulary mode or the "pronun" extra
        // otherwise, and "" when that value is missing.
        var pronun = ""

        if (wordText != null) {
            datas = LessonFactory(this).searchExpressions(wordText!!)
            pronun = wordText!!
        }

        // onCreate fills only one of wordText and pronunciationCode, so only one query runs here.
        if (pronunciationCode != null) {
            datas = LessonFactory(this).queryByPronunciation(pronunciationCode!!)
        }

        if (pronunciation != null) {
            pronun = pronunciation!!
        }

        if (datas == null) return

        adapter = VocabDetailAdapter(datas!!, isVocabulary, pronun, this)

        val layoutManager: RecyclerView.LayoutManager = LinearLayoutManager(this)

        adapter?.setClickListener(object : VocabDetailAdapter.ExpressionClickListener {
            override fun onRowClick(position: Int) {
                if (datas != null) {
                    // position indexes the same list that was given to the adapter.
                    val expression = datas!![position]
                    playExpressionAudio(expression)
                }
            }
        })

        findViewById<RecyclerView>(ViewIds.recyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(ViewIds.recyclerView).adapter = adapter
        findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager = layoutManager
    }

    private fun playExpressionAudio(expression: Expression) {
        val audioResId = LanguageHelper.findAudioResource(this, expression.audioFileName)
        // Expressions without a matching raw resource play nothing.
        if (audioResId != null) {
            playRawAudio(this, audioResId)
        }
    }

    private fun playRawAudio(context: Context, resourceId: Int) {
        // The raw resource is read through its descriptor with an offset and length. The
        // descriptor is closed once the data source is set, before prepare. On any failure the new
        // player is released and the method returns without starting.
        releasePlayer()
        mediaPlayer = MediaPlayer()
        try {
            val afd = context.resources.openRawResourceFd(resourceId)
            mediaPlayer!!.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            afd.close()
            mediaPlayer!!.prepare()
        } catch (e: Exception) {
            e.printStackTrace()
            mediaPlayer?.release()
            mediaPlayer = null
            return
        }
        mediaPlayer!!.start()
    }

    private fun releasePlayer() {
        // Skips the calls when no player exists; afterwards the field is null, ready for the next
        // clip.
        if (mediaPlayer != null) {
            mediaPlayer?.stop()
            mediaPlayer?.reset()
            mediaPlayer?.release()
            mediaPlayer = null
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The transition is applied after the superclass call, and then the screen finishes.
        overridePendingTransition(R.anim.left_in, R.anim.right_out)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // goToSplash does not stop onCreate; the layout and lookups still run after it.
        if (!getSettings(this).isLoggedIn) {
            goToSplash()
        }

        setContentView(R.layout.activity_bag_detail)

        isVocabulary = intent.getBooleanExtra("isVocabulary", false)

        if (isVocabulary) {
            wordText = intent.getStringExtra("word")
        } else {
            pronunciationCode = intent.getStringExtra("code")
            pronunciation = intent.getStringExtra("pronun")
        }

        setupBackButton()
        loadWords()
    }

    override fun onResume() {
        super.onResume()

        // Sends the user to the splash screen if the mode's key was missing, for example when
        // isVocabulary is true but no "word" extra was sent.
        if ((isVocabulary && wordText == null) ||
            (!isVocabulary && pronunciationCode == null)) {
            goToSplash()
        }
    }

    override fun onDestroy() {
        // The player is freed before the superclass teardown, so no clip outlives the screen.
        releasePlayer()
        super.onDestroy()
    }
}
