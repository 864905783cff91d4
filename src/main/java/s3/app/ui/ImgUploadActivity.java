/*
 * Opens the system picker for an image as soon as it is created. In onActivityResult it reads the
 * chosen content into memory and posts it as a multipart form field named "file" to the "imgpath"
 * extra, with the session token as Authorization. A successful upload sets the shared reload flag,
 * and a failure is logged and shown as a toast. Either way the activity finishes, so it never
 * shows a screen of its own.
 */
package s3.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.remote.RemoteClient;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import v9.UserSession;
import x9.ServerConfig;

// Lets the user pick an image and uploads it to the "imgpath" URL; the page reloads when MainActivity resumes.
public class ImgUploadActivity extends Activity {

	/**
	 * Request code that onActivityResult matches to recognise the picker's answer.
	 */
	private static final int PICK_IMAGE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
		pick.setType("image/*");
		startActivityForResult(pick, PICK_IMAGE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancel or an empty result skips the upload but still reaches finish below.
		if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			try {
				upload(data.getData());
				// Reached only when upload returned without throwing, that is, when the server
				// answered with a 2xx status.
				ServerConfig.sNeedToWebpageReload = true;
			} catch (IOException e) {
				Log.d("ImgUpload", "upload failed: " + e.getMessage());
				Toast.makeText(this, "이미지를 올리지 못했습니다.", Toast.LENGTH_SHORT).show();
			}
		}
		finish();
	}

	/**
	 * Runs synchronously on the calling thread, here the main thread from onActivityResult,
	 * because execute() blocks until the response arrives.
	 */
	private void upload(Uri uri) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = getContentResolver().openInputStream(uri)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; )
				bytes.write(buffer, 0, n);
		}
		// A provider that reports no MIME type makes the part go out as image/jpeg.
		String type = getContentResolver().getType(uri);
		RequestBody file = RequestBody.create(bytes.toByteArray(), MediaType.parse(type == null ? "image/jpeg" : type));
		RequestBody body = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("file", uri.getLastPathSegment(), file)
				.build();
		Request request = new Request.Builder()
				.header("Authorization", UserSession.sTKN)
				.url(getIntent().getStringExtra("imgpath"))
				.post(body)
				.build();
		// The try-with-resources closes the response. A non-2xx status becomes an IOException,
		// which the caller turns into the toast.
		try (Response response = RemoteClient.getInstance().httpClient.newCall(request).execute()) {
			if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
		}
	}
}
