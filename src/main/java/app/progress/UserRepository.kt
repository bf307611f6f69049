/*
 * Reads and writes rows of the users table in the lesson database, running each call inside the
 * database's use block. Writers map UserAccount properties to columns, and readers rebuild
 * accounts through UserAccount.factory.fromValues. Updates select their row by the ID column. Two
 * methods take the current user from the settings object instead of an argument. Some columns do
 * not match their property names: loginMethod is stored in "password" and levelCount in
 * "curUnitIndex".
 */
package app.progress

import android.content.Context
import app.model.UserAccount
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

class UserRepository(private val context: Context) {

    /**
     * The user comes from the settings' nullable userRecord; when it is null, userId is null and
     * the bound ID argument is the text "null".
     */
    fun updateTargetLanguage(newTargetLang: String, langExperience: String) {
        val user = this.context.getSettings().userRecord
        val userId = user?.userId
        this.context.getDatabase().use {
            update(
                "users",
                "curTargetLanguage" to newTargetLang,
                "curTargetLanguageExp" to langExperience,
            ).whereSimple("ID = ? ", userId.toString()).exec()
        }
    }

    /**
     * Unlike insertUsers and updateUser, this writes neither certificationsPurchased nor
     * lotteryData.
     */
    fun insertUser(user: UserAccount): Int {
        var newId: Long = -1
        this.context.getDatabase().use {
            newId = insert(
                "users",
                "email" to user.email,
                "password" to user.loginMethod,
                "username" to user.username,
                "sourceLanguage" to user.sourceLanguage,
                "curTargetLanguage" to user.curTargetLanguage,
                "curTargetLanguageExp" to user.curTargetLanguageExp,
                "curUnitIndex" to user.levelCount,
                "curLevelIndex" to user.curLevelIndex,
                "doneKms" to user.doneKms,
                "client_id" to user.clientId,
                "subscription_token" to user.subscriptionToken,
                "subscription_name" to user.subscriptionName,
                "subscription_end_date" to user.subscriptionEndDate,
                "ageCategory" to user.ageCategory,
            )
        }
        // The row id returned by insert is copied back into the account, so the caller's object
        // and the return value agree; a failed insert gives -1 in both.
        user.setUserId(newId.toInt())
        return newId.toInt()
    }

    /**
     * Inserts the whole batch in a single transaction, which also keeps one database open for all
     * rows instead of one per insert.
     */
    fun insertUsers(tblUsers: ArrayList<UserAccount>) {
        this.context.getDatabase().use {
            beginTransaction()
            for (user in tblUsers) {
                // An empty target language is stored as "italian"; insertUser writes it unchanged.
                val lang = if (user.curTargetLanguage.isEmpty()) "italian" else user.curTargetLanguage
                insert(
                    "users",
                    "email" to user.email,
                    "password" to user.loginMethod,
                    "username" to user.username,
                    "sourceLanguage" to user.sourceLanguage,
                    "curTargetLanguage" to lang,
                    "curTargetLanguageExp" to user.curTargetLanguageExp,
                    "curUnitIndex" to user.levelCount,
                    "curLevelIndex" to user.curLevelIndex,
                    "doneKms" to user.doneKms,
                    "client_id" to user.clientId,
                    "subscription_token" to user.subscriptionToken,
                    "subscription_name" to user.subscriptionName,
                    "subscription_end_date" to user.subscriptionEndDate,
                    "certificationsPurchased" to user.certificationsPurchased,
                    "ageCategory" to user.ageCategory,
                )
            }
            // The transaction commits only because setTransactionSuccessful is called before
            // endTransaction.
            setTransactionSuccessful()
            endTransaction()
        }
    }

