/*
 * Shows a searchable, sortable list of study items for the current course (beginner words or
 * expressions under vocabulary, grammar chapters, or pronunciation units) in a RecyclerView driven
 * by BagAdapter. onCreate reads the current language and level, loads the vocabulary list and
 * builds the adapter, whose click listener routes reset, search, tap and filter events back into
 * this activity. Each data type keeps a full list, loaded once by loadData, and a filtered list;
 * the filtered flag decides which one refreshView hands to the adapter. A search rebuilds the
 * filtered list from the full one, while the filter screen returns a sort order and knowledge
 * level through onActivityResult, which passes them to sortItems.
 */
package com.jalranix.app_fr.Activity

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.BagAdapter
import base.BaseActivity
import app.billing.ViewIds
import com.jalranix.app_fr.R
import app.model.Chapter
import app.model.Expression
import app.model.Language
import app.model.UnitProgress
import app.model.VocabWord
import app.progress.GrammarRepository
import app.progress.LanguageHelper
import app.progress.LessonFactory
import app.progress.PronunciationLoader
import app.progress.UserUnitRepository
import app.progress.VocabularyLoader
import app.progress.getSettings
import app.progress.hideKeyboard
import app.progress.log
import app.progress.normalizeText
import java.util.Locale

class BagActivity : BaseActivity() {
    /**
     * Null until setupRecycler runs, so every adapter?. call made before that does nothing.
     */
    private var adapter: BagAdapter? = null

    // Data Sources
    private var beginnerWords: ArrayList<VocabWord>? = null
    private val filteredBeginnerWords = ArrayList<VocabWord>()

    private var vocabularyWords: ArrayList<Expression>? = null
    private val filteredVocabularyWords = ArrayList<Expression>()

    private var grammarItems: ArrayList<Chapter>? = null
    private val filteredGrammarItems = ArrayList<Chapter>()

    private var pronunciationItems: ArrayList<UnitProgress>? = null
    private val filteredPronunciationItems = ArrayList<UnitProgress>()

    // Counts
    private var beginnerCount = 0
    private var vocabularyCount = 0
    private var grammarCount = 0
    private var pronunciationCount = 0

    // State
    private var filtered = false
    /**
     * Size of the list that was on screen just before the latest search or sort. Example: with 120
     * words, a search leaving 8 and then a second search, the second search records 8.
     */
    private var resultCount = 0
    /**
     * Stays -1 until the first item tap.
     */
    private var selectedPosition = -1

    /**
     * onCreate sets this to VOCABULARY, and loadData, refreshView, filterItems and sortItems all
     * branch on it.
     */
    private var currentType: BagAdapter.DataSetType = BagAdapter.DataSetType.VOCABULARY
    /**
     * Either "search" or "sort", set by the last of filterItems or sortItems and passed to the
     * adapter with filtered data.
     */
    private var sourceMode = "search"

    /**
     * Current sort choices, sent to the filter screen as its starting values; resetFilterState
     * sets them to "" and -1, so after onCreate the screen receives -1 rather than 3.
     */
    private var sortOrder = ""
    private var knowledgeLevel = 3

    private var settings = Language()
    /**
     * Compared with "beginner" to choose between beginnerWords and vocabularyWords throughout the
     * activity.
     */
    private var level = ""

    companion object {
    }

    /**
     * Records the tapped position and reads the knowledge level of the tapped item.
     */
    private fun playItem(position: Int, type: BagAdapter.DataSetType) {
        // Uses the RecyclerView as the anchor view, so a keyboard left open by the search field
        // closes when an item is tapped.
        findViewById<RecyclerView?>(ViewIds.bagRecyclerView)?.let { hideKeyboard(it) }

        // The position indexes the filtered list when a search or sort is active and the full list
        // otherwise, matching what the adapter is showing.
        selectedPosition = position

        // Branches on currentType rather than on the type argument; only vocabulary and
        // pronunciation items carry a knowledge level here.
        when (currentType) {
            BagAdapter.DataSetType.VOCABULARY -> {
                val knowledgeLevel = if (filtered)
                    filteredBeginnerWords[selectedPosition].knowledgeLevel
                else
                    beginnerWords!![selectedPosition].knowledgeLevel
            }

            BagAdapter.DataSetType.PRONUNCIATION -> {
                val knowledgeLevel =
                    if (filtered)
                        filteredPronunciationItems[selectedPosition].knowledgeLevel
                    else
                        pronunciationItems!![selectedPosition].knowledgeLevel
            }

            else -> {}
        }
    }

