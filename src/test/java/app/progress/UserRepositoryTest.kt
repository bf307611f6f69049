/*
 * Checks that updateUser writes the row of the user passed in: of two users, only the first one's
 * target language changes, and the user created last keeps "spanish".
 */
package app.progress

import com.jalranix.app_fr.TestApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserRepositoryTest {
    @Test
    fun updateUserWritesTheRowOfTheUserGivenNotOfTheCurrentUser() {
        val first = TestApp.newUser("english", "spanish")
        val current = TestApp.newUser("english", "spanish")
        // Only the in-memory object changes here, so the reads below show what updateUser stored.
        first.curTargetLanguage = "french"
        UserRepository(TestApp.context).updateUser(first)
        assertEquals("french", UserRepository(TestApp.context).findUserById(first.userId).curTargetLanguage)
        assertEquals("spanish", UserRepository(TestApp.context).findUserById(current.userId).curTargetLanguage)
    }
}
