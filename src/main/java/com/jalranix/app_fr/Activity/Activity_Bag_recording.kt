/*
 * Records the user's voice into a file in app storage, then plays a reference sound followed
 * straight by that take, with a chronometer running during both. The record button behaves as a
 * small state machine driven by recordingStopped and recording. The first tap asks for microphone
 * permission or starts recording, the second stops it and reveals the compare button, and later
 * taps play the reference and then the take. The compare button calls resetRecording, which
 * deletes the file, releases the players and zeroes the chronometer so a new take can begin. Views
 * are looked up once and kept in viewCache.
 */
package com.jalranix.app_fr.Activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.IdRes
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import base.BaseActivity
import app.billing.ViewIds
import app.progress.LanguageHelper
import app.progress.getSettings
import com.jalranix.app_fr.R
import java.io.File
import java.util.LinkedHashMap
import java.util.Timer
import java.util.TimerTask

class Activity_Bag_recording : BaseActivity() {

    companion object {
        private const val AUDIO_FILE_NAME = "recording.aac"
    }

    /**
     * Player for the reference sound from raw resources; MP2 plays the user's take and is chained
     * to start when MP completes.
     */
    private var MP: MediaPlayer? = null
    private var MP2: MediaPlayer? = null
    private var recorder: MediaRecorder? = null
    private var audioFilePath: String? = null
    /**
     * Set by startRecording and read by playMusic as MP2's data source; it names the same file
     * that deleteRecord removes.
     */
    private var recordedFilePath: String? = null
    private var targetExpression: String? = null
    private var animation: Animation? = null
    private var timer: Timer? = null
    /**
     * Becomes true once a take has been stopped, switching the record button from recording to
     * playback; only resetRecording clears it.
     */
    private var recordingStopped = false
    private var recording = false
    private var playing = false
    /**
     * Chronometer counters, advanced inside the timer's runOnUiThread callback and zeroed by
     * stopChrono.
     */
    private var hours = 0
    private var minutes = 0
    private var hundredths = 0
    var viewCache: MutableMap<Int, View> = LinkedHashMap()
    private val PERMISSION_CODE = 10

