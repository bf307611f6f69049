/*
 * Models one user with profile, course position and subscription fields, plus a JSON object for
 * the lottery extras. Factory builds instances from a database column map, as a fresh local guest,
 * or from a cloud account JSON. The map and JSON paths end by deriving subscribed from the
 * subscription name and end date, while the guest path leaves it false. The JSON-backed accessors
 * change lotteryData in place, so getLotteryDataString returns the text form of every change made
 * before it.
 */
package app.model;

import java.util.Arrays;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A row of the users table. Java, so that callers can use both the fields and the getX() forms.
 * userPrefix, used referral codes and lottery scores live in the lotteryData JSON (column lotteryData);
 * subscribed is derived from the stored subscription on load; isGuest is the login method (column password).
 */
public class UserAccount {
    public int userId;
    public String email = "";
    public String username = "";
    public String loginMethod = "";
    public String sourceLanguage = "";
    public String curTargetLanguage = "";
    public String curTargetLanguageExp = "";
    public int levelCount;
    public int curLevelIndex;
    public int doneKms;
    public int ageCategory;
    public String clientId;
    public String subscriptionToken;
    public String subscriptionName;
    public String subscriptionPlatform;
    /**
     * Epoch seconds, as hasLiveSubscription compares it with currentTimeMillis / 1000; null when
     * no end date is stored.
     */
    public Integer subscriptionEndDate;
    /**
     * Derived rather than loaded: recomputed at the end of create(Map) and updateFromAccountJson,
     * and setSubscribed overwrites it until the next recompute.
     */
    public boolean subscribed;
    public boolean isSchoolUser;
    public String certificationsPurchased = "";
    public JSONObject lotteryData = new JSONObject();

    public static final Factory factory = new Factory();

    public void setUserId(int id) { userId = id; }
    public int getAgeCategory() { return ageCategory; }
    public void setAgeCategory(int category) { ageCategory = category; }
    public int getDoneKms() { return doneKms; }
    public int getKms() { return doneKms; }
    public int getLevelCount() { return levelCount; }
    public int getLevel() { return curLevelIndex; }
    public boolean isSubscribed() { return subscribed; }
    /**
     * Only the exact value "googleSignIn" counts as signed in; an empty or any other login method
     * reads as guest.
     */
    public boolean isGuest() { return !"googleSignIn".equals(loginMethod); }
    public void setGuest(boolean guest) { loginMethod = guest ? "guest" : "googleSignIn"; }
    public void setSubscribed(boolean value) { subscribed = value; }

    public String getLotteryDataString() { return lotteryData.toString(); }
    public void setLotteryDataString(String value) {
        // Null, empty or unparsable text all yield an empty object, so lotteryData is never null
        // after this call.
        try { lotteryData = value == null || value.isEmpty() ? new JSONObject() : new JSONObject(value); }
        catch (JSONException e) { lotteryData = new JSONObject(); }
    }

    private void putData(String key, Object value) {
        // The checked JSONException from put is rethrown unchecked, so the public setters declare
        // nothing.
        try { lotteryData.put(key, value); } catch (JSONException e) { throw new IllegalArgumentException(e); }
    }

    /**
     * Course scores are keyed directly by course code in the same object as userPrefix and
     * usedRefCodes; an absent score reads as 0.
     */
    public int getLanguageLotteryScore(String courseCode) { return lotteryData.optInt(courseCode, 0); }
    public void setLanguageLotteryScore(String courseCode, int score) { putData(courseCode, score); }
    public String getUserPrefix() { return lotteryData.optString("userPrefix", ""); }
    public void setUserPrefix(String prefix) { putData("userPrefix", prefix); }

    private String usedRefCodes() { return lotteryData.optString("usedRefCodes", ""); }
    /**
     * Matching is on whole comma-separated entries: with "ab2" stored, "ab" is not used. With
     * nothing stored, split gives one empty entry, so only an empty code matches.
     */
    public boolean isRefCodeUsed(String code) { return Arrays.asList(usedRefCodes().split(",")).contains(code); }
    /**
     * Appends without a duplicate check; adding "a" then "b" stores "a,b".
     */
    public void addUsedRefCode(String code) { putData("usedRefCodes", usedRefCodes().isEmpty() ? code : usedRefCodes() + "," + code); }
    /**
     * The empty case is tested first because splitting an empty string yields one element; "a,b"
     * gives 2.
     */
    public int getReferralCount() { return usedRefCodes().isEmpty() ? 0 : usedRefCodes().split(",").length; }

