/*
 * Stores the app's settings in two tiers: an app-wide plain SharedPreferences file, and one
 * EncryptedSharedPreferences file per signed-in account. The plain file holds the account list,
 * the last-used account, the device token and UI or notification switches. Each account file,
 * named by its account string, holds that user's subdomain, ids, names, API key and MFA key.
 * Getters without an account argument resolve the account through the static currentUserAccount,
 * filling it from the stored last account on first use. If an encrypted file can't be opened, it
 * and its master key are wiped and recreated once.
 */
package com.lornebex.android.Data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lornebex.android.R;
import com.lornebex.android.Utilities.KeyStoreWrapper;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.Set;

public class LornebexPreferences {

    private static final String TAG = LornebexPreferences.class.getSimpleName();


    // API
    private static final String PREFERENCE_DATA_SUBDOMAIN = "subdomain";
    private static final String PREFERENCE_DATA_API_KEY = "apikey";

    // DATA
    public static final String PREFERENCE_DATA_USERID = "userid";
    public static final String PREFERENCE_DATA_ASSIGNEE = "assignee";
    public static final String PREFERENCE_DATA_USER_REALNAME = "realname";
    public static final String PREFERENCE_DATA_USER_EMAIL = "userEmail";
    public static final String PREFERENCE_DATA_COMPANYNAME = "companyname";
    private static final String PREFERENCE_MFA_KEY = "mfakey";
    /**
     * Sentinel default for the MFA key, so readers can tell "never stored" apart from a stored
     * value without checking for null.
     */
    private static final String PREFERENCE_MFA_KEY_PLACEHOLDER = "InitialKeyValueSoItsNotNull";
    private static final String PREFERENCE_DATA_LAST_USER_ACCOUNT = "PREFERENCE_DATA_LAST_USER_ACCOUNT";
    public static final String PREFERENCE_DEFAULT_USERID = "0";
    private static final String PREFERENCE_USER_ACCOUNTS = "PREFERENCE_USER_ACCOUNTS";
    private static final String PREFERENCE_DATA_LAST_SUBDOMAIN = "last_subdomain";

    private static final String PREFERENCE_DEVICE_TOKEN = "devicetoken";

    /**
     * In-memory cache of the active account string, shared by every static getter.
     * setLastUserAccount sets it, and getUserData fills it lazily from storage while it is empty.
     */
    public static String currentUserAccount = "";

    private static final String PREFERENCE_FEEDBACK_INVITATION_SHOWN = "feedbackInvitationShown";
    private static final String PREFERENCE_NUMBER_OF_APP_LAUNCHES = "numberOfAppLaunches";
    private static final String PREFERENCE_SHOW_ONLY_FAVOURITE_BOARDS = "showOnlyFavouriteBoards";

    /**
     * Unencrypted default file, shared by all accounts. Per-account data never goes here; it lives
     * in the files from getPreferencesForAccount.
     */
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns a new empty set when no account has been stored yet.
     */
    public static Set<String> getUserAccounts(Context context) {
        return getPreferences(context).getStringSet(PREFERENCE_USER_ACCOUNTS, new HashSet<String>());
    }

    public static void setUserAccounts(Context context, Set<String> accounts) {
        getPreferences(context).edit().putStringSet(PREFERENCE_USER_ACCOUNTS, accounts).apply();
    }

    static void deleteUserAccounts(Context context) {
        getPreferences(context).edit().remove(PREFERENCE_USER_ACCOUNTS).apply();
    }

    /**
     * The account list is read first because it is the only record of which encrypted files exist.
     * Each file is cleared before the list itself is removed.
     */
    public static void deleteAllUserAccounts(Context context) {
        for (String account : getUserAccounts(context)) {
            getPreferencesForAccount(context, account).edit().clear().apply();
        }
        deleteUserAccounts(context);
    }

