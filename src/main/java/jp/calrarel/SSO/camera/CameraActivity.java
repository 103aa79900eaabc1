/*
 * Takes a photo for face authentication. On first creation it starts the system image-capture
 * intent with front-camera extras. When the result comes back, it shrinks the returned bitmap so
 * its longer side is at most MAX_SIZE and returns it under extra "BitmapImage" with RESULT_OK; any
 * other outcome gives RESULT_CANCELED.
 */
package jp.calrarel.SSO.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

/**
 * 顔認証用の写真撮影（前面カメラ）
 * @description		端末のカメラアプリで撮影し、縮小したBitmapをextra "BitmapImage"で返す
 */
public class CameraActivity extends Activity {
	private static final int REQUEST_CAPTURE = 1;
	private static final int MAX_SIZE = 480;										//Intentで返せる大きさに縮小

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Capture starts only on first creation, because after a recreation the request is already
		// outstanding and starting it again would open a second camera.
		if (savedInstanceState == null) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The standard capture intent has no front-camera parameter, so these three extras are
			// requests the camera app may ignore.
			intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
			intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
			intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
			startActivityForResult(intent, REQUEST_CAPTURE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// With no EXTRA_OUTPUT the camera app puts a small bitmap in the "data" extra; a null
		// intent or null extras gives null here and so a cancel.
		Bitmap bitmap = data == null || data.getExtras() == null ? null : (Bitmap) data.getExtras().get("data");
		if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK && bitmap != null) {
			// The image is only ever scaled down: 640x480 gives min(1, 480/640) = 0.75 and becomes
			// 480x360, while 320x240 gives min(1, 1.5) = 1 and keeps its size.
			float scale = Math.min(1f, (float) MAX_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
			// Math.max(1, ...) keeps each side at least one pixel even for a very long, thin
			// image.
			Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
					Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
			setResult(RESULT_OK, new Intent().putExtra("BitmapImage", small));
		} else {
			setResult(RESULT_CANCELED);
		}
		// The activity finishes in both branches, so the caller always gets exactly one result.
		finish();
	}
}
