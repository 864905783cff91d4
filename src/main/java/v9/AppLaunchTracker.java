/*
 * Keeps a launch count and a never-ask flag in private SharedPreferences. Each app_launched call
 * adds one, and from the fifth call on it shows a dialog with three choices. Rate opens the store
 * page and stops further prompts. Later resets the count to 0, so five more launches pass before
 * the next prompt. Never only sets the flag.
 */
package v9;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

// Counts the app's launches and, after LAUNCHES_UNTIL_PROMPT of them, asks to rate the app in the store.
public class AppLaunchTracker {

    private static final int LAUNCHES_UNTIL_PROMPT = 5;
    private static final String KEY_COUNT = "launch_count";
    private static final String KEY_NEVER = "never_ask";

    public static void app_launched(final Activity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences("app_launch_tracker", Context.MODE_PRIVATE);
        // Once the flag is set, launches are no longer counted.
        if (prefs.getBoolean(KEY_NEVER, false))
            return;
        int count = prefs.getInt(KEY_COUNT, 0) + 1;
        // The count is saved before the prompt. Dismissing the dialog with Back touches no button,
        // so the next launch reaches 6 and prompts again.
        prefs.edit().putInt(KEY_COUNT, count).apply();
        if (count < LAUNCHES_UNTIL_PROMPT)
            return;

        new AlertDialog.Builder(activity)
                .setTitle("앱 평가하기")
                .setMessage("앱이 마음에 드셨다면 스토어에 평가를 남겨 주세요.")
                .setPositiveButton("평가하기", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_NEVER, true).apply();
                        try {
                            // The market: scheme needs a store app. Without one,
                            // ActivityNotFoundException is ignored, and since the flag is already
                            // set, no further prompt comes.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (ActivityNotFoundException ex) {
                        }
                    }
                })
                .setNeutralButton("나중에", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putInt(KEY_COUNT, 0).apply();
                    }
                })
                .setNegativeButton("다시 묻지 않기", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_NEVER, true).apply();
                    }
                })
                .show();
    }
}
