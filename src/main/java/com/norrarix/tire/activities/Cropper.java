/*
 * Shows an image for cropping and hands the result back through the static pendingCrop field,
 * which a caller must set before the activity starts. onCreate loads pendingCrop's preview bitmap
 * with a fixed aspect ratio taken from its output width and height. The crop button writes the
 * cropped bitmap back into that same object and then finishes with RESULT_OK.
 */
package com.norrarix.tire.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.edmodo.cropper.CropImageView;
import com.norrarix.tire.R;
import com.norrarix.tire.utils.ButtonTouchListener;
import com.norrarix.tire.utils.ImageCropper;

import java.io.IOException;

public class Cropper extends Activity {
	/**
	 * Shared handoff object: read in onCreate for the preview and size, then written by the crop
	 * button with the cropped bitmap.
	 */
	public static ImageCropper pendingCrop;
	CropImageView cropView = null;
	Button cropButton = null;
	Button rotateButton = null;

	public void finishWithResult() {
		Intent returnIntent = new Intent();
		setResult(RESULT_OK,returnIntent);
		finish();
	}
	
	public void setCropImage(Bitmap image, int cropWidth, int cropHeight, Boolean fixedRatio) {
		cropView.setImageBitmap(image);
		cropView.setAspectRatio(cropWidth, cropHeight);
		cropView.setFixedAspectRatio(fixedRatio);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_cropper);
			// Touches outside the window do not close the activity, so a crop can only end through
			// the crop button.
			this.setFinishOnTouchOutside(false);
			cropView = (CropImageView) findViewById(R.id.crop_image_view);
			setCropImage(pendingCrop.getPreviewBitmap(),
					pendingCrop.getOutputWidth(),
					pendingCrop.getOutputHeight(),
					true);
			
			((Button) findViewById(R.id.crop_button)).setOnTouchListener(new ButtonTouchListener() {
				@Override
				public void onClick(View v) {
					try {
						// If setBitmap throws IOException, finishWithResult is skipped and the
						// activity stays open with no result set.
						pendingCrop.setBitmap(cropView.getCroppedImage());
						finishWithResult();	
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void rotate(View v) {
		try {
			cropView.rotateImage(90);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
