/*
 * Process-wide session values held in static fields, most starting as empty strings. Only sLGID
 * and sUPNUM persist: saveContext writes them and loadContext reads them back, defaulting to
 * empty. The three-argument saveContext and loadContextFlag store any boolean flag by key, giving
 * false when it is absent.
 */
package v9;

import android.content.SharedPreferences;

public class UserSession {

	public static String sAID = "";
	public static String sTKN = "";
	public static String sKKOID = "";
	public static String sFBPushID = "";
	public static String sUPNUM = "";
	public static String sLGID = "";
	public static boolean sInitialized = false;
	public static String sNeedToShowUrl = "";
	public static String sAdaptedShowUrl = "";
	public static int history = 0;
	public static String PREF_KEY_AGREEMENT = "agreement";

	public static void saveContext(SharedPreferences prefs) {
		prefs.edit().putString("sLGID", sLGID).putString("sUPNUM", sUPNUM).apply();
	}

	public static void loadContext(SharedPreferences prefs) {
		sLGID = prefs.getString("sLGID", "");
		sUPNUM = prefs.getString("sUPNUM", "");
	}

	public static void saveContext(SharedPreferences prefs, String key, boolean flag) {
		prefs.edit().putBoolean(key, flag).apply();
	}

	public static boolean loadContextFlag(SharedPreferences prefs, String key) {
		return prefs.getBoolean(key, false);
	}
}