    /** Takes the progress and subscription saved in the cloud account file (keys as FirebaseProgressUploader writes them). */
    public void updateFromAccountJson(JSONObject json) {
        // Every key falls back to the current value, so a partial JSON only overwrites the keys it
        // contains.
        email = json.optString("email", email);
        doneKms = json.optInt("doneKms", doneKms);
        clientId = json.optString("subscriptionOrigin", clientId);
        subscriptionName = json.optString("subscriptionName", subscriptionName);
        // has() is checked first because optInt on an absent key would give 0 instead of keeping
        // the old end date.
        subscriptionEndDate = json.has("subscriptionEndDate") ? Integer.valueOf(json.optInt("subscriptionEndDate")) : subscriptionEndDate;
        subscribed = hasLiveSubscription();
    }

    public void applyGoogleSignIn(String linkedEmail) {
        email = linkedEmail;
        loginMethod = "googleSignIn";
    }

    private boolean hasLiveSubscription() {
        // Live means a non-empty name and an end date not yet passed, boundary included: end 1000
        // is live at 1000 s and not at 1001 s.
        return subscriptionName != null && !subscriptionName.isEmpty() && subscriptionEndDate != null
                && subscriptionEndDate >= System.currentTimeMillis() / 1000;
    }

    private static String text(Object value) { return value == null ? "" : value.toString(); }
    /**
     * Accepts any Number, so Long column values narrow to int; null gives 0.
     */
    private static int number(Object value) { return value == null ? 0 : ((Number) value).intValue(); }

    public static class Factory {
        /** Parses a users row (INTEGER as Long, NULL as null). */
        public UserAccount create(Map<String, ?> columns) {
            UserAccount user = new UserAccount();
            user.userId = number(columns.get("ID"));
            user.email = text(columns.get("email"));
            user.loginMethod = text(columns.get("password"));
            user.username = text(columns.get("username"));
            user.sourceLanguage = text(columns.get("sourceLanguage"));
            user.curTargetLanguage = text(columns.get("curTargetLanguage"));
            user.curTargetLanguageExp = text(columns.get("curTargetLanguageExp"));
            user.levelCount = number(columns.get("curUnitIndex"));
            user.curLevelIndex = number(columns.get("curLevelIndex"));
            user.doneKms = number(columns.get("doneKms"));
            // These four keep null for a NULL column, unlike the text() fields that become empty
            // strings; a non-String value throws ClassCastException.
            user.clientId = (String) columns.get("client_id");
            user.subscriptionToken = (String) columns.get("subscription_token");
            user.subscriptionName = (String) columns.get("subscription_name");
            // The explicit null test keeps a NULL end date null rather than 0, and
            // hasLiveSubscription treats null as no subscription.
            user.subscriptionEndDate = columns.get("subscription_end_date") == null ? null : number(columns.get("subscription_end_date"));
            user.certificationsPurchased = text(columns.get("certificationsPurchased"));
            user.setLotteryDataString((String) columns.get("lotteryData"));
            user.ageCategory = number(columns.get("ageCategory"));
            user.subscribed = user.hasLiveSubscription();
            return user;
        }

        public UserAccount fromValues(Map<String, ?> columns) { return create(columns); }

        /** A new local guest for the course; clientIndex is the number of users already stored. */
        public UserAccount create(int clientIndex, String targetLang, String targetLangExp, String sourceLang, int ageCategory) {
            UserAccount user = new UserAccount();
            user.username = "invité";
            user.loginMethod = "guest";
            user.clientId = "android_index_" + clientIndex;
            user.sourceLanguage = sourceLang;
            user.curTargetLanguage = targetLang;
            user.curTargetLanguageExp = targetLangExp;
            user.ageCategory = ageCategory;
            user.curLevelIndex = 1; // a new course starts at level 1, as its course record does
            return user;
        }

        /** An account from the cloud account file. */
        public UserAccount invoke(JSONObject json) {
            UserAccount user = new UserAccount();
            // Fields the JSON lacks keep the fresh object's defaults: empty strings, zeros and
            // nulls.
            user.updateFromAccountJson(json);
            user.loginMethod = "googleSignIn";
            return user;
        }
    }
}
