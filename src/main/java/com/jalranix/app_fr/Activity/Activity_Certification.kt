/*
 * Shows the certification screen for one certification index and routes the user from it into a
 * lesson, back to the main screen, or through a purchase result. onCreate reads settings and
 * per-part progress counts, then builds a one-column list whose callbacks either leave the screen
 * or open a part description popup. Starting from that popup launches Activity_Lesson with the
 * part and level. Every popup goes through one shared container that each show and hide path
 * clears or toggles. Billing results arrive in onPurchasesUpdated, which records the purchase in
 * settings, consumes it through billingClient and reports the outcome through the same popup path.
 */
package com.jalranix.app_fr.Activity

import app.adapters.CertifAdapter
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseActivity
import app.billing.ViewIds
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.bumptech.glide.Glide
import com.jalranix.app_fr.R
import java.util.Locale
import app.model.Language
import app.model.UserAccount
import app.progress.DebugLog
import app.progress.LanguageHelper
import app.progress.UserUnitRepository
import app.progress.getSettings

class Activity_Certification : BaseActivity(), PurchasesUpdatedListener {

	private var languageSystem = Language()
	private var userProfile = UserAccount()
	/**
	 * Defaults to 1 and is replaced from the intent extra in onCreate. It is then passed to the
	 * adapter, to lesson intents and to the purchase record.
	 */
	private var certificationIndex = 1
	private var adapter: CertifAdapter? = null
	/**
	 * Filled in onCreate from UserUnitRepository. Each count plus one is the highest part of that
	 * section that can be opened.
	 */
	private var writtenProgress = 0
	private var audioProgress = 0
	private var oralProgress = 0
	/**
	 * lateinit, so it has to be assigned before onPurchasesUpdated reaches a consume or query
	 * call.
	 */
	private lateinit var billingClient: BillingClient
	/**
	 * Null until initBlinkAnimation runs. The popup buttons play it when clicked.
	 */
	private var blinkAnimation: Animation? = null