    /**
     * Returns the encrypted file for the account. On a key or I/O failure it records the error,
     * deletes the file and the master key, then tries once more. If that retry also fails it
     * returns null, so any data stored in the old file is lost.
     */
    static SharedPreferences getPreferencesForAccount(Context context, String user) {
        try {
            return createPreferencesForAccount(context, user);
        } catch (GeneralSecurityException | IOException gse) {
            FirebaseCrashlytics.getInstance().recordException(gse);
            deletePreferencesForAccount(context, user);
            try {
                return createPreferencesForAccount(context, user);
            } catch (GeneralSecurityException | IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);

                return null;
            }
        }
    }

    /**
     * Synchronized on the class, as deletePreferencesForAccount is, so creating and wiping a file
     * or key can't interleave.
     */
    private static synchronized SharedPreferences createPreferencesForAccount(Context context, String user) throws GeneralSecurityException, IOException {
        MasterKey masterKey;


        // No alias is set, so every account's file is encrypted under the library's default master
        // key alias.
        masterKey = new MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).setUserAuthenticationRequired(false).build();

        return EncryptedSharedPreferences.create(context, user, masterKey, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }

    synchronized static void deletePreferencesForAccount(Context context, String user) {
        try {
            // Get and delete the file which contains the Shared Preferences
            File sharedPrefsFile = new File(context.getFilesDir().getParent() + "/shared_prefs/" +
                    user + ".xml");
            // commit() runs synchronously, so the cleared contents are written before the file is
            // deleted below.
            context.getSharedPreferences(user, Context.MODE_PRIVATE).edit().clear().commit();
            if (sharedPrefsFile.exists()) {
                sharedPrefsFile.delete();
                Log.d(TAG, "resetStorage() Shared prefs file deleted: $deleted; path: ${sharedPrefsFile.absolutePath}");
            } else {
                Log.d(TAG, "resetStorage() Shared prefs file non-existent; path: ${sharedPrefsFile.absolutePath}");
            }

            // Remove the master key as well, so a fresh one is generated on the next create
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // An AndroidKeyStore instance must be loaded, with a null parameter, before entries
            // can be deleted.
            keyStore.load(null);
            // This alias is the one every account's file uses. Deleting it here also leaves the
            // other accounts' encrypted files unreadable under a newly generated key.
            keyStore.deleteEntry(MasterKey.DEFAULT_MASTER_KEY_ALIAS);

        } catch (Exception e) {
            // Every failure is only logged and recorded, so callers such as
            // getPreferencesForAccount still go on to the retry.
            Log.e(TAG, "Error occurred while trying to reset shared prefs", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static void addUserAccount(Context context, String subdomain, String userId, String email, String assignee, String realName, String companyName, String apiKey) {
        // The account id joins subdomain and user id with a single backslash. For example,
        // subdomain "acme" and user "42" give "acme\42", which is also the encrypted file's name.
        // Adding the same pair again leaves the set unchanged.
        String account = subdomain + "\\" + userId;
        // Copy, since the set returned by SharedPreferences must not be modified
        Set<String> userAccounts = new HashSet<>(getUserAccounts(context));
        userAccounts.add(account);
        setUserAccounts(context, userAccounts);

        // Making the new account current before writing its data means the getters without an
        // account argument read from this account's file right away.
        setLastUserAccount(context, account);
        getPreferencesForAccount(context, account).edit().putString(PREFERENCE_DATA_SUBDOMAIN, subdomain)
                .putString(PREFERENCE_DATA_USERID, userId)
                .putString(PREFERENCE_DATA_USER_EMAIL, email)
                .putString(PREFERENCE_DATA_ASSIGNEE, assignee)
                .putString(PREFERENCE_DATA_USER_REALNAME, realName)
                .putString(PREFERENCE_DATA_COMPANYNAME, companyName)
                .putString(PREFERENCE_DATA_API_KEY, apiKey).apply();
    }

    /**
     * Reads a value from a named account's encrypted file, bypassing currentUserAccount.
     */
    static String getUserData(Context context, String account, String key, String defaultVale) {
        return getPreferencesForAccount(context, account).getString(key, defaultVale);
    }

    /**
     * Only the cache is checked. Once currentUserAccount is set, a changed stored last account is
     * not reread unless setLastUserAccount is called.
     */
    static String getUserData(Context context, String key, String defaultValue) {
        if (currentUserAccount.isEmpty()) {
            currentUserAccount = getLastUserAccount(context);
        }
        return getUserData(context, currentUserAccount, key, defaultValue);
    }

    public static String getUserSubdomain(Context context) {
        // The fallback subdomain comes from app resources, not from the stored last subdomain.
        return getUserData(context, PREFERENCE_DATA_SUBDOMAIN, context.getResources().getString(R.string.preference_default_subdomain));
    }

    public static String getUserId(Context context) {
        return getUserData(context, PREFERENCE_DATA_USERID, PREFERENCE_DEFAULT_USERID);
    }

    public static String getUserEmail(Context context) {
        return getUserData(context, PREFERENCE_DATA_USER_EMAIL, "");
    }

    public static String getUserEmail(Context context, String user) {
        return getUserData(context, user, PREFERENCE_DATA_USER_EMAIL, "");
    }

    public static String getAssignee(Context context) {
        return getUserData(context, PREFERENCE_DATA_ASSIGNEE, "");
    }


    public static String getCompanyName(Context context) {
        return getUserData(context, PREFERENCE_DATA_COMPANYNAME, "");
    }

    public static String getCompanyName(Context context, String userAccount) {
        return getUserData(context, userAccount, PREFERENCE_DATA_COMPANYNAME, "");
    }

    public static String getUserRealName(Context context) {
        return getUserData(context, PREFERENCE_DATA_USER_REALNAME, "");
    }

    public static String getApiKey(Context context) {
        return getUserData(context, PREFERENCE_DATA_API_KEY, "");
    }

    public static String getMfaKey(Context context) {
        return getUserData(context, PREFERENCE_MFA_KEY, PREFERENCE_MFA_KEY_PLACEHOLDER);
    }

    /**
     * For example, if no key was ever saved, the getter returns the placeholder and this returns
     * false. Any saved string, even an empty one, returns true.
     */
    public static boolean hasMfaKey(Context context) {
        String mfaKey = getUserData(context, PREFERENCE_MFA_KEY, PREFERENCE_MFA_KEY_PLACEHOLDER);
        return !mfaKey.equals(PREFERENCE_MFA_KEY_PLACEHOLDER);
    }

    /**
     * Writes to currentUserAccount as it stands. Unlike getUserData, it does not load the stored
     * last account first, so an account must have been made current earlier in the process.
     */
    public static void setMfaKey(Context context, String key) {
        getPreferencesForAccount(context, currentUserAccount).edit().putString(PREFERENCE_MFA_KEY, key).apply();
    }

    /**
     * Updates both the in-memory cache and the persisted value, keeping the two in step.
     */
    public static void setLastUserAccount(Context context, String lastAccount) {
        currentUserAccount = lastAccount;
        getPreferences(context).edit().putString(PREFERENCE_DATA_LAST_USER_ACCOUNT, lastAccount).apply();
    }

    public static String getLastUserAccount(Context context) {
        return getPreferences(context).getString(PREFERENCE_DATA_LAST_USER_ACCOUNT, "");
    }

    public static void setLastSubdomain(Context context, String subdomain) {
        getPreferences(context).edit().putString(PREFERENCE_DATA_LAST_SUBDOMAIN, subdomain).apply();
    }

    public static String getLastSubdomain(Context context) {
        // Falls back to the same resource default as getUserSubdomain when nothing has been
        // stored.
        return getPreferences(context).getString(PREFERENCE_DATA_LAST_SUBDOMAIN, context.getResources().getString(R.string.preference_default_subdomain));
    }


    public static boolean getPushNotificationsEnabled(Context context) {
        // Both the preference key name and its default come from app resources, as with the three
        // push settings below.
        return getPreferences(context).getBoolean(context.getString(R.string.preference_key_receive_push_notifications), context.getResources().getBoolean(R.bool.preference_default_receive_push_notifications));
    }

    public static boolean getPushNotificationsSound(Context context) {
        return getPreferences(context).getBoolean(context.getString(R.string.preference_key_push_notifications_sound),
                context.getResources().getBoolean(R.bool.preference_default_push_notifications_sound));
    }

    public static boolean getPushNotificationsVibration(Context context) {
        return getPreferences(context).getBoolean(context.getString(R.string.preference_key_push_notifications_vibration),
                context.getResources().getBoolean(R.bool.preference_default_push_notifications_vibration));
    }

    public static boolean getPushNotificationsLight(Context context) {
        return getPreferences(context).getBoolean(context.getString(R.string.preference_key_push_notifications_light),
                context.getResources().getBoolean(R.bool.preference_default_push_notifications_light));
    }

    public static void setDeviceToken(Context context, String deviceToken) {
        getPreferences(context).edit().putString(PREFERENCE_DEVICE_TOKEN, deviceToken).apply();
    }

    public static String getDeviceToken(Context context) {
        // Returns null, not an empty string, until a token has been saved.
        return getPreferences(context).getString(PREFERENCE_DEVICE_TOKEN, null);
    }

    public static void setNumberOfAppLaunches(Context context, Integer numberOfAppLaunches) {
        // A null Integer throws NullPointerException when it is unboxed for putInt.
        getPreferences(context).edit().putInt(PREFERENCE_NUMBER_OF_APP_LAUNCHES, numberOfAppLaunches).apply();
    }

    public static Integer getNumberOfAppLaunches(Context context) {
        return getPreferences(context).getInt(PREFERENCE_NUMBER_OF_APP_LAUNCHES, 0);
    }

    public static void setFeedbackInvitationShown(Context context, Boolean feedbackShown) {
        getPreferences(context).edit().putBoolean(PREFERENCE_FEEDBACK_INVITATION_SHOWN, feedbackShown).apply();
    }

    public static Boolean getFeedbackInvitationShown(Context context) {
        return getPreferences(context).getBoolean(PREFERENCE_FEEDBACK_INVITATION_SHOWN, false);
    }

    public static void setShowOnlyFavouriteBoards(Context context, Boolean showOnly) {
        getPreferences(context).edit().putBoolean(PREFERENCE_SHOW_ONLY_FAVOURITE_BOARDS, showOnly).apply();
    }

    public static Boolean getShowOnlyFavouriteBoards(Context context) {
        return getPreferences(context).getBoolean(PREFERENCE_SHOW_ONLY_FAVOURITE_BOARDS, false);
    }

    public static Boolean getAutoLoginIsEnabled(Context context) {
        return getPreferences(context).getBoolean(context.getString(R.string.preference_key_automatic_login),
                context.getResources().getBoolean(R.bool.preference_default_automatic_login));
    }

    public static Boolean getFlutterTaskDetailsIsEnabled(Context context) {
        // The local switch and the remote config flag are combined with OR, so either one alone
        // turns the feature on. The remote value is whatever FirebaseRemoteConfig currently holds,
        // or its default if nothing has been fetched.
        boolean enabledLocally = getPreferences(context).getBoolean(context.getString(R.string.preference_key_flutter_task_details),
                context.getResources().getBoolean(R.bool.preference_default_flutter_task_details));
        boolean enabledRemotely = FirebaseRemoteConfig.getInstance().getBoolean("use_flutter_task_details");
        return enabledLocally || enabledRemotely;
    }

    /**
     * This method is only used to migrate the MFA Key from its old place to the new one
     */
    public static void migrateMfaKeyIfNeeded(Context context) {
        // The old key lived in the plain default file. When it is absent, the placeholder comes
        // back and there is nothing to migrate.
        String key = LornebexPreferences.getPreferences(context).getString(PREFERENCE_MFA_KEY, PREFERENCE_MFA_KEY_PLACEHOLDER);
        if (key != null && key.equals(PREFERENCE_MFA_KEY_PLACEHOLDER)) {
            return;
        }
        try {
            // The old value may have been encrypted with a keystore key under this alias. If
            // decryption throws, the stored value is carried over unchanged.
            KeyStoreWrapper keyStoreWrapper = new KeyStoreWrapper(context, "MfaKeyAlias");
            key = keyStoreWrapper.decryptString(key);
        } catch (Exception e) {
            // Keep the stored value as it is if it can't be decrypted
        }
        // The value is written to the current account's file before the old entry is removed, so
        // it is never absent from both places. A null old value is carried over as null.
        setMfaKey(context, key);
        LornebexPreferences.getPreferences(context).edit().remove(PREFERENCE_MFA_KEY).apply();
    }
}
