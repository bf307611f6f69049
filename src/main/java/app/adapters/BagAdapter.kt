/*
 * Drives a RecyclerView that shows a header image row, a search or empty row, and then one row per
 * entry of a vocabulary, grammar or pronunciation list. getItemViewType picks the row kind from
 * the position, the loading flag, the list size and the filter flag, and onBindViewHolder follows
 * the same branch order so each cast matches the holder that onCreateViewHolder inflated.
 * updateData swaps the list and filter state and then sends range notifications, and showLoading
 * and hideLoading toggle only the first row. Taps, search queries and resets from every holder go
 * to one BagClickListener kept in the companion object, so setClickListener must run before any
 * row is touched.
 */
package app.adapters

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import app.model.Chapter
import app.model.Expression
import app.model.Language
import app.model.UnitProgress
import app.model.VocabWord
import app.progress.LanguageHelper
import app.progress.hideKeyboard
import com.bumptech.glide.Glide
import com.jalranix.app_fr.R
import java.util.Locale

/**
 * dataSet is untyped, and each row casts its entry according to dataSetType and curLanguageLevel.
 * groupIndex is shown as the learnt count in the header row.
 */
class BagAdapter(
    private val context: Context,
    private var dataSetType: DataSetType,
    private var dataSet: ArrayList<*>,
    private var groupIndex: Int,
    private var itemIndex: Int,
    private var oCurLanguageSystem: Language,
    private var curLanguageLevel: String
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * COURSES has no row type of its own in getItemViewType. It falls into the pronunciation
     * branch there and in onBindViewHolder.
     */
    enum class DataSetType {
        VOCABULARY,
        GRAMMAR,
        PRONUNCIATION,
        COURSES
    }

    // region CONSTANTS
    private var imageType = 0
    private val tabType = 1
    private val titleType = 2
    private val emptyType = 10
    private val searchType = 11
    private val grammarSearchType = 12
    private val vocabularyType = 13
    private val grammarType = 14
    private val pronunciationType = 15
    private val coursesType = 16
    private val blankType = 100
    private val spaceType = 101
    private val sectionTitleType = 999
    /**
     * Position of the search bar, or of the empty-message row when the list is empty and
     * unfiltered.
     */
    private val searchPosition = 1
    /**
     * Rows before the first data entry: the header at 0 and the search row at 1. A data index is
     * the adapter position minus this value.
     */
    private val headerOffset = 2
    // endregion

    // region VARIABLES
    private lateinit var blinkAnimation: Animation

    /**
     * Set by updateData. When true, an empty list still shows the search row instead of the empty
     * message, so the user can change the query.
     */
    private var hasFilter = false
    /**
     * Read by getItemViewType and onBindViewHolder to swap the header row for a blank space row.
     */
    private var loading = false
    /**
     * Compared against "sort" and "search". Under "sort" the search row shows the reset controls
     * instead of the SearchView.
     */
    private var filterType = ""

    /**
     * The listener lives in the companion, so every BagAdapter instance and every nested holder or
     * query listener share the most recently set one. It is lateinit, so a callback fired before
     * setClickListener throws UninitializedPropertyAccessException.
     */
    companion object Holder {
        // Listener shared with the view holders and their search listeners
        private lateinit var bagClickListener: BagClickListener
    }

    /**
     * Replaces the shared listener for all adapter instances, not just this one.
     */
    fun setClickListener(mClickListener: BagClickListener) {
        bagClickListener = mClickListener
    }

    interface BagClickListener {
        fun onHeaderClick()
        fun onItemClick(position: Int, datasetType: DataSetType)
        fun onItemTap(position: Int, datasetType: DataSetType)
        fun onItemSelected(position: Int, datasetType: DataSetType)
        fun onSearchClosed()
        fun onSearchStarted(datasetType: DataSetType)
        fun onSearchQuery(query: String, datasetType: DataSetType)
        fun onResetClick()
    }
    // endregion

    // region PUBLIC FUNCTIONS
    fun showLoading() {
        // The guard avoids redundant rebinds. The range 0..(searchPosition-1) is 0..0, so only row
        // 0 is redrawn, and it switches from the header to the space row.
        if (!loading) {
            loading = true
            for (index in 0..(searchPosition-1)) {
                notifyItemChanged(index)
            }
        }
    }

    /**
     * Mirror of showLoading. Row 0 is redrawn and getItemViewType returns imageType for it again.
     */
    fun hideLoading() {
        if (loading) {
            loading = false
            for (index in 0..(searchPosition-1)) {
                notifyItemChanged(index)
            }
        }
    }

    /**
     * With a filter, only rows from headerOffset on are signalled, first the oldCount old rows and
     * then the new ones. For example, oldCount 5 and 3 new items signal rows 2 to 6 and then rows
     * 2 to 4. If the count is unchanged under a "search" filter, those rows are signalled as
     * changed. Without a filter, the whole list is refreshed.
     */
    fun updateData(filtered: Boolean, newDataSetType: DataSetType, newDataSet: ArrayList<*>, newGroupIndex: Int, newItemIndex: Int, oldCount: Int = 0, _filterType: String = "search") {
        // All fields are assigned before any notification, so getItemCount and getItemViewType
        // already see the new list when RecyclerView asks.
        dataSet = newDataSet
        dataSetType = newDataSetType
        itemIndex = newItemIndex
        groupIndex = newGroupIndex
        hasFilter = filtered
        filterType = _filterType

        if (hasFilter) {
            if (filterType == "sort") {
                // Rebinds the search row so bindSearch can show the sort reset controls and hide
                // the SearchView.
                notifyItemChanged(searchPosition)
            }
            val itemCount = dataSet.size
            // A "sort" filter always takes the remove-and-insert path, even when the count is
            // unchanged, because the order of the rows changed.
            if (itemCount != oldCount || filterType == "sort") {
                if (oldCount > 0) notifyItemRangeRemoved(headerOffset, oldCount)
                notifyItemRangeInserted(headerOffset, itemCount)
            } else notifyItemRangeChanged(headerOffset, itemCount)
        } else {
            notifyDataSetChanged()
        }
    }
    // endregion

    // region INHERITED FUNCTIONS
    override fun getItemCount(): Int {
        // For example, 3 entries give 5 rows (header, search, 3 cells). An empty list still gives
        // 2 rows, so position 1 shows the empty message or the search bar.
        return if (dataSet.size > 0) headerOffset + dataSet.size else headerOffset
    }

    /**
     * Loading only affects row 0. The rest of the decision depends on the list size and hasFilter.
     */
    override fun getItemViewType(position: Int): Int {
        if (loading) {
            if (position == 0) return spaceType
        } else {
            if (position == 0) return imageType
        }
        if (dataSet.size > 0) {
            // The row right after the header holds the search bar
            if (position == searchPosition) {
                // Grammar uses its own search layout, which has no filter or sort reset controls.
                return if (dataSetType == DataSetType.GRAMMAR) grammarSearchType else searchType
            }
            // COURSES and PRONUNCIATION both land in else and share the pronunciation cell.
            return when (dataSetType) {
                DataSetType.VOCABULARY -> vocabularyType
                DataSetType.GRAMMAR -> grammarType
                else -> pronunciationType
            }
        // If nothing returned (list is empty) and a filter is applied, return a search type.
        } else if (hasFilter) {
            // With an empty list, only positions 0 and 1 exist (getItemCount returns 2), so this
            // branch is only reached for row 1.
            return if (dataSetType == DataSetType.GRAMMAR) grammarSearchType else searchType
        // All other cases, return empty view.
        } else {
            // Reached for row 1 when the list is empty and no filter is set. onCreateViewHolder
            // has no explicit case for this value and inflates the empty layout through its final
            // else.
            return emptyType
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Header and grammar-search taps reuse this single instance. It is lateinit, so it must be
        // loaded here before those rows can be tapped. Other rows load a fresh copy per tap.
        blinkAnimation = AnimationUtils.loadAnimation(context, R.anim.blink)
    }

    /**
     * The branches must stay in the same order as getItemViewType, because each holder is cast
     * without a check and a mismatch throws ClassCastException.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (position == 0) {
            if (loading) {
                val holder = viewHolder as SpaceViewHolder
                // Do nothing
            } else {
                val holder = viewHolder as ImageViewHolder
                // groupIndex is passed as the count shown in the header subtitle.
                holder.bindHeader(context, oCurLanguageSystem.targetCode, groupIndex, curLanguageLevel)
                holder.getCloseButton()?.setOnClickListener {
                    holder.getCloseImage()?.startAnimation(blinkAnimation)
                    // The blink starts on the close image while the click comes from the separate
                    // close button.
                    bagClickListener.onHeaderClick()
                }
            }
        } else if (getItemViewType(position) == titleType) {
            val holder = viewHolder as TitleViewHolder
            holder.bindTitle(context, dataSetType, groupIndex)
        } else if (position == searchPosition) {
            // Empty view
            if (dataSet.size <= 0 && !hasFilter) {
                val holder = viewHolder as EmptyViewHolder
                holder.bindEmpty(context, dataSetType)
            } else if (dataSetType == DataSetType.GRAMMAR) {
                val holder = viewHolder as GrammarSearchViewHolder
                holder.bindGrammarSearch(context, dataSetType, hasFilter)
                // The close-button listener is attached only when the search opens, because
                // search_close_btn is the standard close view inside the appcompat SearchView's
                // own layout.
                holder.getSearchView()?.setOnSearchClickListener { v ->
                    holder.getSearchView()?.startAnimation(blinkAnimation)
                    bagClickListener.onSearchStarted(dataSetType)
                    val closeButton = v.findViewById<View>(R.id.search_close_btn) as ImageView
                    closeButton.setOnClickListener { v ->
                        holder.getSearchView()?.onActionViewCollapsed()
                        bagClickListener.onSearchClosed()
                        holder.getSearchView()?.let { hideKeyboard(it) }
                        holder.getSearchView()?.clearFocus()
                    }
                }
            // Vocabulary and pronunciation
            } else {
                val holder = viewHolder as SearchViewHolder
                // Each bind installs new query and close listeners on the SearchView, replacing
                // those from earlier binds of this holder.
                holder.bindSearch(context, position, dataSetType, hasFilter, filterType)
                holder.getFilterIcon()?.setOnClickListener { v ->
                    val blinkAnimation = AnimationUtils.loadAnimation(context, R.anim.blink)
                    holder.getFilterIcon()?.startAnimation(blinkAnimation)
                    // The reported position is the adapter position of the search row
                    // (searchPosition, 1), not a data index.
                    bagClickListener.onItemClick(position, dataSetType)
                }
                holder.getSearchView()?.setOnSearchClickListener { v ->
                    holder.getFilterIcon()?.visibility = View.GONE
                    if (dataSetType == DataSetType.VOCABULARY)
                        // The hint is chosen here, when the search opens, because bindSearch does
                        // not set one. Pronunciation and courses both get the pronunciation hint.
                        holder.getSearchView()?.queryHint = context.getString(R.string.bag_voc_search)
                    else
                        holder.getSearchView()?.queryHint = context.getString(R.string.bag_pronunciation_search)

                    val blinkAnimation = AnimationUtils.loadAnimation(context, R.anim.blink)
                    holder.getSearchView()?.startAnimation(blinkAnimation)
                    bagClickListener.onSearchStarted(dataSetType)
                    val closeButton = v.findViewById<View>(R.id.search_close_btn) as ImageView
                    closeButton.setOnClickListener { v ->
                        holder.getSearchView()?.onActionViewCollapsed()
                        holder.getFilterIcon()?.visibility = View.VISIBLE
                        bagClickListener.onSearchClosed()
                        holder.getSearchView()?.let { hideKeyboard(it) }
                        holder.getSearchView()?.clearFocus()
                    }
                }
                // The reset button is only visible under a "sort" filter, as set in bindSearch.
                holder.getSortResetButton()?.setOnClickListener {
                    bagClickListener.onResetClick()
                }
            }
        // Cell
        } else {
            // For example, position 4 maps to dataSet[2], because the header and search rows come
            // first.
            val index = position - headerOffset
            when (dataSetType) {
                DataSetType.VOCABULARY -> {
                    val holder = viewHolder as VocabularyViewHolder
                    // At the "beginner" level, dataSet must hold VocabWord entries, and at any
                    // other level Expression entries. Otherwise the cast throws.
                    if (curLanguageLevel == "beginner")
                        holder.bindVocabulary(dataSet[index] as VocabWord)
                    else
                        holder.bindExpression(dataSet[index] as Expression)
                }

                DataSetType.GRAMMAR -> {
                    val holder = viewHolder as GrammarViewHolder
                    holder.bindGrammar(index, dataSet[index] as Chapter)
                    holder.getTopLayout()?.setOnClickListener { v ->
                        val blinkAnimation = AnimationUtils.loadAnimation(context, R.anim.blink)
                        holder.getTopLayout()?.startAnimation(blinkAnimation)
                        // The callback receives the data index, not the adapter position.
                        bagClickListener.onItemSelected(index, dataSetType)
                    }
                }
                else -> {
                    val holder = viewHolder as PronunciationViewHolder
                    // For COURSES this branch also runs, so the list must then hold UnitProgress
                    // entries for the cast to succeed.
                    holder.bindPronunciation(context, index, dataSetType, dataSet[index] as UnitProgress)
                    holder.getBubbleImage()?.setOnClickListener {
                        // The bubble reports a tap, while the rest of the row reports a selection,
                        // so the listener can tell them apart.
                        bagClickListener.onItemTap(index, dataSetType)
                    }
                    holder.getTopLayout()?.setOnClickListener { v ->
                        val blinkAnimation = AnimationUtils.loadAnimation(context, R.anim.blink)
                        holder.getTopLayout()?.startAnimation(blinkAnimation)
                        bagClickListener.onItemSelected(index, dataSetType)
                    }
                }
            }
        }
    }

    /**
     * Any view type not matched here, including emptyType, inflates the empty layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        if (viewType == imageType) {
            val v = inflater.inflate(R.layout.cell_bag_image, parent, false)
            return ImageViewHolder(v)
        } else if (viewType == tabType) {
            val v = inflater.inflate(R.layout.cell_bag_tab, parent, false)
            return TabViewHolder(v)
        } else if (viewType == titleType) {
            val v = inflater.inflate(R.layout.cell_bag_title, parent, false)
            return TitleViewHolder(v)
        } else if (viewType == vocabularyType) {
            val v = inflater.inflate(R.layout.cell_bag_vocabulary_2, parent, false)
            return VocabularyViewHolder(v)
        } else if (viewType == grammarType) {
            val v = inflater.inflate(R.layout.cell_bag_grammar, parent, false)
            return GrammarViewHolder(v)
        } else if (viewType == pronunciationType) {
            val v = inflater.inflate(R.layout.cell_bag_pronunciation, parent, false)
            return PronunciationViewHolder(v)
        } else if (viewType == searchType) {
            val v = inflater.inflate(R.layout.cell_bag_search, parent, false)
            return SearchViewHolder(v)
        } else if (viewType == grammarSearchType) {
            val v = inflater.inflate(R.layout.cell_bag_search_grammar, parent, false)
            return GrammarSearchViewHolder(v)
        } else if (viewType == blankType) {
            val v = inflater.inflate(R.layout.cell_bag_blank, parent, false)
            return BlankViewHolder(v)
        } else if (viewType == spaceType) {
            val v = inflater.inflate(R.layout.cell_bag_space, parent, false)
            return SpaceViewHolder(v)
        }  else if (viewType == coursesType) {
            val v = inflater.inflate(R.layout.cell_bag_courses, parent, false)
            return CoursesViewHolder(v)
        } else {
            val v = inflater.inflate(R.layout.cell_bag_empty, parent, false)
            return EmptyViewHolder(v)
        }
    }
    // endregion

    // region INTERNAL CLASSES
    internal class BlankViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    }

    internal class SpaceViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    }

    /**
     * Finds the courses image and button in cell_bag_courses.
     */
    internal class CoursesViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private var coursesImage: ImageView? = null
        private var coursesButton: Button? = null

        init {
            coursesImage = v.findViewById<ImageView>(R.id.ui_iv_courses_inner)
            coursesButton = v.findViewById<Button>(R.id.ui_bt_go_courses_bag)
        }
    }

    /**
     * Header row: a level image, a learnt-count subtitle, and a close button overlaid by a close
     * image.
     */
    internal class ImageViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private var topImage: ImageView? = null
        private var titleView: TextView? = null
        private var subtitleView: TextView? = null
        private var closeImage: ImageView? = null
        private var closeButton: Button? = null

        init{
            topImage = v.findViewById<ImageView>(R.id.ui_iv_image_top)
            titleView = v.findViewById<TextView>(R.id.ui_tv_title)
            subtitleView = v.findViewById<TextView>(R.id.ui_tv_subtitle)
            closeImage = v.findViewById<ImageView>(R.id.ui_iv_close)
            closeButton = v.findViewById<Button>(R.id.ui_bt_close)
        }

        fun bindHeader(context: Context, targetLangISO: String, count: Int, curLanguageLevel: String) {
            // The count is prefixed to a "words learnt" string at the "beginner" level and to a
            // "phrases learnt" string otherwise. For example, count 12 yields "12 " followed by
            // the resource text.
            if (curLanguageLevel == "beginner") subtitleView?.text = count.toString() + " " + context.getString(R.string.bag_head_words_learnt)
            else subtitleView?.text = count.toString() + " " + context.getString(R.string.bag_head_phrases_learnt)

            // LanguageHelper picks the image from the target language code and the level.
            val level = LanguageHelper.findLevelImage(context, targetLangISO, curLanguageLevel, 1)
            // topImage is asserted non-null, so the inflated layout must contain ui_iv_image_top
            // or this throws.
            Glide.with(context).load(level).centerCrop().into(topImage!!)
        }

        fun getCloseButton(): Button? {
            return closeButton
        }

        fun getCloseImage(): ImageView? {
            return closeImage
        }
    }

    /**
     * Holds one layout, icon and frame for each of the four sections, looked up from cell_bag_tab.
     */
    internal class TabViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private var vocabularyTab: RelativeLayout? = null
        private var grammarTab : RelativeLayout? = null
        private var pronunciationTab : RelativeLayout? = null
        private var coursesTab : RelativeLayout? = null

        private var vocabularyIcon: ImageView? = null
        private var grammarIcon: ImageView? = null
        private var pronunciationIcon: ImageView? = null
        private var coursesIcon: ImageView? = null

        private var vocabularyFrame: FrameLayout? = null
        private var grammarFrame: FrameLayout? = null
        private var pronunciationFrame: FrameLayout? = null
        private var coursesFrame: FrameLayout? = null

        init {
            vocabularyTab = v.findViewById<RelativeLayout>(R.id.ui_rl_vocabulary)
            grammarTab = v.findViewById<RelativeLayout>(R.id.ui_rl_grammar)
            pronunciationTab = v.findViewById<RelativeLayout>(R.id.ui_rl_pronunciation)
            coursesTab = v.findViewById<RelativeLayout>(R.id.ui_rl_courses)

            vocabularyIcon = v.findViewById<ImageView>(R.id.ui_iv_vocabulary)
            grammarIcon = v.findViewById<ImageView>(R.id.ui_iv_grammar)
            pronunciationIcon = v.findViewById<ImageView>(R.id.ui_iv_pronunciation)
            coursesIcon = v.findViewById<ImageView>(R.id.ui_iv_courses)

            vocabularyFrame = v.findViewById<FrameLayout>(R.id.ui_fl_vocabulary)
            grammarFrame = v.findViewById<FrameLayout>(R.id.ui_fl_grammar)
            pronunciationFrame = v.findViewById<FrameLayout>(R.id.ui_fl_pronunciation)
            coursesFrame = v.findViewById<FrameLayout>(R.id.ui_fl_courses)
        }
    }

    internal class TitleViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private var titleUnit: TextView? = null
        private var subtitleUnit: TextView? = null
        private var subtitleView: TextView? = null

        init {
            titleUnit = v.findViewById<TextView>(R.id.ui_tv_title_unit)
            subtitleUnit = v.findViewById<TextView>(R.id.ui_tv_subtitle_unit)
            // Uses the nullable findViewById type. The assignments below go through safe calls, so
            // a missing view is skipped.
            subtitleView = v.findViewById<TextView?>(R.id.ui_tv_subtitle)
        }

        /**
         * Sets a two-part title per data type and a subtitle of the count followed by the "words
         * learnt" string, whatever the type. COURSES uses literal text instead of resources.
         */
        fun bindTitle(context: Context, dataSetType: DataSetType, count: Int) {
            var title1: String
            var title2: String
            when (dataSetType) {
                DataSetType.VOCABULARY -> {
                    title1 = context.getString(R.string.bag_voc_title_part_1)
                    title2 = context.getString(R.string.bag_voc_title_part_2)
                }
                DataSetType.GRAMMAR -> {
                    title1 = context.getString(R.string.bag_grammar_title_part_1)
                    title2 = context.getString(R.string.bag_grammar_title_part_2)
                }
                DataSetType.COURSES -> {
                    title1 = "cours"
                    title2 = "particuliers"
                }
                else -> {
                    title1 = context.getString(R.string.bag_pronunciation_title_part_1)
                    title2 = context.getString(R.string.bag_pronunciation_title_part_2)
                }
            }
            subtitleView?.text = count.toString() + " " + context.getString(R.string.bag_head_words_learnt)
            titleUnit?.text = title1
            subtitleUnit?.text = title2
        }
    }

    internal class SearchViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private var searchView: SearchView? = null
        private var filterIcon: ImageView? = null
        private var sortResetButton: Button? = null
        private var sortResetIcon: ImageView? = null
        private var sortResetText: TextView? = null
        private var searchText: TextView? = null

        init {
            searchView = v.findViewById<SearchView>(R.id.ui_searchView)
            filterIcon = v.findViewById<ImageView>(R.id.ui_iv_filter)
            sortResetButton = v.findViewById<Button>(R.id.ui_bt_sort_reset)
            sortResetIcon = v.findViewById<ImageView>(R.id.ui_iv_sort_reset)
            sortResetText = v.findViewById<TextView>(R.id.ui_tv_sort_reset)
            searchText = v.findViewById<TextView>(R.id.search_src_text)
        }

        fun bindSearch(context: Context, position: Int, type: DataSetType, filtered: Boolean, filterType: String) {
            // The font is loaded inside try, and any exception keeps Typeface.DEFAULT.
            var typeface: Typeface? = Typeface.DEFAULT
            try {
                typeface = ResourcesCompat.getFont(context, R.font.raleway)
            } catch (e: java.lang.Exception) {
                // Keep the default typeface
            }
            searchText?.typeface = typeface
            searchText?.setTextSize(15F)
            searchText?.setTextColor(ContextCompat.getColor(context, R.color.jalranix_blackTxt))

            // Only a "sort" filter swaps the SearchView for the reset icon, button and text.
            // INVISIBLE keeps their space in the layout, so the row height does not change.
            if (filtered && filterType == "sort") {
                sortResetIcon?.visibility = View.VISIBLE
                sortResetButton?.visibility = View.VISIBLE
                sortResetText?.visibility = View.VISIBLE
                searchView?.visibility = View.INVISIBLE
            } else {
                sortResetIcon?.visibility = View.INVISIBLE
                sortResetButton?.visibility = View.INVISIBLE
                sortResetText?.visibility = View.INVISIBLE
                searchView?.visibility = View.VISIBLE
            }

            // The query listener keeps a reference to this holder so submitting can reach the
            // SearchView.
            val searchViewQueryListener = SearchViewQueryListener(type, this)
            searchView?.setOnQueryTextListener(searchViewQueryListener)
            // Returning false lets the SearchView carry out its default close behaviour after the
            // listener is told and the filter icon is shown again.
            searchView?.setOnCloseListener(object : SearchView.OnCloseListener {
                override fun onClose(): Boolean {
                    bagClickListener.onSearchClosed()
                    searchView?.let { hideKeyboard(it) }
                    searchView?.clearFocus()
                    filterIcon?.visibility = View.VISIBLE
                    return false
                }
            })
        }

        fun getFilterIcon(): ImageView? {
            return filterIcon
        }

        fun getSortResetButton(): Button? {
            return sortResetButton
        }

        fun getSearchView(): SearchView? {
            return searchView
        }

        /**
         * Every text change is forwarded, so filtering happens while the user types, not only on
         * submit.
         */
        class SearchViewQueryListener(private val type: DataSetType, private val holder: SearchViewHolder) : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(query: String): Boolean {
                bagClickListener.onSearchQuery(query, type)
                // Returning true marks the change as handled.
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                bagClickListener.onSearchQuery(query, type)
                holder.getSearchView()?.let { hideKeyboard(it) }
                holder.getSearchView()?.requestFocus()
                // Returning false lets the SearchView run its default submit action. Here focus is
                // requested again after the keyboard is hidden, unlike the grammar listener, which
                // clears it.
                return false
            }
        }
    }

    internal class GrammarSearchViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private var searchView: SearchView? = null
        private var searchText: TextView? = null

        init {
            searchView = v.findViewById<SearchView>(R.id.ui_searchView)
            searchText = v.findViewById<TextView>(R.id.search_src_text)
        }

        fun bindGrammarSearch(context: Context, type: DataSetType, filtered: Boolean) {
            // Unlike bindSearch, a failure to load the font is not caught here.
            val typeface = ResourcesCompat.getFont(context, R.font.raleway)
            searchText?.typeface = typeface
            searchText?.setTextSize(15F)
            searchText?.setTextColor(ContextCompat.getColor(context, R.color.jalranix_blackTxt))

            // Without a filter, the query is cleared and the view iconified. With a filter, the
            // typed query and expanded state survive the rebinds that updateData triggers.
            if (!filtered) {
                searchView?.queryHint = context.getString(R.string.bag_grammar_search)
                searchView?.setQuery("", false)
                searchView?.isIconified = true
            }

            val grammarSearchQueryListener = GrammarSearchQueryListener(type, this)
            val grammarSearchCloseListener = object : SearchView.OnCloseListener {
                override fun onClose(): Boolean {
                    bagClickListener.onSearchClosed()
                    searchView?.let { hideKeyboard(it) }
                    searchView?.clearFocus()
                    return false
                }
            }

            searchView?.setOnCloseListener(grammarSearchCloseListener)
            searchView?.setOnQueryTextListener(grammarSearchQueryListener)
        }

        fun getSearchView(): SearchView? {
            return searchView
        }

        /**
         * Same forwarding as SearchViewQueryListener, but submit clears focus instead of
         * requesting it.
         */
        class GrammarSearchQueryListener(private val type: DataSetType, private val holder: GrammarSearchViewHolder) : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(query: String): Boolean {
                bagClickListener.onSearchQuery(query, type)
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                bagClickListener.onSearchQuery(query, type)
                holder.getSearchView()?.let { hideKeyboard(it) }
                holder.getSearchView()?.clearFocus()
                return false
            }
        }
    }

    internal class EmptyViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private var emptyTextView: TextView? = null

        init {
            // The empty message is written into the view with id ui_tv_title_unit in
            // cell_bag_empty.
            emptyTextView = v.findViewById<TextView>(R.id.ui_tv_title_unit)
        }

        /**
         * COURSES and PRONUNCIATION both fall to else and show the pronunciation empty text.
         */
        fun bindEmpty(context: Context, type: DataSetType) {
            when (type) {
                DataSetType.VOCABULARY -> {
                    emptyTextView?.text = context.getString(R.string.bag_voc_empty)
                }
                DataSetType.GRAMMAR -> {
                    emptyTextView?.text = context.getString(R.string.bag_grammar_empty)
                }
                else -> {
                    emptyTextView?.text = context.getString(R.string.bag_pronunciation_empty)
                }
            }
        }
    }

    internal class GrammarViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private var numberText: TextView? = null
        private var ruleText: TextView? = null
        private var topLayout: RelativeLayout? = null

        init {
            numberText = v.findViewById<TextView>(R.id.ui_tv_number)
            ruleText = v.findViewById<TextView>(R.id.ui_tv_title_rule)
            topLayout = v.findViewById<RelativeLayout>(R.id.ui_top_layout)
        }

        fun bindGrammar(position: Int, grammar: Chapter) {
            // Numbers rows from 1. For example, data index 0 shows "1 -".
            numberText?.text = (position + 1).toString() + " -"
            ruleText?.text = grammar.title
        }

        fun getTopLayout(): RelativeLayout? {
            return topLayout
        }
    }

    internal class VocabularyViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private var sourceText: TextView? = null
        private var targetText : TextView? = null
        private var topLayout : ConstraintLayout? = null

        init {
            sourceText = v.findViewById<TextView>(R.id.ui_tv_source_name)
            targetText = v.findViewById<TextView>(R.id.ui_tv_target_name)
            topLayout = v.findViewById<ConstraintLayout>(R.id.ui_top_layout)
        }

        fun bindExpression(expression: Expression) {
            // Upper-cases only a lowercase first character, for example "bonjour" becomes
            // "Bonjour". An empty string is left as is. The source side uses Locale.ROOT and the
            // target side the device default locale.
            sourceText?.let { it.text = expression.sourceExpression.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() } }
            targetText?.let { it.text = expression.targetExpression.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() } }
        }

        fun bindVocabulary(vocabulary: VocabWord) {
            // Single words are shown exactly as stored, with no capitalisation.
            sourceText?.let { it.text = vocabulary.sourceWord }
            targetText?.let { it.text = vocabulary.primaryTargetWord }
        }
    }

    internal class PronunciationViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private var prefixText: TextView? = null
        private var phonemeText: TextView? = null
        private var bubbleImage: ImageView? = null
        private var topLayout: RelativeLayout? = null

        init {
            prefixText = v.findViewById<TextView>(R.id.ui_tv_prefix)
            phonemeText = v.findViewById<TextView>(R.id.ui_tv_phoneme)
            bubbleImage = v.findViewById<ImageView>(R.id.ui_iv_bubble)
            topLayout = v.findViewById<RelativeLayout>(R.id.ui_top_layout)
        }

        /**
         * Sets a fixed prefix and wraps the code in guillemets, then maps knowledge levels 0 to 3
         * to four bubble drawables. Any other level sets no image, so the view keeps whatever it
         * showed before.
         */
        fun bindPronunciation(context: Context, position: Int, type: DataSetType, pronunciation: UnitProgress) {
            prefixText?.text = "le son "
            phonemeText?.text = "« " + pronunciation.code + " »"

            when (pronunciation.knowledgeLevel) {
                0 -> bubbleImage?.setImageResource(R.drawable.bag_bubble_green)
                1 -> bubbleImage?.setImageResource(R.drawable.bag_bubble_orange)
                2 -> bubbleImage?.setImageResource(R.drawable.bag_bubble_pink)
                3 -> bubbleImage?.setImageResource(R.drawable.bag_bubble_white_unselected)
            }
        }

        fun getBubbleImage(): ImageView? {
            return bubbleImage
        }

        fun getTopLayout(): RelativeLayout? {
            return topLayout
        }
    }
    // endregion
}
