/*
 * Lists the reviews of one offer and lets the signed-in user post a new review with a rating and
 * an optional photo. onCreate reads the offer id and title from the intent, sets up the views and
 * starts a Parse query on "Review". The query callback fills the shared data list, and
 * onLoadComplete then refreshes the adapter and heading. The photo path runs from showChoseDialog
 * to the gallery or camera, then onActivityResult (usually through a crop step), then
 * saveScaledPhoto, which uploads the bytes into contentParseFile for sendReview to attach. A
 * single progressDialog field is reused by every step, so each path that opens it has to dismiss
 * it.
 */
package uz.eventagrate.jac.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import uz.eventagrate.jac.R;
import uz.eventagrate.jac.adapters.ReviewAdapter;
import uz.eventagrate.jac.helpers.CircularImageView;
import uz.eventagrate.jac.helpers.Constants;
import uz.eventagrate.jac.helpers.FontsHelper;
import uz.eventagrate.jac.helpers.Utils;

public class ReviewPageActivity extends FragmentActivity implements
		View.OnClickListener {

	/**
	 * id is the Offer objectId from the "id" extra; sendReview stores it both as the plain
	 * "offerID" string and as the "offer" pointer.
	 */
	private String id, title;
	/**
	 * Holds the layout's heading text with the title appended, so onLoadComplete can restore it
	 * after showing the empty-list text.
	 */
	private CharSequence reviewsTitle;
	private ImageView ivAddPicture;
	private Button btnSend;
	private EditText etText;
	private TextView tvTitle, tvName, tvUpload,
			tvReviewsTitle;
	private RatingBar rbRating;
	/**
	 * Shared by the adapter and the Parse callbacks; after any change, onLoadComplete must run so
	 * that notifyDataSetChanged reaches the list.
	 */
	private ArrayList<ParseObject> data = new ArrayList<ParseObject>();
	private ListView lvReviews;
	private ReviewAdapter adapter;
	/**
	 * tempFile is where the crop activity writes its output; contentPhotoFile receives the full
	 * camera shot.
	 */
	private File tempFile;
	private File contentPhotoFile;
	/**
	 * Set when saveScaledPhoto starts an upload; sendReview attaches it when it is non-null, and
	 * clearReviewFields resets it.
	 */
	private ParseFile contentParseFile;
	/**
	 * Overwritten by each showProgressDialog call, so only the most recently opened dialog can be
	 * dismissed.
	 */
	private ProgressDialog progressDialog;
	private CircularImageView ivPicture;

	/**
	 * Tell onActivityResult which step finished; both gallery and camera results go on to
	 * REQUEST_CROP.
	 */
	private static final int REQUEST_FROM_GALLERY = 1;
	private static final int REQUEST_FROM_CAMERA = 2;
	private static final int REQUEST_CROP = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.review_page_layout);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle("Review");
		FontsHelper fontsHelper = new FontsHelper(this);
		id = getIntent().getStringExtra("id");
		title = getIntent().getStringExtra("Title");
		etText = (EditText) findViewById(R.id.etText);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvName = (TextView) findViewById(R.id.tvName);
		tvUpload = (TextView) findViewById(R.id.tvUpload);
		tvReviewsTitle = (TextView) findViewById(R.id.tvReviewsTitle);
		ivAddPicture = (ImageView) findViewById(R.id.ivAddPicture);
		btnSend = (Button) findViewById(R.id.btnSend);
		etText.setTypeface(fontsHelper.getLight());
		tvTitle.setTypeface(fontsHelper.getLight());
		tvName.setTypeface(fontsHelper.getLight());
		tvReviewsTitle.setTypeface(fontsHelper.getLight());
		btnSend.setTypeface(fontsHelper.getLight());
		tvUpload.setTypeface(fontsHelper.getLight());
		tvTitle.setText(title);
		ivAddPicture.setOnClickListener(this);
		btnSend.setOnClickListener(this);
		// Expects a signed-in user, whose username and profile picture fill the header.
		String name = ParseUser.getCurrentUser().getString("username");
		tvName.setText(name);
		// Appends the offer title to the heading text from the layout; for example, "Reviews for "
		// plus "Pool" gives "Reviews for Pool".
		tvReviewsTitle.setText(reviewsTitle = tvReviewsTitle.getText() + title);
		ivPicture = (CircularImageView) findViewById(R.id.ivPicture);
		ParseFile picture = ParseUser.getCurrentUser().getParseFile("ProfilePic");
		if (picture != null) {
			Picasso.with(this).load(picture.getUrl()).fit()
					.centerCrop().placeholder(R.drawable.app_icn).into(ivPicture);
		}
		else
			Picasso.with(this).load(R.drawable.no_image).fit()
					.centerCrop().into(ivPicture);
		rbRating = (RatingBar) findViewById(R.id.rbRating);
		lvReviews = (ListView) findViewById(R.id.lvReviews);
		adapter = new ReviewAdapter(this, data);
		lvReviews.setAdapter(adapter);

		// Fetches the Review rows whose "offer" pointer is this offer, newest first, and includes
		// the user and offer objects so each row already carries their fields.
		progressDialog = Utils.showProgressDialog(this);
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Review");
		query.whereEqualTo("offer",
				ParseObject.createWithoutData("Offer", id));
		query.addDescendingOrder("createdAt");
		query.include("user");
		query.include("offer");
		query.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> resp, ParseException e) {
				Utils.dismissProgressDialog(progressDialog);
				if (e == null) {
					data.addAll(resp);
				} else {
					// A failed query is reported, not shown as "No Reviews Yet".
					Utils.showErrorDialog(ReviewPageActivity.this, e);
					return;
				}
				onLoadComplete();
			}
		});
	}

	/**
	 * Runs after the first load and again after each new review is inserted at position 0; it sets
	 * the item click listener each time.
	 */
	protected void onLoadComplete() {
		adapter.notifyDataSetChanged();
		// With zero rows, the heading reads, for example, "No Reviews Yet for Pool"; otherwise the
		// saved heading comes back.
		tvReviewsTitle.setText(data.size() == 0 ? "No Reviews Yet for " + title : reviewsTitle);
		// The scroll is posted 100 ms later, so the list reaches the top after the data change,
		// where a just-sent review sits.
		lvReviews.postDelayed(new Runnable() {
			public void run() {
				lvReviews.smoothScrollToPosition(0);
			}
		}, 100L);
		lvReviews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				Intent intent = new Intent(ReviewPageActivity.this, ReviewInfoActivity.class);
				// Opens the detail screen with the tapped row's object id under "id".
				intent.putExtra("id", adapter.getItemObjectId(position));
				startActivity(intent);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's home button works like Back.
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSend:
			sendReview();
			break;
		case R.id.ivAddPicture:
			showChoseDialog();
			break;

		default:
			break;
		}
	}

	/**
	 * The dialog is not cancelable, so the user must press one of its buttons: neutral opens the
	 * gallery, negative the camera, positive closes it.
	 */
	private void showChoseDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Take picture from...")
				.setCancelable(false)
				.setNeutralButton("Gallery",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								takePictureFromGallery();
								dialog.dismiss();
							}
						})
				.setNegativeButton("Camera",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								takePictureFromCamera();
								dialog.dismiss();
							}
						})
				.setPositiveButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Creates tempFile first as the crop target; the progress dialog opened here stays up until
	 * onActivityResult or the upload callback closes it.
	 */
	protected void takePictureFromGallery() {
		progressDialog = Utils.showProgressDialog(this);
		try {
			tempFile = Utils.createImageFile();
		} catch (IOException e) {
			e.printStackTrace();
			photoFailed(e);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(Intent.createChooser(intent, "Select File"),
				REQUEST_FROM_GALLERY);
	}

	protected void takePictureFromCamera() {
		// The dialog opened here is closed by onActivityResult or by the upload callback in
		// saveScaledPhoto, or here when no camera can be started.
		progressDialog = Utils.showProgressDialog(this);
		Intent takePictureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		// ensure there is a camera activity to handle the intent
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			// create the file where the photo should go
			try {
				contentPhotoFile = Utils.createImageFile();
				tempFile = Utils.createImageFile();
			} catch (IOException ex) {
				ex.printStackTrace();
				photoFailed(ex);
				return;
			}
			// continue only if the file was successfully created
			if (contentPhotoFile != null) {
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(contentPhotoFile));
				startActivityForResult(takePictureIntent, REQUEST_FROM_CAMERA);
			}
		} else {
			Utils.dismissProgressDialog(progressDialog);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, such as the user backing out of the picker, only ends
		// the progress.
		if (resultCode == RESULT_OK) {
			// The picked image goes to the crop activity, which writes into tempFile; if no crop
			// activity exists, the picked file is read and uploaded uncropped.
			if (requestCode == REQUEST_FROM_GALLERY) {
				Uri tempUri = Uri.fromFile(tempFile);
				Uri selectedImageUri = data.getData();
				try {
					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(selectedImageUri, "image/*");
					intent.putExtra("crop", "true");
					intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
					startActivityForResult(intent, REQUEST_CROP);
				} catch (ActivityNotFoundException anfe) {
					String errorMessage = "Your device doesn't support the crop action!";
					Toast toast = Toast
							.makeText(this, errorMessage, Toast.LENGTH_SHORT);
					toast.show();
					try {
						String selectedImagePath = Utils.getPath(this, selectedImageUri);
						saveScaledPhoto(selectedImagePath, Utils.readFileToByteArray(selectedImagePath));
					} catch (IOException e) {
						e.printStackTrace();
						photoFailed(e);
					}
				}
			} else if (requestCode == REQUEST_CROP) {
				Uri tempUri = Uri.fromFile(tempFile);
				String selectedImagePath = Utils.getPath(this, tempUri);
				try {
					saveScaledPhoto(selectedImagePath, Utils.readFileToByteArray(selectedImagePath));
				} catch (IOException e) {
					e.printStackTrace();
					photoFailed(e);
				}
			} else if (requestCode == REQUEST_FROM_CAMERA) {
				Uri selectedImageUri = Uri.fromFile(contentPhotoFile);
				Uri tempUri = Uri.fromFile(tempFile);
				try {
					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(selectedImageUri, "image/*");
					intent.putExtra("crop", "true");
					intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
					startActivityForResult(intent, REQUEST_CROP);
				} catch (ActivityNotFoundException anfe) {
					String errorMessage = "Your device doesn't support the crop action!";
					Toast toast = Toast
							.makeText(this, errorMessage, Toast.LENGTH_SHORT);
					toast.show();
					try {
						String selectedImagePath = Utils.getPath(this, selectedImageUri);
						saveScaledPhoto(selectedImagePath, Utils.readFileToByteArray(selectedImagePath));
					} catch (IOException e) {
						e.printStackTrace();
						photoFailed(e);
					}
				}
			}
		} else
			Utils.dismissProgressDialog(progressDialog);
	}

	/** A photo that can't be made or read ends the progress and says why. */
	private void photoFailed(IOException e) {
		Utils.dismissProgressDialog(progressDialog);
		Toast.makeText(this, "Can't add photo\n" + e.getMessage(), Toast.LENGTH_LONG).show();
	}

	/**
	 * Because the check is >=, a file of exactly FILE_SIZE_LIMIT bytes is rejected. The progress
	 * ends right away on rejection, or in the upload callback otherwise.
	 */
	private void saveScaledPhoto(String path, byte[] data) {
		// reject too large images, otherwise upload them as the review photo
		if (data.length >= Constants.FILE_SIZE_LIMIT) {
			Toast.makeText(this,
					"File size more than 1Mb . Please choose another file",
					Toast.LENGTH_SHORT).show();
			Utils.dismissProgressDialog(progressDialog);
		} else {
			contentParseFile = new ParseFile("photo.jpg", data);
			// Whether the upload succeeds or fails, the callback closes the progress; tvUpload
			// changes only on success.
			contentParseFile.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {
					if (e != null) {
						Log.e("JAC", e.getMessage(), e);
						Toast.makeText(ReviewPageActivity.this,
								"Can't add photo\n" + e.getMessage(),
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(ReviewPageActivity.this, "Image has been added to your review",
								Toast.LENGTH_LONG).show();
						tvUpload.setText("Image uploaded");
					}
					Utils.dismissProgressDialog(progressDialog);
				}
			});
		}
	}

	/**
	 * A null file leaves the view showing whatever it had before.
	 */
	protected void setPhotoToView(ParseFile photoFile, CircularImageView imageView) {
		if (photoFile != null) {
			Picasso.with(this).load(photoFile.getUrl()).fit()
					.centerCrop().into(imageView);
		}
	}
	
	/**
	 * Requires non-blank text and a rating that is non-zero after truncation to int; for example,
	 * a rating of 0.5 becomes 0 and is refused.
	 */
	private void sendReview() {
		String text = etText.getText().toString();
		int score = (int) rbRating.getRating();
		if (!text.trim().isEmpty() && score != 0) {
			final ParseObject review = new ParseObject("Review");
			review.put("offerID", id);
			review.put("Score", score);
			review.put("Text", text);
			// Title is stored as an empty string.
			review.put("Title", "");
			if (contentParseFile != null) {
				review.put("Image", contentParseFile);
			}
			review.put("offer",
					ParseObject.createWithoutData("Offer", id));
			review.put("user", ParseUser.getCurrentUser());
			progressDialog = Utils.showProgressDialog(ReviewPageActivity.this);
			review.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException ex) {
					Utils.dismissProgressDialog(progressDialog);
					if (ex == null) {
						// The offer is only a pointer: fetch it for the row's share text.
						review.getParseObject("offer").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
							@Override
							public void done(ParseObject offer, ParseException e) {
								// Inserted at index 0 to match the query's newest-first order, so
								// the new review shows at the top without a reload.
								data.add(0, review);
								onLoadComplete();
							}
						});
						// The form is cleared once the save succeeds, without waiting for the
						// offer fetch.
						clearReviewFields();
					} else {
						Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			});
		} else {
			Toast.makeText(this, "You must write review and set rating first", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Drops the attached photo as well, so the next review does not reuse it.
	 */
	protected void clearReviewFields() {
		contentParseFile = null;
		etText.setText("");
		rbRating.setRating(0);
		tvUpload.setText("Upload Image");
	}
}
