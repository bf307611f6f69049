/*
 * Robolectric tests of the parameters screens, plus helpers shared with other tests in this
 * package. freshStorage points the storage replacement at a new temp folder and clears
 * FirebaseStorage's static instance so it is not reused. openParameters goes start → home → menu →
 * parameters and returns whichever parameters activity home asked for. The tests tap buttons and
 * check stored rows through userRow, toasts, view visibility and started intents. PaidForTests is
 * cleared after each test so owned plans do not carry over.
 */
package com.jalranix.app_fr.Activity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.progress.FirebaseProgressUploader
import app.progress.UserRepository
import app.progress.UserUnitRepository
import app.progress.getSettings
import com.android.billingclient.api.PaidForTests
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import com.jalranix.app_fr.Activity.Start.StartActivity
import com.jalranix.app_fr.Activity.Start.signInWithGoogle
import com.jalranix.app_fr.R
import com.jalranix.app_fr.TestApp
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files

/** The storage replacement's folder is a fresh temp folder for each test. */
internal fun freshStorage(): File {
    val dir = Files.createTempDirectory("storage").toFile()
    System.setProperty("jalranix.storage.dir", dir.path)
    // Reflection sets the private static field to null. The property set above then applies to the
    // next instance.
    FirebaseStorage::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    return dir
}

/** Starts the app as a returning user (anonymous Firebase sign-in, home) and opens home's menu → parameters. */
internal fun openParameters(): Activity {
    // Signing out first means the start screen signs in again for the user just created.
    FirebaseAuth.getInstance().signOut()
    val start = TestApp.start(StartActivity::class.java)
    // Home is started with the exact intent StartActivity produced, so it receives the same
    // extras.
    val home = TestApp.start(Activity_Main_Minimal::class.java, TestApp.next(start)!!)
    home.findViewById<View>(R.id.button_menu).performClick()
    home.findViewById<View>(R.id.button_show_parmeters).performClick()
    val intent = TestApp.next(home)!!
    // The class comes from the intent's component, because French and other sources open different
    // screens (Activity_Parameters or Activity_Parameters_Int, as asserted below).
    return TestApp.start(Class.forName(intent.component!!.className) as Class<Activity>, intent)
}

/**
 * Clicks, then runs pending work so its effects are visible. ReferralsTest uses it too.
 */
internal fun Activity.tap(id: Int) { findViewById<View>(id).performClick(); TestApp.idle() }

/**
 * Gives the component's class name, or the action when the intent has no component, as for link
 * intents. Gives null when nothing was started.
 */
internal fun Activity.startedName(): String? = TestApp.next(this)?.let { it.component?.className ?: it.action }

/**
 * Reads the current user's row from the database on every call, so asserts see what the screens
 * saved, not the in-memory object.
 */
