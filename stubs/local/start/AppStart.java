// The start: runs the backend replacement and MainActivity under Robolectric as a fresh install, doing only the
// system's part (the TedPermission provider), runs the main looper past the start's delays, and prints what the
// app shows. Run it with: mvn -q test -Dtest=AppStart
package start;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gun0912.tedpermission.provider.TedPermissionProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import backend.Backend;
import s3.app.ui.MainActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Backend.start();
        Robolectric.setupContentProvider(TedPermissionProvider.class, "s3.app.tedpermissionprovider");
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        System.out.println("WebView loaded: " + shadowOf(MainActivity.browser).getLastLoadedUrl());
        System.out.println("Authorization header: " + shadowOf(MainActivity.browser).getLastAdditionalHttpHeaders());
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Dialog in front: " + (dialog == null || !dialog.isShowing() ? "none" : texts(dialog.getWindow().getDecorView())));
        System.out.println("Backend log: " + Backend.calls.size() + " calls, printed above as [backend] lines");
        Backend.stop();
    }

    static String texts(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText() + " | ";
        String out = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            out += texts(((ViewGroup) view).getChildAt(i));
        return out;
    }
}
