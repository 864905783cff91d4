/*
 * Answers the storage permission request for downloads with a toast. On a grant it asks the user
 * to start the download again, since nothing is retried here; on a denial it says files can't be
 * downloaded.
 */
package u9;

import android.widget.Toast;

import com.gun0912.tedpermission.PermissionListener;

import java.util.List;

import s3.app.ui.MainActivity;

public class DownloadPermissionListener implements PermissionListener {
    private final MainActivity activity;

    public DownloadPermissionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPermissionGranted() {
        Toast.makeText(activity, "권한이 허용되었습니다. 다운로드를 다시 시작해 주세요.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPermissionDenied(List<String> deniedPermissions) {
        Toast.makeText(activity, "저장공간 권한이 없어 파일을 다운로드할 수 없습니다.", Toast.LENGTH_SHORT).show();
    }
}
