/*
 * Lists the culture videos for the current level. onCreate reads the language system and the
 * current level record from settings. setupRecyclerView then parses a raw JSON resource named
 * after the course and keeps the array stored under that level's key. It gives that array and the
 * level's city to CultureVideoAdapter. A video tap opens Activity_Video with the chosen reference;
 * a top tap, or any failure to load the data, returns to the main screen.
 */
package com.jalranix.app_fr.Activity

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.CultureVideoAdapter
import base.BaseActivity
import app.billing.ViewIds
import app.model.CourseRecord
import app.model.Language
import app.progress.DebugLog
import app.progress.LanguageHelper
import app.progress.getSettings
import com.jalranix.app_fr.R
import java.io.BufferedReader
import android.content.res.Resources
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import org.json.JSONArray
import org.json.JSONObject

/**
 * Activity for video choice
 */
class Activity_Culture_Video : BaseActivity() {

    private lateinit var oCurLanguageSystem: Language
    private var curLevelIndex: Int = 1
    private var languageTag: String = ""

    private lateinit var oCurLevel: CourseRecord
    private lateinit var mAdapter: CultureVideoAdapter
    private lateinit var videoJSONArray: JSONArray

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This reuses the culture layout, so it relies on the same recyclerCulture and
        // popupContainer ids.
        setContentView(R.layout.activity_culture)

        oCurLanguageSystem = getSettings(this).getLanguageSystem()
        oCurLevel = getSettings(this).getCurLevel()!!

        languageTag = LanguageHelper.getLevelFromCode(oCurLanguageSystem.courseName)
        // The level index here comes from the level record, not from the user account.
        curLevelIndex = oCurLevel.levelIndex

        hidePopupContainer()
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        // Only the exact string "success" continues. The adapter below reads videoJSONArray, which
        // loadVideoData assigns only on that path.
        if (loadVideoData() != "success") {
            returnToMain() // something wrong
            return
        }
        DebugLog.log(this,"FOLLOW - curLevelIndex " + curLevelIndex)
        mAdapter = CultureVideoAdapter(this, curLevelIndex, languageTag, oCurLanguageSystem,
            oCurLevel.city, videoJSONArray)
        val layoutManager = GridLayoutManager(this, 3) // 3 columns
        layoutManager.spanSizeLookup = VideoSpanLookup()

        mAdapter.setClickListener(object : CultureVideoAdapter.CultureClickListener {
            override fun onTopClick() {
                handleBackClick()
            }
            override fun onVideoClick(videoRef: String) {
                handleVideoClick(videoRef)
            }
        })

        findViewById<RecyclerView?>(ViewIds.recyclerCulture)?.layoutManager = layoutManager
        findViewById<RecyclerView?>(ViewIds.recyclerCulture)?.setHasFixedSize(true)
        findViewById<RecyclerView?>(ViewIds.recyclerCulture)?.adapter = mAdapter
    }

    private fun handleBackClick() {
        returnToMain()
    }

    private fun handleVideoClick(videoRef: String?) {
        openVideo(videoRef!!)
    }

    // // // Videos // ///
    private fun loadVideoData(): String {
        // Returns "success" or a short error description, and never throws for a missing or
        // unreadable file.
        DebugLog.log(this, "FOLLOW - get lesson video data fom packaged file - language: " + oCurLanguageSystem.courseName)
        // For a course named abc, the resource looked up is raw/abc_video_data.
        val videoDataName =  oCurLanguageSystem.courseName + "_video_data"
        var inputStream: InputStream? = null
        var videoDataString = ""

        try	{
            // One raw file serves all levels of a course: "_video_data" is appended to the course
            // name, as the dashboard does. A missing file throws NotFoundException.
            inputStream = resources.openRawResource(resources.getIdentifier(videoDataName, "raw", packageName))
            if (inputStream != null)
            {
                val reader = BufferedReader(InputStreamReader(inputStream)) // Reads the stream line by line
                var line: String?
                val stringBuilder = StringBuilder()
                // readLine drops line breaks, so the lines are joined without separators into one
                // JSON string.
                while ((reader.readLine().also { line = it }) != null)
                    stringBuilder.append(line) // Appends next line to StringBuilder
                videoDataString = stringBuilder.toString()
            }
        }
        catch (e: Resources.NotFoundException)
        {
            DebugLog.log(this,"File not found: $e")
            return "error file not found"
        } catch (e: IOException)
        {
            DebugLog.log(this, "Can not read file: $e")
            return "error can not read file"
        } finally {
            // The stream is closed on every path, including the early error returns above.
            if (inputStream != null) {
                try {
                    inputStream.close()
                }
                catch (e: IOException) {
                    e.printStackTrace()
                    return "error other"
                }
            }
        }
        if (videoDataString.isNotEmpty()) {
            val entireJSONObject = JSONObject(videoDataString)
            // For curLevelIndex 2 the key is "level2". If that key is missing or does not hold an
            // array, optJSONArray gives null and an error is returned.
            videoJSONArray = entireJSONObject.optJSONArray("level$curLevelIndex") ?: return "error no video in level"
            return "success"
        } else {
            DebugLog.log(this,"FOLLOW - no lesson video found")
            return "error file content is empty"
        }
    }
    private fun returnToMain() {
        val intent = Intent(this, Activity_Main_Minimal::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
    }

    /**
     * The reference goes under the "videoURL" extra. This screen finishes, so leaving the player
     * does not come back to the list.
     */
    private fun openVideo(videoURL: String) {
        // show video player
        val intent = Intent(this, Activity_Video::class.java)
        intent.putExtra("videoURL", videoURL)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
    }

    /**
     * This screen has no popup, so the shared container stays hidden.
     */
    private fun hidePopupContainer() {
        findViewById<FrameLayout>(ViewIds.popupContainer).visibility = FrameLayout.GONE
    }
}
