/*
 * Shows the current level's knowledge cards as a one-column grid and, on demand, a popup listing
 * the expressions of the unit a card links to. onCreate reads language, user and level from the
 * settings and counts the user's units at that level; then setupCardGrid builds the card list
 * before attaching the adapter, whose listener drives the rest. A card tap opens one popup, while
 * review-all starts at card 1 and the popup's linked-unit button steps forward until a
 * congratulations popup. Both popups share the POPUP_OVERLAY frame, and selectedCardIndex,
 * cardCount and showAllCards carry the state between them.
 */
package com.jalranix.app_fr.Activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.KnowledgeCardAdapter
import app.adapters.RevisionAdapter
import base.BaseActivity
import app.billing.ViewIds
import app.model.Expression
import app.model.ExpressionSlot
import app.model.Language
import app.model.UnitViewStats
import app.model.UserAccount
import app.progress.LanguageHelper
import app.progress.LessonFactory
import app.progress.UserUnitRepository
import app.progress.getSettings
import app.progress.log
import com.jalranix.app_fr.R

class Activity_Knowledge_Dash : BaseActivity() {

	/**
	 * Number of distinct cards built by loadKnowledgeCards; it is the upper bound for stepping
	 * through cards in review-all mode.
	 */
	private var cardCount = 0
	/**
	 * Set in onCreate before loadKnowledgeCards runs, because the open/closed test for each card
	 * compares against it.
	 */
	private var unitCount = 0

	private lateinit var user: UserAccount
	private lateinit var languageSystem: Language
	private lateinit var blinkAnimation: Animation
	private lateinit var userUnits: ArrayList<UnitViewStats>
	private lateinit var knowledgeCards: ArrayList<ExpressionSlot>
	private lateinit var cardAdapter: RevisionAdapter

	private var levelIndex       = 1
	/**
	 * Holds a 1-based card number, so every lookup into knowledgeCards subtracts one.
	 */
	private var selectedCardIndex = 0

	/**
	 * True only while walking the cards in review-all mode; it decides what the popup's
	 * linked-unit button does.
	 */
	private var showAllCards = false

