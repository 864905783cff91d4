/*
 * Button handler for an error dialog: it dismisses the dialog and then finishes MainActivity,
 * whichever button it is attached to.
 */
package u9;

import android.content.DialogInterface;

import s3.app.ui.MainActivity;

public class ErrorDialogListener implements DialogInterface.OnClickListener {
    private final MainActivity activity;

    public ErrorDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.finish();
    }
}
