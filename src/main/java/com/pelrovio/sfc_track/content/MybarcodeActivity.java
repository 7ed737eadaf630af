/*
 * Opens the back camera while the screen is in the foreground and shows its preview on the
 * layout's surface. Every preview frame gets a ZXing decode attempt, and the first text that
 * decodes goes into the static strResult before the screen closes. Preview starts only when both
 * the camera (opened in onResume) and the surface holder (set in surfaceCreated) exist, so
 * whichever arrives last starts it. onPause removes the callback and releases the camera, and
 * onResume opens it again.
 */
package com.pelrovio.sfc_track.content;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.pelrovio.cover.R;
import com.pelrovio.tool.MyConfig;
import com.pelrovio.tool.MyTool;

/**
 * 扫描条码: 摄像头预览帧(NV21)逐帧解码, 首个结果存入 strResult 后返回
 */
public class MybarcodeActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	/**
	 * Static so the screen that started this one can read the text after it finishes. This class
	 * never resets it, so a scan left with back keeps whatever text was there before.
	 */
	public static String strResult = "";
	private Camera camera;
	private SurfaceHolder holder;
	/**
	 * One reader is reused for every frame; decode is called with no hints, so it tries all of its
	 * formats.
	 */
	private MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.barcode);
		((SurfaceView) findViewById(R.id.surface)).getHolder().addCallback(this);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				MyTool.MyAnim(MybarcodeActivity.this, MyConfig.EXIT_NORMAL);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Camera.open throws RuntimeException when the camera is busy or unavailable, and returns
		// null when there is no back-facing camera; both cases end in the toast and finish.
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null;
		}
		if (camera == null) {
			MyTool.ToastShow(this, "无法打开摄像头");
			finish();
			return;
		}
		camera.setPreviewCallback(this);
		startPreview();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			// The callback is cleared before stopPreview and release so no frame reaches
			// onPreviewFrame with a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void startPreview() {
		// Called from both onResume and surfaceCreated. If the surface is created after onResume,
		// the first call returns here and the surfaceCreated call starts the preview; the reverse
		// order works the same way.
		if (camera == null || holder == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
		}
	}

	public void surfaceCreated(SurfaceHolder h) {
		holder = h;
		startPreview();
	}

	public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder h) {
		// Dropping the holder stops a later onResume from binding the preview to a destroyed
		// surface.
		holder = null;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera c) {
		Camera.Size size = c.getParameters().getPreviewSize();
		// NV21 stores the full Y plane first, width*height bytes, so a 640x480 preview needs at
		// least 307200 bytes; a shorter buffer is skipped.
		if (data == null || data.length < size.width * size.height) {
			return;
		}
		try {
			// Only the luminance plane is read, from offset 0,0 across the whole frame and not
			// mirrored.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
					size.width, size.height, false);
			// A ReaderException means this frame held no readable code, so the catch returns and
			// the next frame is tried.
			strResult = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			return;
		}
		// Clearing the callback first stops frames that are already queued from decoding and
		// finishing a second time.
		c.setPreviewCallback(null);
		finish();
		MyTool.MyAnim(this, MyConfig.EXIT_NORMAL);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			MyTool.MyAnim(this, MyConfig.EXIT_NORMAL);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
