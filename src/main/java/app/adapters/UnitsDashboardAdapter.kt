package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import app.dashboard.DashboardType
import app.travel.TravelClickListener
import app.model.CourseRecord
import app.model.Language
import app.model.UnitViewStats
import app.model.UserAccount
import app.progress.DebugLog
import app.progress.LanguageHelper

import com.bumptech.glide.Glide
import com.jalranix.app_fr.R

import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.ArrayList

import org.json.JSONObject

/**
 * Shows one header row at position 0 and, below it, the rows of the child adapter that matches
 * dashboardType: the lessons adapter, or for travel either the video adapter or the article
 * adapter. Every position handed to a child is shifted down by one.
 */
class UnitsDashboardAdapter(
    private val context: Context,
    private var dashboardType: DashboardType,
    private val userUnitData: ArrayList<UnitViewStats>, private val unitIndex: Int, private val currentLevel: CourseRecord,
    private val currentUser: UserAccount,
    private val scoreCurrent:Int, private val scoreTotal:Int, private val starsEarned:Int, private val starsTotal:Int,
    private val unitNumber:Int, private val lessonNumber: Int, private val oCurLanguageSystem: Language, private val videoCount: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // lessons click listener
    private lateinit var dashLessonClickListener: UnitsAdapter.DashLessonClickListener
    // lessons adapter
    private lateinit var adapterDashLesson: UnitsAdapter
    // travel adapter
    private lateinit var adapterDashTravelAdult: TravelMediaAdapter
    /**
     * Only the adapter for a type that has been set up is initialised. Touching any other one
     * before its setup throws UninitializedPropertyAccessException.
     */
    private lateinit var adapterDashTravelDefault: LevelArticleAdapter
    // go for adultTravel
    private var isAdultTravel: Boolean = true
    // travel clicker
    private lateinit var dashTravelClickListener: TravelClickListener
    // dashboard click listener
    private var dashClickListener: DashClickListener? = null
    // navigation listener
    private var navigationListener: NavigationListener? = null
    // dashboard type listener
    private var dashTypeListener: DashTypeListener? = null
    // level click listener
    private var levelClickListener: LevelClickListener? = null
    // adult course videos
    private lateinit var tblVideos: JSONObject
    // flag is lessons are initialised
    private var lessonsLoaded: Boolean = false
    // flag if travel adapter is initialised
    private var travelLoaded: Boolean = false

    // create lesson adapter
    private fun setupLessonAdapter() {
        adapterDashLesson = UnitsAdapter(
            context, currentLevel, currentUser,
            userUnitData, scoreCurrent, scoreTotal, starsEarned, starsTotal,
            unitNumber, lessonNumber, oCurLanguageSystem
        )
        // dashLessonClickListener is lateinit, so setDashLessonClickListener must run before this
        // line or it throws.
        adapterDashLesson.setClickListener(dashLessonClickListener)
        lessonsLoaded = true
    }

    // create travel adapter
    private fun setupTravelAdapter() {
        // prepare dashboard of travel
        if (isAdultTravel) {
            // load videos json data
            loadVideoData()
            // load adult travel videos
            adapterDashTravelAdult = TravelMediaAdapter(
                context, currentLevel, unitIndex,
                oCurLanguageSystem, tblVideos
            )
            // setDashTravelClickListener must have run before this line, and the same holds for
            // the article branch.
            adapterDashTravelAdult.setClickListener(dashTravelClickListener)
        } else {
            // load default travel
            // prepare travel adapter
            adapterDashTravelDefault =
                LevelArticleAdapter(context, currentLevel, unitIndex, oCurLanguageSystem)
            adapterDashTravelDefault.setClickListener(dashTravelClickListener)
        }
        // This is set after either travel branch, so setDashType will not build travel again once
        // it is true.
        travelLoaded = true
    }

    // here all videos are loaded
    private fun loadVideoData() {
        DebugLog.log(this, "FOLLOW - get data fom packaged file")
        // get content packaged resource id
        val jsonDataFileName: String = oCurLanguageSystem.courseName + "_video_data"
        // Starts empty rather than null so that any failed read falls through to the empty
        // JSONObject below.
        var data: String? = ""
        var isStream: InputStream? = null
        try {
            // The resource name is courseName plus "_video_data", so a courseName of "abc" looks
            // up the raw resource "abc_video_data".
            isStream = context.getResources().openRawResource(
                context.getResources().getIdentifier(
                    jsonDataFileName, "raw",
                    context.getPackageName()
                )
            )
            if (isStream != null) {
                var dataBlock: String? = null
                val bufferedReader = BufferedReader(InputStreamReader(isStream))
                val builder = StringBuilder()
                // The lambda stores the line and returns it, so the condition both reads and tests
                // for end of stream. readLine drops line breaks, so lines are joined without them,
                // which JSON tolerates outside string values.
                while ({ dataBlock = bufferedReader.readLine(); dataBlock }() != null) {
                    builder.append(dataBlock)
                }
                data = builder.toString()
            }
        } catch (e: android.content.res.Resources.NotFoundException) {
            DebugLog.log(this, "File not found: $e")
        } catch (e: IOException) {
            DebugLog.log(this, "Can not read file: $e")
        } finally {
            try {
                // Runs after both success and failure. A close error is only printed and does not
                // stop the parsing below.
                isStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        // load json object
        if (data!!.length > 0) {
            // everything is ok.. create json object
            tblVideos = JSONObject(data)
        } else {
            // Keeps tblVideos initialised even when nothing was read, so TravelMediaAdapter always
            // receives a table.
            tblVideos = JSONObject() // create empty
        }
    }

    // on dashboard type change using buttons
    private fun onLessonsClick(view: View) {
        // call change type
        dashTypeListener?.onDashTypeChanged(DashboardType.LESSONS)
    }

    private fun onTravelClick(view: View) {
        // call change type
        dashTypeListener?.onDashTypeChanged(DashboardType.TRAVEL)
    }

    // on back button
    private fun onBackClick(view: View){
        navigationListener?.onBackClicked()
    }

    // on done click
    private fun onDoneClick(view: View){
        navigationListener?.onDoneClicked()
    }

    // sets level listener
    fun setLevelClickListener(_clickListener: LevelClickListener) {
        levelClickListener = _clickListener
    }

    // sets navigation listener
    fun setNavigationListener(_clickListener: NavigationListener) {
        navigationListener = _clickListener
    }

    // sets dashboard listener for lessons
    fun setDashLessonClickListener(_clickListener: UnitsAdapter.DashLessonClickListener) {
        dashLessonClickListener = _clickListener
    }

    // sets dashboard listener for travel
    fun setDashTravelClickListener(_clickListener: TravelClickListener) {
        dashTravelClickListener = _clickListener
    }

    fun setDashClickListener(_clickListener: DashClickListener) {
        dashClickListener = _clickListener
    }

    // sets dashboard type listener
    fun setDashTypeListener(_clickListener: DashTypeListener) {
        dashTypeListener = _clickListener
    }

    //sets the dashboardType
    /**
     * will setup units adapter if necessary
     * notify the rest adapter data changed to force reload
     */
    fun setDashType(newDashType: DashboardType){
        // Picking the same type does nothing. A new type builds its child adapter once, then
        // notifyDataSetChanged runs because the row count and view types all change and the header
        // must rebind to show the new active type.
        if(newDashType != dashboardType){
            dashboardType = newDashType
            // switch content
            if(newDashType == DashboardType.LESSONS){
                // setup
                if (!lessonsLoaded)
                    setupLessonAdapter()
            }
            else if(newDashType == DashboardType.TRAVEL){
                // setup
                if (!travelLoaded)
                    setupTravelAdapter()
            }
            // change event to force reload everything
            notifyDataSetChanged()
        }
    }

    // how many item counts
    override fun getItemCount(): Int {
        // default for level dashboard
        var total = 0
        // check current dashboard type
        total = when (dashboardType) {
            // The when must cover every DashboardType. The header row adds one to each count, so 5
            // lesson rows give 6 items.
            DashboardType.LESSONS ->
                // only cells for level unit
                adapterDashLesson.getItemCount()
            DashboardType.TRAVEL -> {
                if(isAdultTravel){
                    // rows handled in adapter
                    adapterDashTravelAdult.getRowCount()
                } else {
                    adapterDashTravelDefault.getItemCount()
                }
            }
        }
        // add one for image
        return total+1
    }

    // use to determine which row type.. which holder view
    override fun getItemViewType(position: Int): Int {
        // first is for image
        if (position == 0) {
            // first is level holder
             return CELL_HOLDER_BACK
        }
        // depends on the type of dashboard table
        val rowHeight: Int =when(dashboardType) {
            // Child view types must never be 0 (CELL_HOLDER_BACK), or onCreateViewHolder would
            // inflate a header for that row.
            DashboardType.LESSONS ->
                // only cells for level unit
                adapterDashLesson.viewTypeFor(position-1)
            DashboardType.TRAVEL -> {
                if(isAdultTravel){
                    // rows handled in adapter
                    adapterDashTravelAdult.viewTypeAt(position -1)
                } else {
                    adapterDashTravelDefault.getItemViewType(position -1)
                }
            }
        }
        return rowHeight
    }

    // on attached to parent recycler view
    override fun onAttachedToRecyclerView(recyclerView: androidx.recyclerview.widget.RecyclerView) {
        // isAdultTravel is settled here, before any travel adapter exists. Only the adapter for
        // the current type is built, and attaching again rebuilds it.
        super.onAttachedToRecyclerView(recyclerView)
        // init the adapters
        isAdultTravel = LanguageHelper.isCourseAvailable(context, oCurLanguageSystem.sourceLanguage, oCurLanguageSystem.courseName)
        // setup requested adapter.. in case is not current one
        when(dashboardType){
            DashboardType.TRAVEL -> {
                // setup travel dashboard
                setupTravelAdapter()
            }
            else -> {
                // setup lesssons / default
                setupLessonAdapter()
            }
        }
    }

    // sets view data content
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Listeners are set again on every bind of the header, so a recycled header always calls
        // back into this adapter.
        if (position == 0) {
            // level holder
            val mholder = holder as UnitsImageHolder
            // prepare holder content
            mholder.bind(oCurLanguageSystem.targetCode, currentLevel, context, dashboardType, videoCount)
            // listeners
            mholder.lessonsLayout?.setOnClickListener{this.onLessonsClick(it)}
            // Header taps only report the requested type through dashTypeListener. dashboardType
            // changes only when setDashType is called.
            mholder.videoLayout?.setOnClickListener{this.onTravelClick(it)}
            mholder.backButton?.setOnClickListener { this.onBackClick(it) }
            mholder.doneButton?.setOnClickListener { this.onDoneClick(it) }
        } else {
            // Converts to a child row index, so position 3 here is row 2 in the child adapter.
            var rowPosition: Int = position -1
            // proxy to cell content adapter
            when(dashboardType){
                DashboardType.LESSONS -> {
                    // lesson
                    adapterDashLesson.onBindViewHolder(holder, rowPosition)
                }
                DashboardType.TRAVEL -> {
                    // travel
                    if(isAdultTravel){
                        adapterDashTravelAdult.bindHolder(holder, rowPosition)
                    } else {
                        adapterDashTravelDefault.onBindViewHolder(holder, rowPosition)
                    }
                }
            }
        }
    }

    // called to provide holder for data view
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater: LayoutInflater = LayoutInflater.from(parent.context)
        var holder: RecyclerView.ViewHolder?
        if (viewType == CELL_HOLDER_BACK) {
            val view = inflater.inflate(R.layout.cell_units_image, parent, false)
             holder = UnitsImageHolder(view)
        } else {
            // Child holders come from the adapter of the current type, so a viewType value only
            // has meaning for that type.
            when(dashboardType){
                DashboardType.LESSONS ->
                    holder = adapterDashLesson.onCreateViewHolder(parent, viewType)
                DashboardType.TRAVEL -> {
                    // travel
                    if(isAdultTravel){
                        holder = adapterDashTravelAdult.createHolder(parent, viewType)
                    } else {
                        holder = adapterDashTravelDefault.onCreateViewHolder(parent, viewType)
                    }
                }
            }
        }
        return holder
    }

    /**
     * The header's view type. Child adapters must leave 0 free for it.
     */
    companion object {
        // view type of the level image row
        private const val CELL_HOLDER_BACK = 0
    }

    // level image in  units dashboard
    // levelImage + levelSubtitles + dashControls (lesson+video) + lessonControls
    class UnitsImageHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        // level image
        var levelImage: ImageView? = null
        // view containing city
        var cityText: TextView? = null
        // lessons and video buttons
        var lessonsLayout: ConstraintLayout? = null
        /**
         * Every view field is nullable because findViewById returns null when an id is missing
         * from the inflated layout. Callers use ?. so a missing view is skipped.
         */
        var videoLayout: ConstraintLayout? = null
        var lessonsIcon: ImageView? = null
        var videoIcon: ImageView? = null
        var lessonsFrame: FrameLayout? = null
        var videoFrame: FrameLayout? = null
        // buttons - back
        var backButton: Button? = null
        var backIcon: ImageView? = null
        var navBar: LinearLayout? = null
        // done button
        var doneButton: Button? = null
        var doneText: TextView? = null
        // constructor
        init {
            // level image
            levelImage = itemView.findViewById(R.id.ui_level_image)
            // level city
            cityText = itemView.findViewById(R.id.ui_tv_city)
            // dashboards lessons and video
            lessonsLayout = itemView.findViewById(R.id.ui_rl_lessons)
            videoLayout = itemView.findViewById(R.id.ui_rl_video)
            lessonsIcon = itemView.findViewById(R.id.ui_iv_lessons)
            videoIcon = itemView.findViewById(R.id.ui_iv_video)
            lessonsFrame = itemView.findViewById(R.id.ui_fl_lessons)
            videoFrame = itemView.findViewById(R.id.ui_fl_video)
            // back button
            backButton = itemView.findViewById(R.id.ui_bt_back_from_units)
            backIcon = itemView.findViewById(R.id.ui_iv_back_from_units)
            // navigation bar and done button
            navBar = itemView.findViewById(R.id.ui_ll_nav_bar)
            doneButton = itemView.findViewById(R.id.ui_kms_done_button)
            doneText = itemView.findViewById(R.id.ui_kms_done_text)
        }

        // sets content to holder
        fun bind(targetLangISO: String, level: CourseRecord, context: Context,
                 dashboardType: DashboardType, km_travelled: Int) {
            // level image
            val levelImagePath: Any? =
                LanguageHelper.findLevelImage(
                    context, targetLangISO, "beginner",
                    level.levelIndex
                )
            // now show image
            Glide.with(context)
                .load(levelImagePath).centerCrop().into(levelImage!!)
            // level name
            cityText?.setText(level.city)
            // travelled km
            doneText?.setText("$km_travelled km")
            // active dashboard
            when(dashboardType){
                // LESSONS highlights the lessons icon. Any other type highlights the video icon,
                // and the only other type is TRAVEL. Only the active icon replays click_push, and
                // it does so on every bind.
                DashboardType.LESSONS -> {
                    // lessons
                    lessonsIcon?.setImageResource(R.drawable.bag_grammar_active)
                    lessonsFrame?.setVisibility(View.VISIBLE)
                    // inactive video
                    videoIcon?.setImageResource(R.drawable.ic_plane_2_inactive)
                    videoFrame?.setVisibility(View.INVISIBLE)
                    // animation
                    val lessonsAnim: Animation = AnimationUtils.loadAnimation(
                        context,
                        R.anim.click_push
                    )
                    lessonsIcon?.startAnimation(lessonsAnim)
                }
                else -> {
                    // inactive lessons
                    lessonsIcon?.setImageResource(R.drawable.bag_grammar_inactive)
                    lessonsFrame?.setVisibility(View.INVISIBLE)
                    // video
                    videoIcon?.setImageResource(R.drawable.ic_plane_2_black)
                    videoFrame?.setVisibility(View.VISIBLE)
                    // animation
                    val videoAnim: Animation = AnimationUtils.loadAnimation(context, R.anim.click_push)
                    videoIcon?.startAnimation(videoAnim)
                }
            }
        }// bind
    }

    // ----------------------------------------
    // Inner classes and interfaces
    //
    // dashboard - click listener interface
    interface DashClickListener
    // navigation listener interface
    interface NavigationListener {
        /**
         * Both are optional at the call site. With no listener set, back and done taps do nothing.
         */
        fun onBackClicked()
        fun onDoneClicked()
    }
    // level click listener
    interface LevelClickListener
    // dashtype level listener
    interface DashTypeListener {
        /**
         * Receives the type the user tapped. The header does not change dashboardType by itself.
         */
        fun onDashTypeChanged(dashboardType: DashboardType)
    }
}// class adapter