internal fun userRow() = UserRepository(TestApp.context).findUserById(getSettings(TestApp.context).currentUser!!.userId)

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    // Folder that freshStorage made for this test, read back in the paid restore test.
    private lateinit var storage: File

    @Before fun setUp() { storage = freshStorage() }

    @After fun tearDown() = PaidForTests.clear()

    @Test @Config(qualifiers = "fr")
    fun frenchParametersLinkGoogleRestoreRedeemCodeFollowAndRename() {
        // a previous user's progress, uploaded by the app, is what the code brings back
        TestApp.newUser("french", "english").apply { email = "old.friend@example.com"; doneKms = 730 }
        // The first user's progress of one English unit is uploaded into the temp storage for the
        // code redeem further down.
        UserUnitRepository(TestApp.context).addUserUnit("french", "english", 1)
        FirebaseProgressUploader(TestApp.context).uploadProgression()

        TestApp.newUser("french", "english")
        val parameters = openParameters()
        assertTrue(parameters is Activity_Parameters)

        // Google sign-in saves the email on the stored row and marks the login method.
        assertTrue(signInWithGoogle(parameters, R.id.off_restore_button, "lea.martin@example.com"))
        assertEquals("lea.martin@example.com", userRow().email)
        assertEquals("googleSignIn", userRow().loginMethod)
        assertEquals("lea.martin@example.com", parameters.findViewById<TextView>(R.id.lbl_current_email).text.toString())

        // No plan is owned, so restore finds nothing.
        parameters.tap(R.id.off_subscribe_button)
        assertEquals(parameters.getString(R.string.restore_nothing_found), ShadowToast.getTextOfLatestToast())

        parameters.tap(R.id.off_use_code)
        // The code is typed in capitals, yet it brings back the progress of the user whose email
        // starts with the lower-case form.
        parameters.findViewById<EditText>(R.id.corr_1).setText("OLD.FRIEND")
        parameters.tap(R.id.but_ok_code)
        assertEquals("Synchronisation effectuée", ShadowToast.getTextOfLatestToast())
        // The 730 km and the English unit come back, while loginMethod keeps this session's
        // googleSignIn.
        assertEquals(730, userRow().doneKms)
        assertEquals("googleSignIn", userRow().loginMethod)
        assertEquals(1, UserUnitRepository(TestApp.context).getUnitsNbPerLang()["english"])
        assertEquals(View.GONE, parameters.findViewById<View>(R.id.message_placeholder).visibility)

        parameters.tap(R.id.off_use_code)
        parameters.findViewById<EditText>(R.id.corr_1).setText("nobody")
        parameters.tap(R.id.but_ok_code)
        // A code matching no uploaded account gives the invalid message.
        assertEquals("Code invalide", ShadowToast.getTextOfLatestToast())

        parameters.tap(R.id.off_subscription_button)
        // The subscription button opens an external profile link.
        assertEquals("https://www.tiktok.com/@example_account", shadowOf(parameters).nextStartedActivity.dataString)
        parameters.tap(R.id.apply_user_name_change)
        assertEquals(Activity_Signup::class.java.name, parameters.startedName())
    }

    @Test @Config(qualifiers = "fr")
    fun withoutFirebaseUserACodeDropsTheLoaderAndLogoutSignsOutToStart() {
        TestApp.newUser("french", "english")
        val parameters = openParameters()
        // Signing out after the screen opened means the code is sent with no Firebase user. The
        // loader must still end hidden.
        FirebaseAuth.getInstance().signOut()
        parameters.tap(R.id.off_use_code)
        parameters.findViewById<EditText>(R.id.corr_1).setText("old.friend")
        parameters.tap(R.id.but_ok_code)
        assertEquals(View.GONE, parameters.findViewById<View>(R.id.progress_bar_1).visibility)
        assertEquals(View.GONE, parameters.findViewById<View>(R.id.message_placeholder).visibility)
        parameters.tap(R.id.logout_bottom_container)
        // Answering no keeps the user signed in.
        parameters.tap(R.id.but_no)
        assertTrue(getSettings(parameters).currentUser != null)
        // The login button opens the same confirmation, and yes signs out both Firebase and the
        // local session.
        parameters.tap(R.id.off_login_button)
        parameters.tap(R.id.but_yes)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(getSettings(parameters).currentUser)
        assertEquals(StartActivity::class.java.name, parameters.startedName())
    }

    @Test
    fun otherSourcesParametersAgeBlogLinksAndLogout() {
        TestApp.newUser("english", "spanish")
        val parameters = openParameters()
        // A non-French source gets the other parameters screen.
        assertTrue(parameters is Activity_Parameters_Int)
        parameters.tap(R.id.subscription_button)
        parameters.tap(R.id.age_second_button)
        // The second age button stores category 2.
        assertEquals(2, userRow().ageCategory)

        parameters.tap(R.id.blog_button)
        val blog = parameters.findViewById<RecyclerView>(R.id.blog_recycler)
        // isShown is true only when the list and all its ancestors are visible.
        assertTrue(blog.isShown && blog.adapter!!.itemCount > 0)

        parameters.tap(R.id.code_button)
        assertEquals("https://www.tiktok.com/@example_account", shadowOf(parameters).nextStartedActivity.dataString)
        parameters.tap(R.id.instagram_button)
        // The link intent has no component, so startedName gives its action.
        assertEquals(Intent.ACTION_VIEW, parameters.startedName())

        parameters.tap(R.id.logout_layout)
        parameters.tap(R.id.but_yes)
        assertNull(getSettings(parameters).currentUser)
        assertEquals(StartActivity::class.java.name, parameters.startedName())
    }

    @Test
    fun parametersListShowsItsRowsAndCloses() {
        TestApp.newUser()
        val list = TestApp.start(Activity_Parameters_2::class.java)
        val rows = list.findViewById<RecyclerView>(R.id.parameterList)
        // The parameter list lays out two rows.
        assertEquals(2, rows.childCount)
        list.findViewById<Button>(R.id.ui_bt_close).performClick()
        assertTrue(list.isFinishing)
    }

    @Test @Config(qualifiers = "fr")
    fun paidRestoreUploadsTheAccountFile() {
        TestApp.newUser("french", "english")
        val parameters = openParameters()
        assertTrue(signInWithGoogle(parameters, R.id.off_restore_button, "lea.martin@example.com"))
        // The plan is owned after sign-in, so restore finds it and uploads the account.
        PaidForTests.own("yearly_sub_2")
        parameters.tap(R.id.off_subscribe_button)
        // The account file is JSON named after the part of the email before "@", under accounts/.
        val file = JSONObject(File(storage, "accounts/lea.martin.txt").readText())
        assertEquals("lea.martin@example.com", file.getString("email"))
        assertEquals("yearly_sub_2", file.getString("subscriptionName"))
        assertEquals("yearly_sub_2", userRow().subscriptionName)
        assertEquals(View.VISIBLE, parameters.findViewById<View>(R.id.reward_restore_container).visibility)
    }
}
