/*
 * Shows the closing screen of a certification part and records it as done. Arguments from
 * newInstance are read in onCreate. onViewCreated then loads the current language progress, fills
 * the subtitle and part texts, wires the continue button, saves the unit and plays a success
 * sound. The host activity must implement CertifEndListener or onAttach throws, and the listener
 * is cleared on detach. The one MediaPlayer is released before each new sound and when the view is
 * destroyed.
 */
package app.lesson2

import android.content.Context
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.billing.ViewIds
import app.model.Language
import app.progress.DebugLog
import app.progress.LanguageHelper
import app.progress.UserRepository
import app.progress.UserUnitRepository
import app.progress.getSettings
import com.jalranix.app_fr.R

class CertifEndFragment : Fragment() {
    /**
     * These defaults hold only when no arguments bundle is set; with a bundle, getInt returns 0
     * for a missing key.
     */
    private var certifIndex = 1
    private var lessonType=""
    private var certifPartIndex=1
    private var mListener: CertifEndListener? = null
    private var userProgress = Language()
    private var successPlayer: MediaPlayer? = null


    /**
     * Any earlier player is released first so only one plays; a missing audio resource means
     * silence, and errors from create or start are swallowed.
     */
    private fun playSuccessSound(){
        releasePlayer()
        val resId = LanguageHelper.findAudioResource(activity!!, "success_unit")
        if (resId != null) {
            try {
                successPlayer = MediaPlayer.create(activity, resId)
                successPlayer?.start()
            } catch (e : Exception){

            }
        }
    }
    private fun releasePlayer() {
        if (successPlayer != null) {
            successPlayer?.stop()
            successPlayer?.reset()
            successPlayer?.release()
            successPlayer = null
        }
    }
    private fun showSubtitles(){
        requireView().findViewById<TextView>(ViewIds.certifSubtitleText).text = getString(R.string.certif_success_subtitle)
        // Only part indexes 1, 2 and 3 set the part text; any other value leaves the layout's own
        // text.
        when (certifPartIndex) {
            1 -> requireView().findViewById<TextView>(ViewIds.certifPartText).text =
                getString(R.string.certif_success_part1_txt)
            2 -> requireView().findViewById<TextView>(ViewIds.certifPartText).text =
                getString(R.string.certif_success_part2_txt)
            3 -> requireView().findViewById<TextView>(ViewIds.certifPartText).text =
                getString(R.string.certif_success_part3_txt)
        }

    }
    private fun setupContinueButton(){
        requireView().findViewById<Button>(ViewIds.continueButton).setOnClickListener {
            val anim: Animation = AnimationUtils.loadAnimation(context, R.anim.blink)
            it.startAnimation(anim)

            // The listener is null after onDetach, so a click then only plays the animation.
            if (mListener != null) {
                mListener?.onCertifContinue()
            }
        }
    }
    private fun saveCertifUnit(){
        val account = getSettings(activity!!).userAccount
        // For example, certifIndex 2 stores level index 2 * 3 * 1000 = 6000.
        account.curLevelIndex = certifIndex * 3 * 1000
        val userRepository = UserRepository(activity!!)
        userRepository.updateUser(account)

        // Unit id: certif index * 100 + 20000 + type offset + part index
        var unitId = 0
        // For example, "certif_audio" with certifIndex 2 and part 3 gives 200 + 20000 + 20 + 3 =
        // 20223; an unlisted lessonType leaves unitId at 0, which is then checked and stored like
        // any other id.
        when (lessonType) {
            "certif_written" -> unitId = certifIndex * 100 + 20000 + 10 + certifPartIndex
            "certif_audio" -> unitId = certifIndex * 100 + 20000 + 20 + certifPartIndex
            "certif_oral" -> unitId = certifIndex * 100 + 20000 + 30 + certifPartIndex
        }
        val userUnitRepo = UserUnitRepository(activity!!)
        // The check on language, course and unit id keeps a repeated view creation from adding the
        // same unit twice, though the account is updated each time.
        val userUnitExist = userUnitRepo.hasUserUnit(userProgress.sourceLanguage,
            userProgress.courseName, unitId)
        DebugLog.log(this, "FOLLOW certif user unit exists ?: $userUnitExist")

        if (!userUnitExist){
            UserUnitRepository(activity!!).addUserUnit(userProgress.sourceLanguage,
                userProgress.courseName, unitId)
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_end_certif, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must come before saveCertifUnit, which keys the stored unit on this language's source
        // and course names.
        userProgress = getSettings(activity!!).currentLanguage
        showSubtitles()
        setupContinueButton()
        saveCertifUnit()
        playSuccessSound()
    }



    override fun onAttach(context: Context) {
        super.onAttach(context)


        // The host activity is the listener.
        if (context is CertifEndListener) {
            mListener = context

        } else {
            throw RuntimeException(
                "$context must implement Listener"
            )
        }
    }


    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun onDestroyView() {
        // Released before the parent call so no sound outlives the view.
        releasePlayer()
        super.onDestroyView()
    }

   override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            certifIndex = requireArguments().getInt(ARG_CERTIF_INDEX)
            lessonType = requireArguments().getString(ARG_LESSON_TYPE, "")
            certifPartIndex = requireArguments().getInt(ARG_CURRENT_PART_INDEX)
        }
    }


    interface CertifEndListener {
        fun onCertifContinue()


    }



    companion object {
        const val ARG_CERTIF_INDEX = "certifIndex"
        const val ARG_LESSON_TYPE = "lessonType"
        const val ARG_CURRENT_PART_INDEX = "certifPartIndex"

        /**
         * Packs the three values under the ARG_ keys that onCreate reads back.
         */
        fun newInstance(certifIndex: Int,lessonType:String,
                        certifPartIndex: Int):
                CertifEndFragment{
            val fragment = CertifEndFragment()
            val args = Bundle()

            args.putInt(ARG_CERTIF_INDEX , certifIndex)
            args.putString(ARG_LESSON_TYPE , lessonType)
            args.putInt(ARG_CURRENT_PART_INDEX , certifPartIndex)

            fragment.arguments = args
            return fragment
        }

    }
}
