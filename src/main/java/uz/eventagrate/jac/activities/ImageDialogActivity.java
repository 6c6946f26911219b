/*
 * Loads the image at the URL extra into the view with Picasso, showing no_image while it loads and
 * if it fails. A tap on the image finishes the activity.
 */
package uz.eventagrate.jac.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import uz.eventagrate.jac.R;
import uz.eventagrate.jac.helpers.Constants;

/**
 * Shows the picture at the "image_url" extra in a dialog; a tap closes it.
 */
public class ImageDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_dialog_layout);
		ImageView ivImage = (ImageView) findViewById(R.id.ivImage);
		Picasso.with(this).load(getIntent().getStringExtra(Constants.IMAGE_URL))
				.placeholder(R.drawable.no_image).error(R.drawable.no_image).into(ivImage);
		ivImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
