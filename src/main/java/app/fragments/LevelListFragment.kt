/*
 * Shows the user's course levels in a RecyclerView and routes taps to playing a level, a
 * certification screen or a locked popup. When the view is created, it resolves the language offer
 * and user record from settings. setupList then builds the list through getLevelsFromUser, which
 * derives each level's progress ratio, playable state and active marker from stored unit counts.
 * The adapter and all click handlers share the resulting levels list and index into it by
 * position. If no levels come back, the failure is reported to Crashlytics and the user is sent to
 * language selection, while the refresh button is rate-limited by counters kept in settings.
 */
package app.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.LevelAdapter
import app.model.CourseRecord
import app.model.Language
import app.model.UserAccount
import app.progress.ActivityNavigator
import app.progress.CompletionChecker
import app.progress.DebugLog
import app.progress.LevelRepository
import app.progress.UserUnitRepository
import app.progress.getSettings
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jalranix.app_fr.Activity.Activity_Certification
import com.jalranix.app_fr.Activity.Activity_Main
import com.jalranix.app_fr.Activity.Activity_Main_Minimal
import com.jalranix.app_fr.R
import java.util.ArrayList

class LevelListFragment : Fragment() {
    /**
     * Host activity, or null when the fragment is detached or hosted by any other activity type;
     * openCertification and setupList dereference it with !! and so need an attached
     * Activity_Main.
     */
    private var activity: Activity_Main? = null
    private var adapter: LevelAdapter? = null
    private var levels: ArrayList<CourseRecord> = ArrayList()
    private var translationStr: String = ""