    private fun goBack() {
        onBackPressed()
    }

    /**
     * Runs when the adapter reports that search was closed: it hides the loading row, puts the
     * full list back if a search or sort was active, and scrolls to the first row.
     */
    private fun refreshList() {
        adapter?.hideLoading()

        if (filtered) {
            resetFilterState()
            refreshView()
        }

        findViewById<RecyclerView?>(ViewIds.bagRecyclerView)?.let {
            it.layoutManager?.scrollToPosition(0)
        }
    }

    /**
     * Shows the loading indicator.
     */
    private fun notifyTypeChanged(type: BagAdapter.DataSetType) {
        adapter?.showLoading()
    }

    /**
     * Drops every search and sort and shows the full list; refreshView loads that list only if it
     * is still null.
     */
    private fun reloadAll() {
        resetFilterState()
        refreshView()
    }

    /**
     * A null or empty query leaves the current list and the filtered state unchanged.
     */
    private fun searchIfNotEmpty(query: String?, type: BagAdapter.DataSetType) {
        if (query == null || query.isEmpty()) return
        filterItems(query)
    }

    /**
     * Sends the current sort choices so the filter screen can show them; 1001 is the request code
     * onActivityResult checks before applying the result.
     */
    private fun openFilters(position: Int, type: BagAdapter.DataSetType) {
        var intent = Intent(this, Activity_Filters::class.java)
        intent.putExtra("sortOrder", sortOrder)
        intent.putExtra("sortKnowledgeLevel", knowledgeLevel)
        startActivityForResult(intent, 1001)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Setting the full lists to null makes the next loadData fetch them again.
     */
    private fun clearLists() {
        if (beginnerWords != null) beginnerWords = null
        filteredBeginnerWords.clear()

        if (vocabularyWords != null) vocabularyWords = null
        filteredVocabularyWords.clear()

        if (grammarItems != null) grammarItems = null
        filteredGrammarItems.clear()

        if (pronunciationItems != null) pronunciationItems = null
        filteredPronunciationItems.clear()
    }

    /**
     * Clears all active search/filter criteria and clears out filtered lists.
     */
    private fun resetFilterState() {
        filtered = false
        knowledgeLevel = -1
        sortOrder = ""

        filteredPronunciationItems.clear()
        filteredGrammarItems.clear()
        filteredBeginnerWords.clear()
        filteredVocabularyWords.clear()
    }

    /**
     * Needs loadData to have filled the vocabulary list that matches the level first, otherwise
     * the !! throws; the adapter is always built from vocabulary data because onCreate sets that
     * type before calling this.
     */
    private fun setupRecycler() {
        adapter =
            if (level == "beginner")
                BagAdapter(this, currentType, beginnerWords!!, beginnerCount, grammarCount, settings, level)
            else
                BagAdapter(
                    this,
                    currentType,
                    vocabularyWords!!,
                    vocabularyCount,
                    grammarCount,
                    settings,
                    level
                )

        // Each adapter event maps to exactly one activity method; selection counts are ignored.
        adapter?.setClickListener(object : BagAdapter.BagClickListener {
            override fun onResetClick() {
                reloadAll()
            }

            override fun onSearchClosed() {
                refreshList()
            }

            // An item click opens the filter screen, while a tap (onItemTap) records the position
            // instead.
            override fun onItemClick(position: Int, type: BagAdapter.DataSetType) {
                openFilters(position, type)
            }

            override fun onItemSelected(selectedCount: Int, type: BagAdapter.DataSetType) {
            }

            override fun onItemTap(position: Int, type: BagAdapter.DataSetType) {
                playItem(position, type)
                return
            }

            override fun onHeaderClick() {
                goBack()
            }

            override fun onSearchStarted(type: BagAdapter.DataSetType) {
                notifyTypeChanged(type)
            }

            override fun onSearchQuery(query: String, type: BagAdapter.DataSetType) {
                searchIfNotEmpty(query, type)
                return
            }
        })

        // All three lookups find the same view; the adapter is attached last, after the layout
        // manager.
        val layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView?>(ViewIds.bagRecyclerView)?.let { it.layoutManager = layoutManager }
        findViewById<RecyclerView?>(ViewIds.bagRecyclerView)?.let { it.setHasFixedSize(true) }
        findViewById<RecyclerView?>(ViewIds.bagRecyclerView)?.let { it.adapter = adapter }
    }

    /**
     * Each branch loads only when its list is null, so the repeated calls from refreshView load
     * once; beginner courses read a fixed word list, others build a lesson from the number of
     * units the user has stored for the course.
     */
    fun loadData() {
        when (currentType) {
            BagAdapter.DataSetType.VOCABULARY -> {
                if (level == "beginner") {
                    if (beginnerWords == null) {
                        val loader = VocabularyLoader(this)
                        beginnerWords = loader.getVocabulary()
                        beginnerCount = beginnerWords!!.size
                    }
                } else {
                    if (vocabularyWords == null) {
                        val db = UserUnitRepository(this)
                        val totalLessonsSeen =
                            db.countUserUnitsForLang(settings.courseName)
                        val lessonFactory = LessonFactory(this)
                        vocabularyWords =
                            lessonFactory.buildFirstUnitsLesson(totalLessonsSeen)
                        vocabularyCount = vocabularyWords!!.size
                    }
                }
            }

            BagAdapter.DataSetType.GRAMMAR -> {
                if (grammarItems == null) {
                    val grammarRepo = GrammarRepository(this)
                    grammarItems = grammarRepo.getGrammar()
                    grammarCount = grammarItems!!.size
                }
            }

            BagAdapter.DataSetType.PRONUNCIATION -> {
                if (pronunciationItems == null) {
                    val loader = PronunciationLoader(this)
                    pronunciationItems = loader.getPronunciations()
                    pronunciationCount = pronunciationItems!!.size
                }
            }

            else -> {}
        }
    }

    /**
     * Filters the current active list based on a search query.
     */
    fun filterItems(query: String) {
        // Matching lowercases the query and each field after normalizeText and checks for a
        // substring, so the query "AT" matches the source word "cat".
        sourceMode = "search"
        val cleanedQuery = normalizeText(query).lowercase(Locale.getDefault())

        // --- Logic for Vocabulary (Beginner vs Advanced) ---
        if (currentType == BagAdapter.DataSetType.VOCABULARY) {
            if (level == "beginner") {
                // Read before resetFilterState clears the filtered lists, otherwise a filtered
                // count would always read 0.
                resultCount =
                    if (filtered) filteredBeginnerWords.size else beginnerWords!!.size

                // Every search starts again from the full list instead of narrowing the previous
                // results, and it also discards the sort choices.
                resetFilterState()

                // Collect results into a local list first
                val results = ArrayList<VocabWord>()
                for (word in beginnerWords!!) {
                    val target = normalizeText(word.targetWords).lowercase(Locale.getDefault())
                    val source = normalizeText(word.sourceWord).lowercase(Locale.getDefault())

                    // A word matches if either its target or its source text contains the query.
                    if (target.contains(cleanedQuery) || source.contains(cleanedQuery)) {
                        results.add(word)
                    }
                }
                filteredBeginnerWords.addAll(results)
            } else {
                resultCount =
                    if (filtered) filteredVocabularyWords.size else vocabularyWords!!.size

                resetFilterState()

                val results = ArrayList<Expression>()
                for (entry in vocabularyWords!!) {
                    val target = normalizeText(entry.targetExpression).lowercase(Locale.getDefault())
                    val source = normalizeText(entry.sourceExpression).lowercase(Locale.getDefault())

                    if (target.contains(cleanedQuery) || source.contains(cleanedQuery)) {
                        results.add(entry)
                    }
                }
                filteredVocabularyWords.addAll(results)
            }
            // Set after resetFilterState has turned it off, so refreshView shows the results even
            // when nothing matched.
            filtered = true
        }

        // --- Logic for Grammar ---
        if (currentType == BagAdapter.DataSetType.GRAMMAR) {
            resultCount =
                if (filtered) filteredGrammarItems.size else grammarItems!!.size
            resetFilterState()

            val results = ArrayList<Chapter>()
            for (item in grammarItems!!) {
                val title = normalizeText(item.title).lowercase(Locale.getDefault())
                if (title.contains(cleanedQuery)) {
                    results.add(item)
                }
            }
            filteredGrammarItems.addAll(results)
            filtered = true
        }

        // --- Logic for Pronunciation ---
        if (currentType == BagAdapter.DataSetType.PRONUNCIATION) {
            resultCount =
                if (filtered) filteredPronunciationItems.size else pronunciationItems!!.size
            resetFilterState()

            val results = ArrayList<UnitProgress>()
            for (item in pronunciationItems!!) {
                val title = normalizeText(item.title).lowercase(Locale.getDefault())
                if (title.contains(cleanedQuery)) {
                    results.add(item)
                }
            }
            filteredPronunciationItems.addAll(results)
            filtered = true
        }

        refreshView()
    }


    /**
     * Applies the filter screen's choices. Beginner vocabulary keeps only words at the chosen
     * level and may sort that copy; other vocabulary is not filtered by level, and the
     * alphabetical option sorts the full list in place, so its order also changes once the filters
     * are cleared.
     */
    fun sortItems(_sortOrder: String, knowldgeLevel: Int) {
        findViewById<RecyclerView?>(ViewIds.bagRecyclerView)?.let {
            hideKeyboard(it)
        }

        sourceMode = "sort"
        sortOrder = _sortOrder
        knowledgeLevel = knowldgeLevel

        if (level == "beginner") {
            if (currentType == BagAdapter.DataSetType.VOCABULARY) {
                // If the full list is empty, nothing changes except the stored sort choices, and
                // the current view is redrawn.
                if (beginnerWords!!.isNotEmpty()) {
                    // Sorting starts from the full list, not from search results. Only items whose
                    // knowledgeLevel equals the chosen level are kept (all of them when none is chosen).
                    val sourceData = beginnerWords!!
                    // Captured before the filtered list is cleared, the same way filterItems
                    // captures it.
                    resultCount =
                        if (filtered) filteredBeginnerWords.size else sourceData.size
                    filtered = true
                    filteredBeginnerWords.clear()

                    val tempFiltered = ArrayList<VocabWord>()
                    for (w in sourceData) {
                        if (knowledgeLevel == -1 || w.knowledgeLevel == knowledgeLevel) {
                            tempFiltered.add(w)
                        }
                    }

                    // Example: target words "b", "A", "c" come out as "A", "b", "c" because the
                    // comparator compares uppercase text.
                    if (_sortOrder == "alphabetical") {
                        tempFiltered.sortWith(
                            BeginnerWordComparator()
                        )
                    }
                    filteredBeginnerWords.addAll(tempFiltered)
                }
            }
        } else {
            // Advanced Level
            if (currentType == BagAdapter.DataSetType.VOCABULARY) {
                // The advanced list is used as it is, with no knowledge-level check.
                if (vocabularyWords!!.isNotEmpty()) {
                    val sourceData = vocabularyWords!!
                    resultCount =
                        if (filtered) filteredVocabularyWords.size else sourceData.size
                    filtered = true
                    filteredVocabularyWords.clear()

                    if (_sortOrder == "alphabetical") {
                        sourceData.sortWith(
                            VocabularyWordComparator()
                        )
                    }
                    filteredVocabularyWords.addAll(sourceData)
                }
            }
        }

        // --- Pronunciation Sorting ---
        if (currentType == BagAdapter.DataSetType.PRONUNCIATION) {
            // Pronunciation units are kept only when their level equals knowledgeLevel exactly,
            // with no case for -1.
            if (pronunciationItems!!.isNotEmpty()) {
                val sourceData = pronunciationItems!!
                resultCount =
                    if (filtered) filteredPronunciationItems.size else sourceData.size
                filtered = true
                filteredPronunciationItems.clear()

                val tempFiltered = ArrayList<UnitProgress>()
                for (item in sourceData) {
                    if (item.knowledgeLevel == knowledgeLevel) {
                        tempFiltered.add(item)
                    }
                }

                if (_sortOrder == "alphabetical") {
                    tempFiltered.sortedWith(
                        PronunciationWordComparator()
                    )
                }
                filteredPronunciationItems.addAll(tempFiltered)
            }
        }

        refreshView()
    }

    /**
     * Refreshes the adapter with the appropriate filtered or full dataset based on current type.
     */
    fun refreshView() {
        when (currentType) {
            BagAdapter.DataSetType.VOCABULARY -> {
                if (filtered) {
                    if (level == "beginner") {
                        adapter?.updateData(
                            filtered,
                            currentType,
                            filteredBeginnerWords,
                            beginnerCount,
                            grammarCount,
                            resultCount,
                            sourceMode
                        )
                    } else {
                        adapter?.updateData(
                            filtered,
                            currentType,
                            filteredVocabularyWords,
                            vocabularyCount,
                            grammarCount,
                            resultCount,
                            sourceMode
                        )
                    }
                } else {
                    loadData()
                    if (level == "beginner") {
                        adapter?.updateData(
                            filtered,
                            currentType,
                            beginnerWords!!,
                            beginnerCount,
                            grammarCount
                        )
                    } else {
                        adapter?.updateData(
                            filtered,
                            currentType,
                            vocabularyWords!!,
                            vocabularyCount,
                            grammarCount
                        )
                    }
                }
            }

            BagAdapter.DataSetType.GRAMMAR -> {
                if (filtered) {
                    adapter?.updateData(
                        filtered,
                        currentType,
                        filteredGrammarItems,
                        beginnerCount,
                        grammarCount,
                        resultCount,
                        sourceMode
                    )
                } else {
                    loadData()
                    adapter?.updateData(
                        filtered,
                        currentType,
                        grammarItems!!,
                        beginnerCount,
                        grammarCount
                    )
                }
            }

            BagAdapter.DataSetType.PRONUNCIATION -> {
                if (filtered) {
                    adapter?.updateData(
                        filtered,
                        currentType,
                        filteredPronunciationItems,
                        beginnerCount,
                        grammarCount,
                        resultCount,
                        sourceMode
                    )
                } else {
                    loadData()
                    adapter?.updateData(
                        filtered,
                        currentType,
                        pronunciationItems!!,
                        beginnerCount,
                        grammarCount
                    )
                }
            }

            // Courses have no list here, so the adapter receives an empty, unfiltered list.
            BagAdapter.DataSetType.COURSES -> {
                log(this, "FOLLOW - current type courses")
                adapter?.updateData(false, currentType, arrayListOf<Any>(), beginnerCount, grammarCount)
            }

            else -> {}
        }
    }


    /**
     * Handles results returned from other activities, such as Filter adjustments.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for request 1001 that end with RESULT_OK are applied; cancelling the filter
        // screen keeps the current view.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            val newOrder = data?.getStringExtra("sortOrder")
            // Falls back to 3 when the extra is missing; the value is null only when no data
            // intent came back.
            val newKnowledgeLevel = data?.getIntExtra("sortKnowledgeLevel", 3)

            // A result without a sort order is ignored, even if it carries a knowledge level.
            if (newOrder != null && newKnowledgeLevel != null) {
                sortItems(newOrder, newKnowledgeLevel)
            }
        }
    }

    /**
     * Order matters: settings and level must be read before loadData uses them, and loadData must
     * run before setupRecycler dereferences the vocabulary list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bag)

        settings = getSettings(this).getCurrentLanguage()

        level = LanguageHelper.getLevelFromCode(settings.courseName)

        clearLists()

        // Default starting state
        currentType = BagAdapter.DataSetType.VOCABULARY

        loadData()
        resetFilterState()
        setupRecycler()

        getSettings(this).setBagFlag(false)
    }

    /**
     * Casts both arguments to VocabWord and orders them by uppercase primaryTargetWord; any other
     * type throws ClassCastException and a null argument throws NullPointerException.
     */
    class BeginnerWordComparator : Comparator<Any?> {
        override fun compare(
            obj1: Any?,
            obj2: Any?
        ): Int {
            val vw1 = obj1 as VocabWord?
            val vw2 = obj2 as VocabWord?
            val w1 = vw1!!.primaryTargetWord.uppercase(Locale.getDefault())
            val w2 = vw2!!.primaryTargetWord.uppercase(Locale.getDefault())
            return compareValues(w1, w2)
        }
    }

    /**
     * Orders expressions by uppercase targetExpression, with the same cast and null rules as
     * BeginnerWordComparator.
     */
    class VocabularyWordComparator : Comparator<Any?> {
        override fun compare(
            obj1: Any?,
            obj2: Any?
        ): Int {
            val exp1 = obj1 as Expression?
            val exp2 = obj2 as Expression?
            val w1 = exp1!!.targetExpression.uppercase(Locale.getDefault())
            val w2 = exp2!!.targetExpression.uppercase(Locale.getDefault())
            return compareValues(w1, w2)
        }
    }

    /**
     * Orders units by uppercase code, not by the title that search matches against.
     */
    class PronunciationWordComparator : Comparator<Any?> {
        override fun compare(
            obj1: Any?,
            obj2: Any?
        ): Int {
            val u1 = obj1 as UnitProgress?
            val u2 = obj2 as UnitProgress?
            val w1 = u1!!.code.uppercase(Locale.getDefault())
            val w2 = u2!!.code.uppercase(Locale.getDefault())
            return compareValues(w1, w2)
        }
    }
}