    @SuppressLint("SetTextI18n")
    private fun initViews() {
        resetRecording()
        (findCachedView(ViewIds.chronoText) as TextView).text = "00.00.00"

        (findCachedView(ViewIds.targetText) as TextView).text = targetExpression

        (findCachedView(ViewIds.recordButton) as Button).text = "Enregistrer"

        (findCachedView(ViewIds.compareButton) as Button).visibility = View.INVISIBLE

        (findCachedView(ViewIds.recordButton) as Button).setOnClickListener {
            (findCachedView(ViewIds.recordButton) as Button).startAnimation(animation)
            // Before a take exists, a tap toggles recording; once one exists, a tap replays the
            // reference plus the take, restarting playback if it is already playing, since
            // playMusic stops the current players first.
            if (!recordingStopped) {
                if (recording) {
                    stopRecording()
                    stopChrono()
                    showCompareButton()
                } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    // The answer arrives in onRequestPermissionsResult, which starts recording on
                    // grant, so no second tap is needed.
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), PERMISSION_CODE)
                } else {
                    startRecording()
                }
            } else if (!recording) {
                // audioFilePath is the audiofile intent extra, which playMusic resolves to a raw
                // resource.
                playMusic(audioFilePath!!)
            }
        }

        (findCachedView(ViewIds.backButton) as Button).setOnClickListener {
            (findCachedView(ViewIds.backButton) as Button).startAnimation(animation)
            this@Activity_Bag_recording.onBackPressed()
        }

        (findCachedView(ViewIds.compareButton) as Button).setOnClickListener {
            (findCachedView(ViewIds.compareButton) as Button).startAnimation(animation)
            resetRecording()
        }

        // This runs after all listeners are set; without a microphone the activity closes right
        // after opening.
        if (!hasMicrophone()) {
            Toast.makeText(this, "Aucun micro détecté, désolé", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun resetRecording() {
        deleteRecord()
        stopMusic()
        recordingStopped = false
        recording = false
        playing = false
        stopChrono()
        (findCachedView(ViewIds.chronoText) as TextView).text = "00.00.00"
        (findCachedView(ViewIds.compareButton) as Button).visibility = View.INVISIBLE
        (findCachedView(ViewIds.recordButton) as Button).text = getString(R.string.record_btn)
    }

    private fun showCompareButton() {
        (findCachedView(ViewIds.compareButton) as Button).visibility = View.VISIBLE
        (findCachedView(ViewIds.recordButton) as Button).text = getString(R.string.compare_btn)
    }

    @SuppressLint("SetTextI18n")
    private fun startRecording() {
        try {
            // Each take overwrites the same file in internal storage.
            recordedFilePath = filesDir.absolutePath + "/" + AUDIO_FILE_NAME
            recorder = MediaRecorder()
            recorder?.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder?.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT)
            recorder?.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder?.setOutputFile(recordedFilePath)
            recorder!!.prepare()
        } catch (e: Exception) {
            // Recorder setup failures release the recorder and abandon the take
            recorder?.release()
            recorder = null
            // Returning here skips startChrono and leaves recording false, so the next tap tries
            // again from scratch.
            return
        }

        startChrono()
        (findCachedView(ViewIds.recordButton) as Button).text = "Arrêter l'enregistrement"

        recorder?.start()
        recording = true
    }

    private fun deleteRecord() {
        val file = File(filesDir, AUDIO_FILE_NAME)
        file.delete()
    }

    private fun stopMusic() {
        MP?.let {
            it.stop()
            it.reset()
            it.release()
            MP = null
        }

        MP2?.let {
            it.stop()
            it.reset()
            it.release()
            MP2 = null
        }
    }

    private fun hasMicrophone(): Boolean {
        val pmanager = this.packageManager
        return pmanager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)
    }

    // Plays the reference audio, then the user's recording right after it
    private fun playMusic(path: String) {
        // An unknown path returns before stopMusic, so any current playback keeps going.
        val fileRes = LanguageHelper.findAudioResource(this, path) ?: return

        stopMusic()

        try {
            val afd = resources.openRawResourceFd(fileRes)
            MP = MediaPlayer()
            MP?.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            // The descriptor can be closed once setDataSource has been given its range.
            afd.close()

            MP2 = MediaPlayer()
            MP2?.setDataSource(recordedFilePath)
            // MP2 is prepared before it is passed to setNextMediaPlayer, which requires a prepared
            // player.
            MP2?.prepare()

            // When MP finishes, the platform starts MP2 on its own; only MP2's completion ends
            // playback and the chronometer.
            MP?.setNextMediaPlayer(MP2)

            MP2?.setOnCompletionListener {
                stopMusic()
                playing = false
                stopChrono()
            }

            MP!!.prepare()
        } catch (e: Exception) {
            e.printStackTrace()
            MP?.release()
            MP = null
            MP2?.release()
            MP2 = null
            return
        }

        MP!!.start()
        startChrono()
        playing = true
    }

    private fun stopRecording() {
        recordingStopped = true
        recording = false

        // stop finalizes the output file, so the take becomes playable only after this call.
        recorder?.stop()
        recorder?.reset()
        recorder?.release()
        recorder = null
    }

    // Chronometer ticking every 10 ms
    @SuppressLint("SetTextI18n")
    private fun startChrono() {
        // Clearing any running timer first keeps two timers from ticking into the same counters.
        stopChrono()

        timer = Timer()
        timer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    hundredths++

                    if (hundredths == 100) {
                        minutes++
                        hundredths = 0
                    }

                    // The middle field runs 00 to 59 and rolls over on reaching 60.
                    if (minutes >= 60) {
                        minutes = 0
                        hours++
                    }

                    // Each field is padded to at least two digits.
                    val unite = if (hundredths < 10) "0$hundredths" else "$hundredths"
                    val dixaine = if (minutes < 10) "0$minutes" else "$minutes"
                    val heure = if (hours < 10) "0$hours" else "$hours"

                    (findCachedView(ViewIds.chronoText) as TextView).text = "$heure.$dixaine.$unite "
                }
            }
        }, 0, 10)
    }

    @SuppressLint("SetTextI18n")
    private fun stopChrono() {
        // This does nothing if no timer is running, so the display is left as it is.
        timer?.let {
            it.cancel()
            timer = null
            hundredths = 0
            minutes = 0
            hours = 0

            // The reset text is posted 10 ms later, so it lands after any tick that was queued to
            // runOnUiThread before cancel.
            Handler().postDelayed({
                (findCachedView(ViewIds.chronoText) as TextView).text = "00.00.00"
            }, 10)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bag_recording)

        audioFilePath = intent.getStringExtra("audiofile")
        targetExpression = intent.getStringExtra("targetExp")

        animation = AnimationUtils.loadAnimation(this, R.anim.blink)

        initViews()

        // Without initialized settings, the user is sent to the splash screen and this activity
        // closes.
        if (!getSettings(this).isInitialized()) {
            goToSplash()
        }
    }

    private fun goToSplash() {
        val intent = Intent(this@Activity_Bag_recording, SplashActivity::class.java)
        startActivity(intent)
        finish()
    }

    override fun onDestroy() {
        stopMusic()
        // Cancelling directly, unlike stopChrono, posts no delayed view update.
        timer?.cancel()
        timer = null
        recorder?.release()
        recorder = null
        // The take is deleted so no recording outlives the screen.
        deleteRecord()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == PERMISSION_CODE) {
            // An empty result array, as when the request is interrupted, counts as a refusal.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRecording()
            } else {
                Toast.makeText(this, "Veuillez autoriser l'access au micro", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Memoizes findViewById per id; a missing view is not cached, so it is looked up again on each
     * call.
     */
    fun findCachedView(@IdRes id: Int): View? {
        val cache = viewCache
        var view = cache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                cache[id] = view
            }
        }
        return view
    }
}