    /**
     * Returns null when no row has this email.
     */
    fun findUserByEmail(email: String): UserAccount? {
        var user: UserAccount? = null
        this.context.getDatabase().use {
            // limit(1) keeps the cursor to at most one row, as parseOpt requires.
            val query = select("users").whereSimple("email == ? ", email).limit(1)
            val cursor = query.doExec()
            try {
                // The parser's Int result is only a placeholder; the account is captured in the
                // local user.
                cursor.parseOpt(object : MapRowParser<Int> {
                    override fun parseRow(columns: Map<String, Any?>): Int {
                        user = UserAccount.factory.fromValues(columns)
                        return 1
                    }
                })
            } finally {
                try {
                    cursor.close()
                } catch (e: Exception) {
                    // close failures are ignored
                }
            }
        }
        return user
    }

    /**
     * Unlike findUserByEmail, this never returns null: with no matching row it returns a fresh
     * UserAccount().
     */
    fun findUserById(id: Int): UserAccount {
        var user = UserAccount()
        this.context.getDatabase().use {
            val query = select("users").whereSimple("ID == ? ", id.toString())
            val cursor = query.doExec()
            try {
                cursor.parseList(object : MapRowParser<UserAccount> {
                    override fun parseRow(columns: Map<String, Any?>): UserAccount {
                        user = UserAccount.factory.fromValues(columns)
                        return user
                    }
                })
            } finally {
                try {
                    cursor.close()
                } catch (e: Exception) {
                    // close failures are ignored
                }
            }
        }
        return user
    }

    /**
     * Collects every row in cursor order into the list; an empty table gives an empty list.
     */
    fun getAllUsers(): ArrayList<UserAccount> {
        val users = ArrayList<UserAccount>()
        this.context.getDatabase().use {
            val query = select("users", "*")
            val cursor = query.doExec()
            try {
                cursor.parseList(object : MapRowParser<UserAccount> {
                    override fun parseRow(columns: Map<String, Any?>): UserAccount {
                        val user = UserAccount.factory.fromValues(columns)
                        users.add(user)
                        return user
                    }
                })
            } finally {
                try {
                    cursor.close()
                } catch (e: Exception) {
                    // close failures are ignored
                }
            }
        }
        return users
    }

    /**
     * Writes the row of user's own id. True means at least one row changed.
     */
    fun updateUser(user: UserAccount): Boolean {
        var count = 0
        val userId = user.userId

        // log passes through printLog, which writes nothing, so this has no visible output.
        log("FOLLOW - update user in db - lottery data string linked to user " + user.lotteryDataString)

        this.context.getDatabase().use {
            // update returns the number of rows changed; it is 0 when no row has this ID, and the
            // method then returns false.
            count = update(
                "users",
                "password" to user.loginMethod,
                "email" to user.email,
                "username" to user.username,
                "sourceLanguage" to user.sourceLanguage,
                "curTargetLanguage" to user.curTargetLanguage,
                "curTargetLanguageExp" to user.curTargetLanguageExp,
                "curUnitIndex" to user.levelCount,
                "curLevelIndex" to user.curLevelIndex,
                "doneKms" to user.doneKms,
                "client_id" to user.clientId,
                "subscription_token" to user.subscriptionToken,
                "subscription_name" to user.subscriptionName,
                "subscription_end_date" to user.subscriptionEndDate,
                "certificationsPurchased" to user.certificationsPurchased,
                "lotteryData" to user.lotteryDataString,
                "ageCategory" to user.ageCategory,
            ).whereSimple("ID == ? ", userId.toString()).exec()
        }

        log("FOLLOW - return int from update user $count")

        return count > 0
    }

    /**
     * Targets the settings user's row. It sets the "password" column, which
     * elsewhere holds loginMethod, to "googleSignIn" and stores the linked email. True when a row
     * changed.
     */
    fun linkGoogleAccount(linkedEmail: String): Boolean {
        var count = 0
        val instance = this.context.getSettings()
        // The id comes from getOrCreateUserRecord, not the nullable userRecord that
        // updateTargetLanguage reads.
        val userId = instance.getOrCreateUserRecord().userId

        this.context.getDatabase().use {
            count = update(
                "users",
                "password" to "googleSignIn",
                "email" to linkedEmail,
            ).whereSimple("ID == ? ", userId.toString()).exec()
        }

        return count > 0
    }
}