	private fun initBlinkAnimation() {
		// Starts with the popup container hidden so nothing covers the list until a popup is
		// shown.
		findViewById<FrameLayout>(ViewIds.popupContainer).visibility = View.GONE
		blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.blink)
	}

	private fun setupCertificationList() {
		val hasListenTest =
			LanguageHelper.isSupportedPair(languageSystem.sourceLanguage, languageSystem.courseName)
		val level = LanguageHelper.getLevelFromCode(languageSystem.courseName)
		adapter = CertifAdapter(
			this@Activity_Certification, certificationIndex,
			writtenProgress, audioProgress, oralProgress, hasListenTest, level
		)
		// Every item spans all 3 columns, so the grid lays out one item per row.
		val glm = GridLayoutManager(this, 3)
		glm.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
			override fun getSpanSize(position: Int): Int {
				return 3
			}
		})
		val clickListener = object : CertifAdapter.ClickListener {
			override fun onBackClicked() {
				navigateToMain()
			}

			override fun onNextClicked() {
				markCertificationDoneAndExit()
			}

			override fun onLevelSelected(numView: Int, levelView: Int) {
				// Highest part the user may open in the chosen section: one past that section's
				// progress count, or 1 for any other section number.
				val maxLevelView = when (numView) {
					1 -> writtenProgress + 1
					2 -> audioProgress + 1
					3 -> oralProgress + 1
					else -> 1
				}
				// Keep the requested part within the parts already unlocked
				val effectiveLevelView = when {
					// Part 0 picks the furthest reachable part, capped at 3. With writtenProgress
					// 1 the max is 2, so 0 becomes 2. A request above the max drops to it, so 3
					// becomes 2. Other values pass through unchanged.
					levelView == 0 -> if (maxLevelView >= 3) 3 else maxLevelView
					levelView > maxLevelView -> maxLevelView
					else -> levelView
				}
				showPartDescriptionView(numView, effectiveLevelView)
			}
		}

		adapter?.setClickListener(clickListener)
		findViewById<RecyclerView>(ViewIds.certificationList)?.layoutManager = glm
		findViewById<RecyclerView>(ViewIds.certificationList)?.setHasFixedSize(true)
		findViewById<RecyclerView>(ViewIds.certificationList)?.adapter = adapter
	}

	private fun afterSetup() {}

	private fun showPartDescriptionView(partIndex: Int, levelIndex: Int) {
		val inflater = layoutInflater
		// Inflated against the container for layout params but not attached, since addView below
		// attaches it.
		val view = inflater.inflate(
			R.layout.popup_certif_part_desc,
			findViewById<FrameLayout>(ViewIds.popupContainer), false
		)
		val icon = view.findViewById<ImageView>(ViewIds.partDescIcon)
		Glide.with(applicationContext)
			.load(R.drawable.bag)
			.dontAnimate()
			.into(icon)

		// Level 1 shows no unit count. Other levels look up a count by the lesson type matching
		// the part, and any part number besides 1 and 2 is treated as oral.
		val units = when {
			levelIndex == 1 -> 0
			partIndex == 1 -> LanguageHelper.getCertificateUnits("certif_written", 0)
			partIndex == 2 -> LanguageHelper.getCertificateUnits("certif_audio", 0)
			else -> LanguageHelper.getCertificateUnits("certif_oral", 0)
		}
		view.findViewById<TextView>(ViewIds.titleText).text =
			String.format(getString(R.string.certif_part_label), levelIndex.toString())

		// Only levels 1 to 3 fill the two description texts. Any other value leaves the layout's
		// own text.
		when (levelIndex) {

			1 -> {
				view.findViewById<TextView>(ViewIds.partDesc1Text).text =
					getString(R.string.certif_part1_desc_p1)
				view.findViewById<TextView>(ViewIds.partDesc2Text).text =
					getString(R.string.certif_part1_desc_p2)
			}

			2 -> {
				view.findViewById<TextView>(ViewIds.partDesc1Text).text =
					getString(R.string.certif_part2_desc_p1)
				view.findViewById<TextView>(ViewIds.partDesc2Text).text =
					String.format(getString(R.string.certif_part2_desc_p2), units)
			}

			3 -> {
				view.findViewById<TextView>(ViewIds.partDesc1Text).text =
					getString(R.string.certif_part3_desc_p1)
				view.findViewById<TextView>(ViewIds.partDesc2Text).text =
					String.format(getString(R.string.certif_part3_desc_p2), units)
			}
		}

		val handler = this@Activity_Certification
		// Dismiss goes through hidePopup, which removes every child of the container, this popup
		// included.
		view.findViewById<Button>(ViewIds.dismissButton).setOnClickListener {
			view.findViewById<ImageView>(ViewIds.dismissIcon).startAnimation(handler.blinkAnimation)
			handler.hidePopup()
		}
		// startPartLesson finishes this activity, so the popup is never hidden on this path.
		view.findViewById<Button>(ViewIds.startButton).setOnClickListener {
			view.findViewById<Button>(ViewIds.startButton).startAnimation(handler.blinkAnimation)
			handler.startPartLesson(partIndex, levelIndex)
		}
		// Added without clearing the container first. showPopup and hidePopup are the calls that
		// remove earlier children.
		findViewById<FrameLayout>(ViewIds.popupContainer).addView(view)
		findViewById<FrameLayout>(ViewIds.popupContainer).visibility = View.VISIBLE
		val slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in_learning)
		findViewById<FrameLayout>(ViewIds.popupContainer).startAnimation(slideUpAnimation)
	}

	private fun showPopup(msg: String, stayOnScreen: Boolean) {
		// Clears any earlier popup so only this message sits in the container.
		findViewById<FrameLayout>(ViewIds.popupContainer).removeAllViews()
		findViewById<FrameLayout>(ViewIds.popupContainer).visibility = View.GONE
		val inflater = layoutInflater
		val view = inflater.inflate(
			R.layout.popup_ok, findViewById<FrameLayout>(ViewIds.popupContainer),
			false
		)
		view.findViewById<TextView>(ViewIds.popupMessage).text =
			msg.capitalize(Locale.ROOT)
		view.findViewById<TextView>(ViewIds.popupTitleText).text =
			getString(R.string.popup_title_information)
		val icon = view.findViewById<ImageView>(ViewIds.popupIcon)
		val requestBuilderStandard = Glide.with(applicationContext)
			.load(R.drawable.bag)
			.centerCrop()
		val builder = requestBuilderStandard.dontAnimate()
		builder.into(icon)
		val handler = this@Activity_Certification
		// With stayOnScreen false, closing the message also leaves for the main screen. The
		// dismiss area below behaves the same way.
		view.findViewById<TextView>(ViewIds.popupOkButton).setOnClickListener { view ->
			handler.findViewById<FrameLayout>(ViewIds.popupContainer)
				.removeAllViews()
			handler.findViewById<FrameLayout>(ViewIds.popupContainer).visibility =
				View.GONE
			if (!stayOnScreen) handler.navigateToMain()
		}
		view.findViewById<FrameLayout>(ViewIds.popupDismissArea).setOnClickListener { view ->
			handler.findViewById<FrameLayout>(ViewIds.popupContainer)
				.removeAllViews()
			handler.findViewById<FrameLayout>(ViewIds.popupContainer).visibility =
				View.GONE
			if (!stayOnScreen) handler.navigateToMain()
		}
		findViewById<FrameLayout>(ViewIds.popupContainer).addView(view)
		findViewById<FrameLayout>(ViewIds.popupContainer).visibility = View.VISIBLE
		val slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in_learning)
		findViewById<FrameLayout>(ViewIds.popupContainer).startAnimation(slideUpAnimation)
	}

	private fun startPartLesson(partIndex: Int, levelIndex: Int) {
		// Clears the pending-lesson flag before leaving for the lesson.
		getSettings(this).setLessonPending(false)
		val questionMode: String
		val lessonType: String
		// Part 1 maps to written, 2 to audio and 3 to oral. Part 3 still uses the written question
		// mode, and any other value sends an empty lesson type.
		when (partIndex) {
			1 -> {
				questionMode = "written"
				lessonType = "certif_written"
			}

			2 -> {
				questionMode = "audio"
				lessonType = "certif_audio"
			}

			3 -> {
				questionMode = "written"
				lessonType = "certif_oral"
			}

			else -> {
				questionMode = "written"
				lessonType = ""
			}
		}
		val intent = Intent(this@Activity_Certification, Activity_Lesson::class.java)
		intent.putExtra("questionMode", questionMode)
		intent.putExtra("lessonType", lessonType)
		intent.putExtra("certifIndex", certificationIndex)
		// The level chosen in the popup travels under the certifPartIndex key.
		intent.putExtra("certifPartIndex", levelIndex)
		startActivity(intent)
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
		finish()
	}

	private fun navigateToMain() {
		val intent = Intent(this, Activity_Main_Minimal::class.java)
		startActivity(intent)
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
		finish()
	}

	private fun markCertificationDoneAndExit() {
		// The done flag is stored before navigating, which then finishes this activity.
		getSettings(this).certificationDone = true
		navigateToMain()
	}

	private fun navigateToSplash() {
		val intent = Intent(this, SplashActivity::class.java)
		startActivity(intent)
		finish()
	}

	private fun hidePopup() {
		findViewById<FrameLayout>(ViewIds.popupContainer).removeAllViews()
		// INVISIBLE rather than GONE, so the empty container keeps its layout space, unlike the
		// other hide paths.
		findViewById<FrameLayout>(ViewIds.popupContainer).visibility = View.INVISIBLE
	}

	private fun showUnlockedMessage() {
		findViewById<FrameLayout>(ViewIds.popupContainer).removeAllViews()
		findViewById<FrameLayout>(ViewIds.popupContainer).visibility = View.GONE
		val message = getString(R.string.certif_unlocked)
		// stayOnScreen true keeps the user on this screen after the unlock message is closed.
		showPopup(message, true)
	}

	override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
		DebugLog.log(this, "FOLLOW - on purchase update result: " + billingResult.responseCode)
		// Codes follow BillingClient.BillingResponseCode: 0 is OK, 1 is USER_CANCELED and 7 is
		// ITEM_ALREADY_OWNED. Every other code falls to the generic error popup.
		val responseCode = billingResult.responseCode
		if (responseCode == 0 && purchases != null) {
			DebugLog.log(
				this,
				"FOLLOW - on purchase update - purchases nb: " + purchases.size
			)
			var token = ""
			// Keeps the token of the last PURCHASED entry and skips other states. If none is
			// purchased, the method returns without showing a popup.
			for (purchase in purchases) {
				if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
					token = purchase.purchaseToken
				}
			}
			if (token.isEmpty()) {
				DebugLog.log(this, "FOLLOW - on purchase update - purchase not completed")
				return
			}
			// The certification is recorded as bought before consumption, so it stays recorded
			// even when the consume call fails.
			getSettings(this).markCertificationPurchased(certificationIndex)
			val consumeParams = ConsumeParams.newBuilder()
				.setPurchaseToken(token).build()
			billingClient.consumeAsync(
				consumeParams,
				object : ConsumeResponseListener {
					override fun onConsumeResponse(billingResult: BillingResult, outToken: String) {
						if (billingResult.responseCode == 0) {
							DebugLog.log(this, "FOLLOW - purchase has been consumed")
							// Success keeps the user here with the unlock message.
							showUnlockedMessage()
						} else {
							val msg = "Une erreur est survenue après l'achat. Code erreur: " +
									billingResult.debugMessage + ". Contactez-nous : contact@support.example"
							// On a consume failure the popup returns to the main screen once
							// closed.
							showPopup(msg, false)
						}
					}
				}
			)
		} else if (billingResult.responseCode == 1) {
			val msg = "Achat annulé."
			showPopup(msg, false)
		} else if (billingResult.responseCode == 7) {
			DebugLog.log(this, "FOLLOW - on purchase updated - item already owned")
			// For an already-owned item, every in-app purchase returned by the query is consumed
			// and the results are only logged. Nothing is recorded in settings and no popup is
			// shown.
			billingClient.queryPurchasesAsync(
				QueryPurchasesParams.newBuilder().setProductType("inapp").build(),
				object : PurchasesResponseListener {
					override fun onQueryPurchasesResponse(billingResult: BillingResult, purchasesList: List<Purchase>) {
						if (billingResult.responseCode == 0) {
							for (purchase in purchasesList) {
								val consumeParams = ConsumeParams.newBuilder()
									.setPurchaseToken(purchase.purchaseToken).build()
								billingClient.consumeAsync(
									consumeParams,
									object : ConsumeResponseListener {
										override fun onConsumeResponse(billingResult: BillingResult, p1: String) {
											if (billingResult.responseCode == 0) {
												DebugLog.log(this, "FOLLOW - purchase consumed")
											} else {
												DebugLog.log(
													this,
													"FOLLOW - purchase not consumed. Reason: " + billingResult.debugMessage
												)
											}
										}
									}
								)
							}
						}
					}
				}
			)
		} else {
			DebugLog.log(this, "FOLLOW - on purchase updated - other error")
			// The format string receives the debug message and the numeric code, in that order.
			val message = String.format(
				getString(R.string.certif_buy_not_validated),
				billingResult.debugMessage, billingResult.responseCode
			)
			showPopup(message, false)
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		val settings = getSettings(this)
		// Without completed setup the activity goes to the splash screen and returns before
		// inflating its layout, so none of the other fields are loaded.
		if (!settings.isSetupComplete) {
			navigateToSplash()
			return
		}

		setContentView(R.layout.activity_certification)
		languageSystem = settings.languageSystem
		userProfile = settings.userProfile
		certificationIndex = intent.getIntExtra("certificationIndex", 1)
		// The returned array is read as the written, audio and oral counts at indexes 0, 1 and 2.
		val progress = UserUnitRepository(this).getUnitCountsInRanges(certificationIndex)
		writtenProgress = progress[0]
		audioProgress = progress[1]
		oralProgress = progress[2]

		// Order matters: the container is hidden first, and the list setup then reads the progress
		// fields loaded above.
		initBlinkAnimation()
		setupCertificationList()
		afterSetup()
	}
}