    private var curConfigId: Int = 2

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = context as? Activity_Main
    }

    override fun onDetach() {
        super.onDetach()
        activity = null
    }

    private var scrollPosition: Int = 0
    private lateinit var languageSystem: Language
    private lateinit var userAccount: UserAccount

    /**
     * Both lateinit fields must be set before setupList runs, because getLevelsFromUser and the
     * empty-list report read them; reaching them earlier throws
     * UninitializedPropertyAccessException.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        languageSystem = getSettings(requireActivity()).resolveOffer()
        userAccount = getSettings(requireActivity()).getOrCreateUserRecord()

        DebugLog.log(this, "FOLLOW - cur source: ${languageSystem.sourceLanguage} " +
                "- cur target ${languageSystem.courseName} ")

        setupList()
    }

    /**
     * Here enabled == false means the level can be played (openLevel plays it) and enabled == true
     * means locked. The loop resets and scores levels in order and stops at the first level with
     * no stored units, so later levels keep the state the repository gave them.
     */
    private fun getLevelsFromUser(): ArrayList<CourseRecord> {
        val repository = LevelRepository(requireActivity())
        var levels = repository.getLevelsForExperience( userAccount.curTargetLanguageExp)


        scrollPosition = 0
        var checkMinIndex = 0
        for ((i, configGuide) in levels.withIndex()) {

            var kmsPerConfigId = UserUnitRepository(requireActivity()).countUserUnitsAtLevel(configGuide.levelIndex)

            configGuide.active = false
            configGuide.ratio = 0f
            configGuide.enabled = true

            // Started level: it becomes playable and its ratio is the share of 12 units done, e.g.
            // 6 units give 6 / 12 * 100 = 50.
            if (kmsPerConfigId > 0) {
                configGuide.enabled = false
                val status =
                    kmsPerConfigId / 12.0f
                configGuide.ratio = status * 100

                // get the last level done.
                if (kmsPerConfigId == 12) {
                    checkMinIndex = configGuide.levelIndex
                }
            } else {
                // if its the first level, set as active but not enabled.
                if (i == 0) {
                    configGuide.active = true
                    configGuide.enabled = false
                    scrollPosition = i
                } else if (configGuide.levelIndex == checkMinIndex + 1) {
                    // if it follows the last finished level, set as active but not enabled.
                    configGuide.active = true
                    configGuide.enabled = false
                    scrollPosition = i
                } else if (!levels.get(i - 1).enabled) {
                    // otherwise mark the previous, already started level as active.
                    levels.get(i - 1).active = true
                    scrollPosition = i
                }
                // Only the first level without units gets here, so the scan ends at the frontier
                // of progress.
                break
            }
        }

        return levels
    }

    private fun openCertification(position: Int) {
        // Maps a bonus position to a level index as 3 * position - 1, e.g. position 1 checks
        // levels[2] and position 2 checks levels[5]; that index must lie inside levels.
        val calcedPos = position * 4 - position - 1
        if (levels[calcedPos].ratio == 100.0f) {
            val loading = activity?.findViewById<ProgressBar>(R.id.progress_loading)!!
            loading.visibility = View.VISIBLE
            startCertificationActivity(position)
        } else {
            selectCurrentLevel()
        }
    }


    private fun startCertificationActivity(position: Int) {
        val intent = Intent(getActivity(), Activity_Certification::class.java)
        intent.putExtra("certificationIndex", position)
        startActivity(intent)
        requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    private fun goToMainMinimal() {
        startMainMinimalActivity()
    }


    private fun startMainMinimalActivity() {
        // Create an intent to start Activity_Main_Minimal
        val intent = Intent(getActivity(), Activity_Main_Minimal::class.java)
        // Start the activity with the intent
        startActivity(intent)
        requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    private var clickedLevelId = 1

    /**
     * Records in curConfigId the index of the first locked level, then shows the locked popup; the
     * cast throws ClassCastException unless the host is Activity_Main.
     */
    private fun selectCurrentLevel() {
        for (level in levels) {
            if (level.enabled) {
                curConfigId = level.levelIndex
                break
            }
        }

        // show popup locked
        val activity = getActivity() as Activity_Main
        activity.showLockedPopup("level")
    }

    /**
     * Stores the chosen level as current in settings and in the user record before the completion
     * check, so the next screen reads the new level; a level already completed for this source and
     * course opens Activity_Main_Minimal.
     */
    private fun playLevel(level: CourseRecord) {

        val userAccount = getSettings(requireActivity()).getOrCreateUserRecord()

        activity?.showLoading()

        getSettings(requireActivity()).saveCurrentLevel(level)

        userAccount.curLevelIndex = level.levelIndex
        getSettings(requireActivity()).setUserAccount(userAccount)

        val completionChecker = CompletionChecker(requireActivity())
        val sourceAlias = languageSystem.sourceLanguage
        val targetAlias = languageSystem.courseName
        if (completionChecker.isCompleted(sourceAlias, targetAlias, level.levelIndex)) {
            goToMainMinimal()
        } else {
            if (level.city == "unknown") {
            } else {
            }
        }
    }


    private fun openLevel(position: Int) {
        val currentLevel = levels[position]
        clickedLevelId = currentLevel.levelIndex
        // Playable levels are started; locked ones lead to the locked popup.
        if (!currentLevel.enabled) {
            playLevel(currentLevel)
        } else if (currentLevel.enabled) {
            selectCurrentLevel()
        }
    }

    private fun refreshLevels() {
        levels.size
    }

    // Allows a few refreshes, then at most one per five minutes.
    private fun tryConsumeRefresh(): Boolean {
        getSettings(requireActivity()).let { it.startTime = it.startTime + 1 }

        if (getSettings(requireActivity()).endTime == 0L) {
            getSettings(requireActivity()).endTime = System.currentTimeMillis()
            return true
        }

        if (getSettings(requireActivity()).startTime > 3) {
            val currentTime = System.currentTimeMillis()

            // Whole minutes since endTime, as integer division drops the remainder, so 4 min 59 s
            // still counts as 4 and is refused.
            val diff = ((currentTime - getSettings(requireActivity()).endTime)/1000/60)
            if (diff < 5) {
                return false
            } else {
                getSettings(requireActivity()).endTime = System.currentTimeMillis()
                getSettings(requireActivity()).startTime = 1
            }
        }

        return true
    }

    private fun setupList() {

        levels = getLevelsFromUser()

        // An empty list leaves nothing to show, so the context is logged, a non-fatal exception is
        // recorded and the user is sent to choose a language instead of building the adapter.
        if (levels.size == 0) {
            FirebaseCrashlytics.getInstance().log("Exception Details. - source lang: ${languageSystem.sourceLanguage} - target lang: ${languageSystem.courseName}" +
                    "- doneKms: ${userAccount.doneKms}- user source lang: ${userAccount.curTargetLanguage}- user target lang: ${userAccount.sourceLanguage}")

            FirebaseCrashlytics.getInstance().recordException(RuntimeException("arrayLevels has size of 0"))

            val navigator = ActivityNavigator(activity!!)
            navigator.openChooseLanguage()
            return
        }
        // The adapter is told whether the final level is fully done (ratio exactly 100).
        val lastLevelDone = (levels[levels.size - 1].ratio == 100.0f)
        adapter = LevelAdapter(levels, lastLevelDone, true, requireActivity())


        val manager = LinearLayoutManager(getActivity())

        val clickListener: LevelAdapter.LevelClickListener = object :
            LevelAdapter.LevelClickListener {
            override fun onLevelClick(position: Int) {
                openLevel(position)
            }

            override fun onBonusClick(position: Int) {
                openCertification(position)
            }

            override fun onRefreshClick() {

                val flag = tryConsumeRefresh()
                if (flag) {
                    refreshLevels()
                } else {
                    val error = requireActivity().getString(R.string.err_too_many_trials_refresh)
                    Toast.makeText(activity, error, Toast.LENGTH_LONG).show()
                }
            }
        }


        adapter?.setClickListener(clickListener)

        requireView().findViewById<RecyclerView>(R.id.recycler_levels)?.layoutManager = manager
        requireView().findViewById<RecyclerView>(R.id.recycler_levels)?.setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.recycler_levels)?.adapter = adapter

        // A cached value, when present, replaces the position found by getLevelsFromUser.
        val cachedDays = getSettings(activity!!).getCachedDays()
        if (cachedDays != null) {
            val finishedKmsRightNow = getSettings(activity!!).getCachedDays()
            scrollPosition = finishedKmsRightNow?.toInt()!!
        }

        // Scrolls one row above the target so the previous level stays visible, e.g.
        // scrollPosition 5 scrolls to row 4; 0 and 1 both go to the top.
        if (scrollPosition < 2) {
            requireView().findViewById<RecyclerView>(R.id.recycler_levels)?.layoutManager?.scrollToPosition(0)
        } else {
            requireView().findViewById<RecyclerView>(R.id.recycler_levels)?.layoutManager?.scrollToPosition(scrollPosition - 1)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        return inflater.inflate(R.layout.fragment_level, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