	// ═══════════════════════════════════════════════════════════════════════════════════════════════════
	//  ACTIVITY LIFECYCLE
	// ═══════════════════════════════════════════════════════════════════════════════════════════════════

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_knowledge_dash)
		languageSystem        = getSettings(this).getCurrentLanguage()
		user         = getSettings(this).getCurrentUser()
		levelIndex = user.curLevelIndex


		// Must come before setupCardGrid, since unitCount feeds the per-card test in
		// loadKnowledgeCards.
		userUnits         = UserUnitRepository(this).getUserUnitsAtLevel(levelIndex)
		unitCount = userUnits.size
		getSettings(this).setKnowledgeDashOpened(true)

		// Runs before the grid is set up so the popup overlay starts hidden.
		initBlinkAnimation()
		setupCardGrid()

	}

	// ═══════════════════════════════════════════════════════════════════════════════════════════════════
	//  KNOWLEDGE CARD STATE MANAGEMENT
	// ═══════════════════════════════════════════════════════════════════════════════════════════════════

	private fun showLinkedCards(index: Int) {
		this.selectedCardIndex = index
		// The index must be at least 1; a value of 0 would read before the list start and throw.
		val linkedUnitIndex = knowledgeCards[selectedCardIndex - 1].position
		// The lesson name is the course name plus "_link", passed with the source language to
		// build the popup contents.
		val linkName = languageSystem.courseName + "_link"
		val linkedExpressions = LessonFactory(this)
			.buildSimpleLesson(linkedUnitIndex, languageSystem.sourceLanguage, linkName)
		log(this, "FOLLOW - linkedExpressionsnb ${linkedExpressions.size} - linkedUnitIndex $linkedUnitIndex")
		showKnowledgePopup(linkedExpressions)
	}

	private fun goToMainActivity() {
		val intent = Intent(this, Activity_Main_Minimal::class.java)
		startActivity(intent)
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
		// Finishing removes the dashboard from the back stack, so back from the main screen does
		// not return here.
		finish()
	}

	// ═══════════════════════════════════════════════════════════════════════════════════════════════════
	//  INITIALIZATION
	// ═══════════════════════════════════════════════════════════════════════════════════════════════════

	private fun loadKnowledgeCards() {
		// Used to shift a unit's global index into a position within this level.
		val unitsPerLevel = LanguageHelper.getLevelBonus("intermediate")
		val lessonFactory = LessonFactory(this)

		// ── Fetch all unit expressions for this level ──────────────────────────────────────
		val allTuples     = lessonFactory.buildUnitLesson(levelIndex, languageSystem)
		// Holds the grammar codes already turned into cards; only the first expression met for
		// each code yields a card, later duplicates are skipped.
		val usedIds       = ArrayList<Int>()
		knowledgeCards    = ArrayList()
		// Card numbers start at 1 and rise without gaps, matching the 1-based selectedCardIndex.
		var cardOfNumber  = 0
		// One card per linked unit
		for (tp in allTuples) {
			log(this,"FOLLOW - expression ${tp.targetExpression} - linkedUnitIndex ${tp.grammarCode}")
			if (!usedIds.contains(tp.parseGrammarCode())) {
				cardOfNumber++
				// The card is open when its unit lies within the units the user has at this level
				val placeHolderOuid =
					(tp.unitIndex - (levelIndex-1)*unitsPerLevel <= unitCount)
				// Worked example: levelIndex 2, unitsPerLevel 10 and unitIndex 13 give 13 - 10 =
				// 3, so with unitCount 5 the flag is true; with unitIndex 17 it gives 7 and the
				// flag is false.
				knowledgeCards.add(ExpressionSlot(cardOfNumber, languageSystem.sourceLanguage, languageSystem.courseName, tp, tp.parseGrammarCode(), placeHolderOuid))
				usedIds.add(tp.parseGrammarCode())
			}
		}

		cardCount           = knowledgeCards.size
		log(this,"FOLLOW - tbl Level expression size $cardCount - curLevelIndex $levelIndex")
	}

	private fun initBlinkAnimation() {
		// The overlay stays hidden until one of the popup methods fills it.
		val popupOverlay = findViewById<FrameLayout>(ViewIds.POPUP_OVERLAY)
		popupOverlay.visibility = View.GONE
		blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.blink)
	}

	private fun setupCardGrid() {
		val spanCount = 3
		// Must run before the adapter is created, because the adapter receives knowledgeCards and
		// would otherwise see an uninitialised list.
		loadKnowledgeCards()

		cardAdapter = RevisionAdapter(this, levelIndex, languageSystem, knowledgeCards)
		val layoutManager = GridLayoutManager(this, spanCount)
		// The lookup gives every item the full width, so the three-column grid shows one card per
		// row.
		layoutManager.setSpanSizeLookup(GridSpanSizeLookup())

		cardAdapter.setListener(object : RevisionAdapter.RevisionListener {

			override fun onCardClicked(cardNumber: Int) {
				showAllCards = false
				showLinkedCards(cardNumber)
			}

			override fun onReviewAllClicked() {
				showAllCards = true
				// Guarded so an empty level never indexes knowledgeCards; with no cards nothing
				// opens.
				if (cardCount > 0) showLinkedCards(1)

			}

			override fun onBackClicked() {
				goToMainActivity()
			}

		})

		// The safe call skips grid setup if the layout has no view with this id.
		findViewById<RecyclerView>(ViewIds.CARD_GRID)?.apply {
			this.layoutManager = layoutManager
			setHasFixedSize(true)
			this.adapter = cardAdapter
		}
	}

	// ═══════════════════════════════════════════════════════════════════════════════════════════════════
	//  POPUP METHODS
	// ═══════════════════════════════════════════════════════════════════════════════════════════════════

	private fun showAllReviewedPopup() {
		val inflater = layoutInflater
		// Inflated against the overlay for its layout params but not attached; it is added by hand
		// at the end.
		val popupView = inflater.inflate(R.layout.popup_end_default, findViewById<FrameLayout>(ViewIds.POPUP_OVERLAY), false)

		// SET TEXTS

		popupView.findViewById<TextView>(ViewIds.TITLE_MESSAGE).text = getString(R.string.word_congrats)
		popupView.findViewById<TextView>(ViewIds.SUBTITLE).text = getString(R.string.all_cards_reviewed_subtitle)
		popupView.findViewById<TextView>(ViewIds.TEXT_POINTS).text = getString(R.string.all_cards_reviewed_desc1)
		popupView.findViewById<TextView>(ViewIds.TW_TIME).text = getString(R.string.all_cards_reviewed_desc2)

		// With the close button hidden, Continue is the only way out of this popup.
		popupView.findViewById<Button>(ViewIds.BTN_CLOSE).visibility = View.GONE


		popupView.findViewById<Button>(ViewIds.BTN_CONTINUE).setOnClickListener {it ->
			it.startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink))
			// This also clears any knowledge popup still held by the overlay, since this popup is
			// added without clearing it first.
			findViewById<FrameLayout>(ViewIds.POPUP_OVERLAY).removeAllViews()
			findViewById<FrameLayout>(ViewIds.POPUP_OVERLAY).visibility = View.GONE
			findViewById<FrameLayout>(ViewIds.OVERLAY_SCREEN).visibility = View.GONE

		}

		findViewById<FrameLayout>(ViewIds.POPUP_OVERLAY).addView(popupView)
		findViewById<FrameLayout>(ViewIds.POPUP_OVERLAY).visibility = View.VISIBLE
	}

	private fun showKnowledgePopup(cards: ArrayList<Expression>) {
		val inflater = layoutInflater
		val popupView = inflater.inflate(R.layout.popup_knowledge_card, findViewById<FrameLayout>(ViewIds.POPUP_OVERLAY), false)
		// The adapter receives the 1-based selected card number and the size of the list.
		val adapter = KnowledgeCardAdapter(this, selectedCardIndex, cards.size, cards)


		popupView.findViewById<RecyclerView>(ViewIds.CARD_GRID).layoutManager =
			LinearLayoutManager(this)
		popupView.findViewById<RecyclerView>(ViewIds.CARD_GRID).setHasFixedSize(true)
		popupView.findViewById<RecyclerView>(ViewIds.CARD_GRID).adapter = adapter


		// The multi container and its close button appear only in review-all mode.
		if (showAllCards) {
			popupView.findViewById<ConstraintLayout>(ViewIds.MULTI_CONTAINER).visibility = View.VISIBLE
			popupView.findViewById<Button>(ViewIds.BTN_CLOSE_MULTI_POPUP)
				.setOnClickListener {
					// This hides the overlays but leaves the popup view in place; the next
					// showKnowledgePopup call clears it.
					findViewById<FrameLayout>(ViewIds.POPUP_OVERLAY).visibility = View.GONE
					findViewById<FrameLayout>(ViewIds.OVERLAY_SCREEN).visibility = View.GONE
				}
		} else {
			popupView.findViewById<ConstraintLayout>(ViewIds.MULTI_CONTAINER).visibility = View.GONE
		}


		// In review-all mode this button moves to the next card; in single-card mode it closes the
		// popup.
		popupView.findViewById<Button>(ViewIds.BTN_LINKED_UNIT)
			.setOnClickListener { it ->
				log(this, "FOLLOW - clicked on ui_bt_linked_unit - show all cards $showAllCards")
				it.startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink))
				if (showAllCards) {
					if (selectedCardIndex < cardCount){
						// Example: with cardCount 4 and selectedCardIndex 2 the index becomes 3
						// and card 3 is checked; at index 4 the else branch shows the all-reviewed
						// popup. The walk also ends early at the first card whose isPlaceholder is
						// false.
						selectedCardIndex++
						if (knowledgeCards[selectedCardIndex - 1].isPlaceholder)
							showLinkedCards(selectedCardIndex)
						else
							showAllReviewedPopup()
					} else {
						showAllReviewedPopup()
					}
				} else {
					findViewById<FrameLayout>(ViewIds.POPUP_OVERLAY).removeAllViews()
					findViewById<FrameLayout>(ViewIds.POPUP_OVERLAY).visibility = View.GONE
					findViewById<FrameLayout>(ViewIds.OVERLAY_SCREEN).visibility = View.GONE
				}
			}

		// Clearing first means only one knowledge popup is ever in the overlay, even when the walk
		// replaces it card after card.
		findViewById<FrameLayout>(ViewIds.POPUP_OVERLAY).removeAllViews()
		findViewById<FrameLayout>(ViewIds.POPUP_OVERLAY).addView(popupView)
		findViewById<FrameLayout>(ViewIds.POPUP_OVERLAY).visibility = View.VISIBLE
		findViewById<FrameLayout>(ViewIds.OVERLAY_SCREEN).visibility = View.VISIBLE
	}

	// ═══════════════════════════════════════════════════════════════════════════════════════════════════
	//  INNER CLASSES
	// ═══════════════════════════════════════════════════════════════════════════════════════════════════

	class GridSpanSizeLookup : GridLayoutManager.SpanSizeLookup() {
		/**
		 * The returned 3 equals spanCount in setupCardGrid; if that count changes, this value must
		 * change with it or items will no longer fill a whole row.
		 */
		override fun getSpanSize(position: Int): Int {
			// Every item spans all three columns
			return 3
		}}
}
