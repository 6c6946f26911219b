/*
 * Lets the signed-in Parse user edit their profile: status, password, card expiry date, airline,
 * position, the location and push toggles, a profile photo and an ID photo. A header also shows
 * the local time, date and weather for a stored or current location. Status and password are saved
 * at once through their own dialogs. The other edits are kept in fields and on the current user
 * object, and are only sent when Save changes is pressed. Photos go from a camera or gallery pick,
 * for profile photos through a system crop step, into onActivityResult, which uploads them as
 * Parse files held in fields until the save. Weather and time zone come from two JSON requests
 * whose callbacks are named by string, and the options menu logs the user out.
 */
package uz.eventagrate.jac.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.maps.model.LatLng;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import uz.eventagrate.jac.LoginPageActivity;
import uz.eventagrate.jac.R;
import uz.eventagrate.jac.helpers.CircularImageView;
import uz.eventagrate.jac.helpers.Constants;
import uz.eventagrate.jac.helpers.DatePickerDialogFragment;
import uz.eventagrate.jac.helpers.EditStatusDialog;
import uz.eventagrate.jac.helpers.FontsHelper;
import uz.eventagrate.jac.helpers.ImageHelper;
import uz.eventagrate.jac.helpers.SelectFromListDialog;
import uz.eventagrate.jac.helpers.Utils;
import uz.eventagrate.jac.helpers.Weather;

/**
 * Implements four listener roles: view clicks, the status and password dialog callbacks, list
 * selection and the date picker; progressDialog is shared by most of these flows and is reassigned
 * each time one starts.
 */
public class EditProfileActivity extends FragmentActivity implements
		View.OnClickListener, EditStatusDialog.EditStatusDialogListener,
		SelectFromListDialog.ListOnClickListener,
		DatePickerDialog.OnDateSetListener
{
	// Request codes for picking and cropping images
	private static final int REQUEST_FROM_GALLERY = 1;
	/**
	 * Each request code tells onActivityResult which flow a result belongs to, so the values must
	 * stay distinct from each other.
	 */
	private static final int REQUEST_FROM_CAMERA = 2;
	private static final int REQUEST_ID_IMAGE_CAPTURE = 3;
	/**
	 * Both profile paths, gallery and camera, start the crop step under PROFILE_CROP, so one
	 * branch handles the cropped result of either.
	 */
	private static final int PROFILE_CROP = 5;
	private static final int REQUEST_ID_IMAGE_GALLERY = 4;
	private static final int ID_CROP = 7;

	/**
	 * The current Parse user, read once in onCreate; every edit is put on this object and only
	 * reaches the server when it is saved.
	 */
	private ParseUser user;
	/**
	 * Set by the name lookups in listOnClick; they stay null until a lookup succeeds, and only
	 * non-null values are written on save.
	 */
	private ParseObject poAirline, poPosition;
	private ToggleButton tbLocation, tbNotification;
	private Button btnSaveChanges, btnChangePassword, btnIDGallery,
			btnIDCamera;
	private TextView tvStatus, tvStatusTitle, tvCity, tvDate, tvTime, tvDegree,
			tvFullName, tvExpDate, tvAirline, tvPosition, tvNotification,
			tvLocation, tvAirLabel, tvPosLabel, tvOn, tvOff, tvOff1, tvOn1, tvIdPicture;
	private LinearLayout llExpDate, llAirline, llPosition, llImage;
	/**
	 * tempFile receives crop output; profilePhotoFile and idPhotoFile receive camera captures. All
	 * three go into the saved state under the keys read back in onCreate.
	 */
	private File tempFile, profilePhotoFile, idPhotoFile;
	private ImageView ivProfileImage, ivWeather, ivCardPicture;
	private ProgressDialog progressDialog;
	/**
	 * Uploaded photos waiting for Save changes; the profile picture is only written when both
	 * profileParseFile and thumbParseFile are non-null.
	 */
	private ParseFile profileParseFile, idParseFile, thumbParseFile;
	/**
	 * Remembers which list the open SelectFromListDialog shows, because listOnClick receives only
	 * the chosen text.
	 */
	private int dialogType;
	private Bitmap profileBmp;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_profile_layout);

		// The fields below are read from this user without a null check, so the screen needs a
		// signed-in user.
		user = ParseUser.getCurrentUser();
		// The photo files outlive a recreation while the camera, gallery or crop app is open.
		if (savedInstanceState != null)
		{
			idPhotoFile = (File) savedInstanceState.getSerializable("idPhotoFile");
			profilePhotoFile = (File) savedInstanceState.getSerializable("profilePhotoFile");
			tempFile = (File) savedInstanceState.getSerializable("tempFile");
		}

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(
				this.getResources().getString(R.string.edit_profile));

		ivCardPicture = (ImageView) findViewById(R.id.ivCardPicture);
		ivProfileImage = (CircularImageView) findViewById(R.id.ivProfileImage);
		// ProfilePic is used without a null check, so the user must already have a profile picture
		// when this screen opens.
		ParseFile pic = (ParseFile) user.get("ProfilePic");
		Picasso.with(this).load(pic.getUrl()).fit().centerCrop()
				.into(ivProfileImage);

		ivWeather = (ImageView) findViewById(R.id.ivWeather);

		tvExpDate = (TextView) findViewById(R.id.tvExpDate);

		tvFullName = (TextView) findViewById(R.id.tvFullName);
		tvFullName.setText(user.getString("username"));

		tbLocation = (ToggleButton) findViewById(R.id.tbLocation);
		tbNotification = (ToggleButton) findViewById(R.id.tbNotification);

		// The toggles start from the stored flags; their state is only written back by Save
		// changes.
		tbLocation.setChecked(user.getBoolean("AllowsLocation"));
		tbNotification.setChecked(user.getBoolean("AllowsPush"));

		btnSaveChanges = (Button) findViewById(R.id.btnSaveChanges);
		btnSaveChanges.setOnClickListener(this);
		btnChangePassword = (Button) findViewById(R.id.btnChangePassword);
		btnChangePassword.setOnClickListener(this);
		btnIDGallery = (Button) findViewById(R.id.btnIDGallery);
		btnIDGallery.setOnClickListener(this);
		btnIDCamera = (Button) findViewById(R.id.btnIDCamera);
		btnIDCamera.setOnClickListener(this);

		llExpDate = (LinearLayout) findViewById(R.id.llExpDate);
		llAirline = (LinearLayout) findViewById(R.id.llAirline);
		llPosition = (LinearLayout) findViewById(R.id.llPosition);
		llImage = (LinearLayout) findViewById(R.id.llImage);
		llExpDate.setOnClickListener(this);
		llAirline.setOnClickListener(this);
		llPosition.setOnClickListener(this);
		llImage.setOnClickListener(this);
		
		tvStatus = (TextView) findViewById(R.id.tvStatus);
		tvStatusTitle = (TextView) findViewById(R.id.tvStatusTitle);
		tvAirline = (TextView) findViewById(R.id.tvAirline);
		tvPosition = (TextView) findViewById(R.id.tvPosition);
		tvCity = (TextView) findViewById(R.id.tvCity);
		tvDate = (TextView) findViewById(R.id.tvDate);
		tvTime = (TextView) findViewById(R.id.tvTime);
		tvDegree = (TextView) findViewById(R.id.tvDegree);
		tvNotification = (TextView) findViewById(R.id.tvNotification);
		tvLocation = (TextView) findViewById(R.id.tvLocation);
		tvAirLabel = (TextView) findViewById(R.id.tvAirLabel);
		tvPosLabel = (TextView) findViewById(R.id.tvPosLabel);
		tvOff = (TextView) findViewById(R.id.tvOff);
		tvOn = (TextView) findViewById(R.id.tvOn);
		tvOff1 = (TextView) findViewById(R.id.tvOff1);
		tvOn1 = (TextView) findViewById(R.id.tvOn1);
		tvIdPicture = (TextView) findViewById(R.id.tvIdPicture);
		tvStatus.setOnClickListener(this);

		// Uses the saved coordinates if any, otherwise the device location; see setWeather.
		setWeather(Utils.getPrefLatLng(this));

		// Time and date first show the device time zone; jsonCallbackTimeZone later rewrites them
		// in the zone of the weather location.
		Date myDate = new Date();
		SimpleDateFormat toTimeFormat = new SimpleDateFormat("h:mm a");
		toTimeFormat.setTimeZone(TimeZone.getDefault());
		tvTime.setText(toTimeFormat.format(myDate));

		SimpleDateFormat toDateFormat = new SimpleDateFormat("dd.MM.yyyy");
		toDateFormat.setTimeZone(TimeZone.getDefault());
		tvDate.setText(toDateFormat.format(myDate));

		FontsHelper fontsHelper = new FontsHelper(this);
		tvExpDate.setTypeface(fontsHelper.getLight());
		tvFullName.setTypeface(fontsHelper.getLight());
		tvStatus.setTypeface(fontsHelper.getLight());
		tvStatusTitle.setTypeface(fontsHelper.getLight());
		tvAirline.setTypeface(fontsHelper.getLight());
		tvPosition.setTypeface(fontsHelper.getLight());
		tvCity.setTypeface(fontsHelper.getLight());
		tvDate.setTypeface(fontsHelper.getLight());
		tvTime.setTypeface(fontsHelper.getLight());
		tvDegree.setTypeface(fontsHelper.getLight());
		tvNotification.setTypeface(fontsHelper.getLight());
		tvLocation.setTypeface(fontsHelper.getLight());
		tvAirLabel.setTypeface(fontsHelper.getLight());
		tvPosLabel.setTypeface(fontsHelper.getLight());
		tvOff.setTypeface(fontsHelper.getLight());
		tvOn.setTypeface(fontsHelper.getLight());
		tvOff1.setTypeface(fontsHelper.getLight());
		tvOn1.setTypeface(fontsHelper.getLight());
		tvIdPicture.setTypeface(fontsHelper.getLight());
		btnSaveChanges.setTypeface(fontsHelper.getLight());
		btnChangePassword.setTypeface(fontsHelper.getLight());
		btnIDGallery.setTypeface(fontsHelper.getLight());
		btnIDCamera.setTypeface(fontsHelper.getLight());

		tvStatus.setText(user.getString("Status"));
		
		// Airline and position labels fill in asynchronously. If a fetch fails, or none is set,
		// the label keeps its layout text.
		ParseObject po = (ParseObject) user.get("AllowedAirline");
		if (po != null) po.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
			
			@Override
			public void done(ParseObject po, ParseException e) {
				if (e == null)
					tvAirline.setText(po.getString("Name"));
				
			}
		});
		
		po = (ParseObject) user.get("AllowedPosition");
		if (po != null) po.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
			
			@Override
			public void done(ParseObject po, ParseException e) {
				if (e == null)
					tvPosition.setText(po.getString("Name"));
				
			}
			});
	}

	@Override
	public void onClick(View v)
	{
		// Each clickable view routes to its own flow; the ID photo buttons skip the source chooser
		// and the crop step that the profile image uses.
		switch (v.getId())
		{
		case R.id.llImage:
			showChoseDialog();
			break;
		case R.id.tvStatus:
			showEditStatusDialog();
			break;
		case R.id.btnIDGallery:
			takePictureFromGallery(REQUEST_ID_IMAGE_GALLERY);
			break;
		case R.id.btnIDCamera:
			takePictureFromCamera(REQUEST_ID_IMAGE_CAPTURE);
			break;
		case R.id.llExpDate:
			showCardDatePickDialog();
			break;
		case R.id.llAirline:
			// dialogType is set before the dialog opens so listOnClick knows which list answered.
			dialogType = Constants.TYPE_AIRLINE_ALL;
			showSelectListDialog(Constants.TYPE_AIRLINE_ALL);
			break;
		case R.id.llPosition:
			dialogType = Constants.TYPE_POSITION_ALL;
			showSelectListDialog(Constants.TYPE_POSITION_ALL);
			break;
		case R.id.btnChangePassword:
			showEditPasswordDialog();
			break;
		case R.id.btnSaveChanges:
			// Save gathers all pending edits onto the user and sends them in one background save.
			progressDialog = Utils.showProgressDialog(this);
			Date dExpDate = null;
			// The expiry text is parsed as yyyy-MM-dd in UTC, the format onDateSet writes;
			// 2015-01-01 becomes midnight UTC on that day. If the text does not parse, dExpDate
			// stays null and the stored expiry date is left unchanged.
			String expDate = tvExpDate.getText().toString();
			try
			{
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				dExpDate = dateFormat.parse(expDate);
			} catch (java.text.ParseException e)
			{
				e.printStackTrace();
			}

			// A new expiry date or a new ID image each set Verified to false, so the user has to
			// be verified again.
			if (dExpDate != null)
			{
				user.put("Verified", false);
				user.put("CardExpiryDate", dExpDate);
			}

			if (idParseFile != null)
			{
				user.put("Verified", false);
				user.put("IDImage", idParseFile);
			}

			// Both toggle states are written on every save, even when unchanged.
			user.put("AllowsLocation", tbLocation.isChecked());
			user.put("AllowsPush", tbNotification.isChecked());

			// Each upload helper returns null when the picked file is too large, so the picture
			// changes only when both the full image and the thumbnail were created.
			if (profileParseFile != null && thumbParseFile != null)
			{
				user.put("ProfilePic", profileParseFile);
				user.put("thumb", thumbParseFile);
			}

			// Airline and position change only if the lookup in listOnClick found a row with the
			// chosen name.
			if (poAirline != null)
				user.put("AllowedAirline", poAirline);
			if (poPosition != null)
				user.put("AllowedPosition", poPosition);

			// On success the activity finishes; on failure an error is shown and the activity
			// stays open with the edits still on the user object.
			user.saveInBackground(new SaveCallback()
			{
				@Override
				public void done(ParseException ex)
				{
					Utils.dismissProgressDialog(progressDialog);

					if (ex == null)
						successSaved();
					else
						failSaved(ex);
				}
			});
			break;
		default:
			break;
		}

	}

	/**
	 * Opens DatePickerDialogFragment for the card expiry date with a start date and a type tag in
	 * its arguments; setCancelable(false) keeps back presses and outside taps from dismissing it.
	 */
	private void showCardDatePickDialog()
	{
		Calendar.getInstance();
		// The picker always starts at 1 January 2015, not at the stored date; months are
		// zero-based, so 0 means January.
		int year = 2015;
		int month = 0;
		int day = 1;
		Bundle b = new Bundle();
		b.putInt("Year", year);
		b.putInt("Month", month);
		b.putInt("Day", day);
		b.putString("type", "Card");
		DialogFragment picker = new DatePickerDialogFragment();
		picker.setArguments(b);
		picker.setCancelable(false);
		picker.show(getSupportFragmentManager(), "fragment_date_picker");
	}

	/**
	 * Writes the picked date as yyyy-MM-dd, the format the save step parses. The month arrives
	 * zero-based, so 1 is added: year 2016, monthOfYear 2, day 5 gives 2016-03-05, with month and
	 * day padded to two digits.
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth)
	{
		String sDay = String.valueOf(dayOfMonth);
		String sMonth = String.valueOf(monthOfYear + 1);
		if (dayOfMonth < 10)
		{
			sDay = "0" + dayOfMonth;
		}
		if (monthOfYear + 1 < 10)
			sMonth = "0" + (monthOfYear + 1);

		tvExpDate.setText(new StringBuilder().append(year).append("-")
				.append(sMonth).append("-").append(sDay).toString());
	}

	/**
	 * Asks whether the profile picture comes from the gallery or the camera; the dialog is not
	 * cancelable, so one of its three buttons must be pressed.
	 */
	private void showChoseDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Take picture from...")
				.setCancelable(false)
				.setNeutralButton("Gallery",
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								takePictureFromGallery(REQUEST_FROM_GALLERY);
								dialog.dismiss();
							}
						})
				.setNegativeButton("Camera",
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								takePictureFromCamera(REQUEST_FROM_CAMERA);
								dialog.dismiss();
							}
						})
				.setPositiveButton("Cancel",
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.dismiss();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * tempFile is where the crop step writes its output. If creating it fails, the picker does not
	 * open and a toast says so.
	 */
	protected void takePictureFromGallery(int requestCode)
	{
		try
		{
			tempFile = Utils.createImageFile();
		} catch (IOException e)
		{
			e.printStackTrace();
			Toast.makeText(this, "Can't change photo\n" + e.getMessage(), Toast.LENGTH_LONG).show();
			return;
		}
		// The progress dialog stays up while the picker is open; it is dismissed when the result
		// is not RESULT_OK, or by the upload helpers once the photo is handled.
		progressDialog = Utils.showProgressDialog(this);
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(Intent.createChooser(intent, "Select File"),
				requestCode);
	}

	/**
	 * Starts the camera writing straight into a new file, idPhotoFile for the ID picture or
	 * profilePhotoFile for the profile picture.
	 */
	protected void takePictureFromCamera(int requestCode)
	{
		progressDialog = Utils.showProgressDialog(this);
		Intent takePictureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		// Ensure that there's a camera activity to handle the intent
		if (takePictureIntent.resolveActivity(getPackageManager()) != null)
		{
			// Create the File where the photo should go

			try
			{
				// The camera is only started once its target file exists. If there is no camera
				// app, or the file cannot be made, nothing is launched and the progress dialog set
				// above is dismissed.
				if (requestCode == REQUEST_ID_IMAGE_CAPTURE)
				{
					idPhotoFile = Utils.createImageFile();
				} else if (requestCode == REQUEST_FROM_CAMERA)
				{
					profilePhotoFile = Utils.createImageFile();
				}
				// tempFile is made for both camera paths, but only the profile path later crops
				// into it.
				tempFile = Utils.createImageFile();
			} catch (IOException ex)
			{
				// Error occurred while creating the File
				ex.printStackTrace();
				Utils.dismissProgressDialog(progressDialog);
				Toast.makeText(this, "Can't change photo\n" + ex.getMessage(), Toast.LENGTH_LONG).show();
				return;
			}
			// Continue only if the File was successfully created

			if (requestCode == REQUEST_ID_IMAGE_CAPTURE && idPhotoFile != null)
			{
				// EXTRA_OUTPUT makes the camera save the full-size photo into the file instead of
				// returning it in the result intent, so onActivityResult reads the file and
				// ignores data for camera results.
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(idPhotoFile));
				startActivityForResult(takePictureIntent, requestCode);
			} else if (requestCode == REQUEST_FROM_CAMERA
					&& profilePhotoFile != null)
			{
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(profilePhotoFile));
				startActivityForResult(takePictureIntent, requestCode);
			}

		} else
			Utils.dismissProgressDialog(progressDialog);

	}

	/**
	 * Reuses the status dialog layout with a hint; OK shows the text at once and saves it through
	 * onFinishEditDialog.
	 */
	private void showEditStatusDialog()
	{

		LayoutInflater li = LayoutInflater.from(this);
		View promptsView = li.inflate(R.layout.dialog_edit_status_layout, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set dialog layout
		alertDialogBuilder.setView(promptsView);

		final EditText userInput = (EditText) promptsView
				.findViewById(R.id.etNewStatus);
		userInput.setHint("Enter new status");

		// set dialog message
		alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						String status = userInput.getText().toString();
						tvStatus.setText(status);
						onFinishEditDialog(status);
					}
				})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.dismiss();
							}
						});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	/**
	 * Saves the status field right away, separate from Save changes; an empty string is stored as
	 * given. Because the status is put on the shared user object, a later Save changes sends it
	 * again.
	 */
	public void onFinishEditDialog(final String status)
	{
		progressDialog = Utils.showProgressDialog(this);
		user.put("Status", status);
		user.saveInBackground(new SaveCallback()
		{
			@Override
			public void done(ParseException ex)
			{
				Utils.dismissProgressDialog(progressDialog);
				if (ex == null)
				{
					tvStatus.setText(status);
				} else
				{
					String err = getResources().getString(R.string.some_err)
							+ "\n" + ex.getMessage();
					Toast.makeText(EditProfileActivity.this, err,
							Toast.LENGTH_LONG).show();
				}
			}
		});

	}

	/**
	 * The parameter shadows the dialogType field; the caller sets the field, and this value is
	 * passed to SelectFromListDialog as list_type in its arguments.
	 */
	private void showSelectListDialog(int dialogType)
	{
		FragmentManager fm = getSupportFragmentManager();
		SelectFromListDialog dialog = new SelectFromListDialog();
		Bundle args = new Bundle();
		args.putInt("list_type", dialogType);
		dialog.setArguments(args);
		dialog.show(fm, "fragment_edit_status");
	}

	/**
	 * Shows the save error through Utils and leaves the activity open, so the user can try again.
	 */
	protected void failSaved(ParseException ex)
	{
		Utils.showErrorDialog(this, ex);

	}

	/**
	 * Finishing returns to the previous screen once every pending edit is on the server.
	 */
	protected void successSaved()
	{
		Toast.makeText(this, this.getResources().getString(R.string.success),
				Toast.LENGTH_SHORT).show();
		this.finish();

	}

	/**
	 * Keeps the three photo file paths across recreation; File is Serializable, and onCreate reads
	 * them back under the same keys.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable("idPhotoFile", idPhotoFile);
		outState.putSerializable("profilePhotoFile", profilePhotoFile);
		outState.putSerializable("tempFile", tempFile);
	}

	/**
	 * Each branch runs only on RESULT_OK; any other result just dismisses the progress dialog.
	 * Profile photos go pick, crop into tempFile, then upload, while ID photos are uploaded
	 * straight from the picked or captured file.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK)
		{
			// Gallery profile pick: the chosen image is sent to the crop activity with tempFile as
			// output.
			if (requestCode == REQUEST_FROM_GALLERY)
			{
				Uri tempUri = Uri.fromFile(tempFile);
				Uri selectedImageUri = data.getData();

				// Let's do the crop:
				try
				{
					// The extras ask for a square 1:1 crop at 300 by 300 pixels; they only take
					// effect if the device's crop app supports them.
					Intent cropIntent = new Intent("com.android.camera.action.CROP");
					// indicate image type and Uri
					cropIntent.setDataAndType(selectedImageUri, "image/*");
					// set crop properties
					cropIntent.putExtra("crop", "true");
					// indicate aspect of desired crop
					cropIntent.putExtra("aspectX", 1);
					cropIntent.putExtra("aspectY", 1);
					// indicate output X and Y
					cropIntent.putExtra("outputX", 300);
					cropIntent.putExtra("outputY", 300);

					// The crop is written to tempFile, which the PROFILE_CROP branch reads back.
					cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);

					// start the activity - we handle returning in onActivityResult
					startActivityForResult(cropIntent, PROFILE_CROP);
				}
				// respond to users whose devices do not support the crop action
				catch (ActivityNotFoundException anfe)
				{
					// display an error message
					String errorMessage = "Your device doesn't support the crop action!";
					// With no crop activity the uncropped image is uploaded directly, both full
					// size and as a thumbnail.
					Toast toast = Toast.makeText(this, errorMessage,
							Toast.LENGTH_SHORT);
					toast.show();

					try
					{
						String selectedImagePath = Utils.getPath(this, selectedImageUri);
						// The file is read once for each upload, so it is read twice in total.
						profileParseFile = saveScaledPhoto(selectedImagePath, Utils.readFileToByteArray(selectedImagePath), ivProfileImage);
						thumbParseFile = saveThumbPhoto(selectedImagePath, Utils.readFileToByteArray(selectedImagePath), ivProfileImage);
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			} else if (requestCode == PROFILE_CROP)
			{
				// Crop result: the cropped square is read from tempFile, not from the result
				// intent.
				Uri tempUri = Uri.fromFile(tempFile);
				String selectedImagePath = Utils.getPath(this, tempUri);

				try
				{
					profileParseFile = saveScaledPhoto(selectedImagePath, Utils.readFileToByteArray(selectedImagePath), ivProfileImage);
					thumbParseFile = saveThumbPhoto(selectedImagePath, Utils.readFileToByteArray(selectedImagePath), ivProfileImage);
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			} else if (requestCode == ID_CROP)
			{
				Uri tempUri = Uri.fromFile(tempFile);
				String selectedImagePath = Utils.getPath(this, tempUri);

				try
				{
					idParseFile = saveScaledPhoto(selectedImagePath, Utils.readFileToByteArray(selectedImagePath), ivCardPicture);
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			} else if (requestCode == REQUEST_FROM_CAMERA)
			{
				// Camera profile pick: the captured file goes through the same crop flow as a
				// gallery pick.
				Uri selectedImageUri = Uri.fromFile(profilePhotoFile);
				Uri tempUri = Uri.fromFile(tempFile);

				// Let's do the crop:
				try
				{

					Intent cropIntent = new Intent("com.android.camera.action.CROP");
					// indicate image type and Uri
					cropIntent.setDataAndType(selectedImageUri, "image/*");
					// set crop properties
					cropIntent.putExtra("crop", "true");
					// indicate aspect of desired crop
					cropIntent.putExtra("aspectX", 1);
					cropIntent.putExtra("aspectY", 1);
					// indicate output X and Y
					cropIntent.putExtra("outputX", 300);
					cropIntent.putExtra("outputY", 300);
					cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
					// start the activity - we handle returning in onActivityResult
					startActivityForResult(cropIntent, PROFILE_CROP);
				}
				// respond to users whose devices do not support the crop action
				catch (ActivityNotFoundException anfe)
				{
					// display an error message
					String errorMessage = "Your device doesn't support the crop action!";
					Toast toast = Toast.makeText(this, errorMessage,
							Toast.LENGTH_SHORT);
					toast.show();

					try
					{
						String selectedImagePath = Utils.getPath(this, selectedImageUri);
						profileParseFile = saveScaledPhoto(selectedImagePath, Utils.readFileToByteArray(selectedImagePath), ivProfileImage);
						thumbParseFile = saveThumbPhoto(selectedImagePath, Utils.readFileToByteArray(selectedImagePath), ivProfileImage);
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			} else if (requestCode == REQUEST_ID_IMAGE_CAPTURE)
			{
				// The ID photo from the camera is uploaded as taken, without cropping.
				Uri selectedImageUri = Uri.fromFile(idPhotoFile);
				Uri.fromFile(tempFile);

				try
				{
					String selectedImagePath = Utils.getPath(this, selectedImageUri);
					idParseFile = saveScaledPhoto(selectedImagePath, Utils.readFileToByteArray(selectedImagePath), ivCardPicture);
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			} else if (data != null && requestCode == REQUEST_ID_IMAGE_GALLERY)
			{
				// ID photo from the gallery: the picked Uri comes from the result intent, so this
				// branch requires data to be non-null.
				Uri selectedImageUri = data.getData();
				Uri.fromFile(tempFile);

				try
				{
					String selectedImagePath = Utils.getPath(this, selectedImageUri);
					idParseFile = saveScaledPhoto(selectedImagePath, Utils.readFileToByteArray(selectedImagePath), ivCardPicture);
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}

		} else
			Utils.dismissProgressDialog(progressDialog);
	}

	/**
	 * Returns the ParseFile as soon as its upload starts; the view is filled from the uploaded URL
	 * in the callback. When the raw bytes reach Constants.FILE_SIZE_LIMIT it shows a toast,
	 * dismisses the shared progress dialog and returns null.
	 */
	private ParseFile saveScaledPhoto(final String path, byte[] data, final ImageView view)
	{
		if (data.length >= Constants.FILE_SIZE_LIMIT)
		{
			Toast.makeText(this, "File size more than 1Mb . Please choose another file",
					Toast.LENGTH_SHORT).show();
			Utils.dismissProgressDialog(progressDialog);
			return null;
		}
		// No scaling happens here: the full-size bitmap is only passed with its path to
		// ImageHelper.rotateIfNeed and then re-encoded as JPEG.
		Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
		Bitmap rotatedImage = ImageHelper.rotateIfNeed(image, path);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		rotatedImage.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		byte[] scaledData = bos.toByteArray();

		// Save the scaled image to Parse
		final ParseFile photoFile = new ParseFile("photo.jpg", scaledData);
		photoFile.saveInBackground(new SaveCallback()
		{
			@Override
			public void done(ParseException e)
			{
				if (e != null)
				{
					Log.e("JAC", e.getMessage(), e);
					Toast.makeText(EditProfileActivity.this, "Can't change photo\n" + e.getMessage(),
							Toast.LENGTH_LONG).show();
				} else
				{
					setPhotoToView(photoFile, view);
				}
				// Runs after success or failure, closing the dialog opened when the pick began.
				Utils.dismissProgressDialog(progressDialog);

			}
		});
		return photoFile;
	}

	/**
	 * Works like saveScaledPhoto but first shrinks the image to 200 pixels wide, and shows and
	 * dismisses its own local progress dialog.
	 */
	private ParseFile saveThumbPhoto(final String path, byte[] data, final ImageView view)
	{
		final ProgressDialog progressDialog = Utils.showProgressDialog(this);

		if (data.length >= Constants.FILE_SIZE_LIMIT)
		{
			Toast.makeText(this, "File size more than 1Mb . Please choose another file",
					Toast.LENGTH_SHORT).show();
			Utils.dismissProgressDialog(progressDialog);
			return null;
		}

		// Scale to 200 pixels wide
		Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
		// The height keeps the aspect ratio using integer division: a 1000 by 750 image becomes
		// 200 by 150, and a 3000 by 4000 image becomes 200 by 266.
		Bitmap scaledImage = Bitmap.createScaledBitmap(image, 200,
				(image.getHeight() * 200) / image.getWidth(), false);
		// Rotation comes after scaling, so a thumbnail turned by 90 degrees ends up 200 pixels
		// tall instead of wide.
		scaledImage = ImageHelper.rotateIfNeed(scaledImage, path);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		scaledImage.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		byte[] scaledData = bos.toByteArray();

		// Save the scaled image to Parse
		final ParseFile photoFile = new ParseFile("photo.jpg", scaledData);
		photoFile.saveInBackground(new SaveCallback()
		{
			@Override
			public void done(ParseException e)
			{
				if (e != null)
				{
					Log.e("JAC", e.getMessage(), e);
					Toast.makeText(EditProfileActivity.this, "Can't change photo\n" + e.getMessage(),
							Toast.LENGTH_LONG).show();
				} else
				{
					setPhotoToView(photoFile, view);
				}
				Utils.dismissProgressDialog(progressDialog);
			}
		});
		return photoFile;
	}

	/**
	 * Does nothing for a null file; otherwise Picasso loads the uploaded file's URL into the view.
	 */
	protected void setPhotoToView(ParseFile photoFile, ImageView view)
	{
		if (photoFile != null)
		{
			Picasso.with(this).load(photoFile.getUrl()).fit().centerCrop()
					.into(view);
		}

	}

	/**
	 * Same layout and flow as the status dialog, with a password hint; the text goes to
	 * onFinishEditPasswordDialog.
	 */
	private void showEditPasswordDialog()
	{

		LayoutInflater li = LayoutInflater.from(this);
		View promptsView = li.inflate(R.layout.dialog_edit_status_layout, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set dialog layout
		alertDialogBuilder.setView(promptsView);

		final EditText userInput = (EditText) promptsView
				.findViewById(R.id.etNewStatus);
		userInput.setHint("New password");

		// set dialog message
		alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						String password = userInput.getText().toString();

						onFinishEditPasswordDialog(password);
					}
				})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.dismiss();
							}
						});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}


	/**
	 * Sets the new password on the user and saves it at once, separate from Save changes; a toast
	 * reports the outcome.
	 */
	@Override
	public void onFinishEditPasswordDialog(String password)
	{
		user.setPassword(password);

		user.saveInBackground(new SaveCallback()
		{
			@Override
			public void done(ParseException ex)
			{
				Utils.dismissProgressDialog(progressDialog);
				if (ex == null)
				{
					Toast.makeText(EditProfileActivity.this,
							"Password was changed successfully",
							Toast.LENGTH_LONG).show();
				} else
				{
					String err = getResources().getString(R.string.some_err)
							+ "\n" + ex.getMessage();
					Toast.makeText(EditProfileActivity.this, err,
							Toast.LENGTH_LONG).show();
				}
			}
		});

	}

	/**
	 * The list dialog returns only the chosen name, so the matching Airline or Position row is
	 * looked up by Name, and with duplicate names the first match wins. The label updates at once,
	 * but the field is only set when the lookup succeeds.
	 */
	@Override
	public void listOnClick(String text)
	{
		ParseQuery<ParseObject> query;

		switch (dialogType)
		{
		case Constants.TYPE_AIRLINE_ALL:
			tvAirline.setText(text);

			query = new ParseQuery<ParseObject>("Airline");
			query.whereEqualTo("Name", text);
			query.getFirstInBackground(new GetCallback<ParseObject>()
			{

				@Override
				public void done(ParseObject po, ParseException e)
				{
					if (e == null)
					{
						poAirline = po;
					}
				}
			});

			break;
		case Constants.TYPE_POSITION_ALL:
			tvPosition.setText(text);

			query = new ParseQuery<ParseObject>("Position");
			query.whereEqualTo("Name", text);
			query.getFirstInBackground(new GetCallback<ParseObject>()
			{

				@Override
				public void done(ParseObject po, ParseException e)
				{
					if (e == null)
					{
						poPosition = po;
					}
				}
			});

			break;

		default:
			break;
		}

	}

	/**
	 * Falls back to the device location when no coordinates are stored; with neither, the header
	 * shows N/A and a bare degree sign.
	 */
	private void setWeather(LatLng stLatLng)
	{
		LatLng latLng;

		if (stLatLng != null)
			latLng = stLatLng;
		else
			latLng = Utils.getCurrentLocation(this);

		if (latLng == null)
			setWeatherView(null);
		else
			setWeatherAsync(latLng);

	}

	/**
	 * Asynchronously executes get weather request by coordinates
	 * 
	 * @param latLng
	 *            - coordinates to request the weather for
	 */
	public void setWeatherAsync(LatLng latLng)
	{
		Log.i("JAC", "STARRRRTTTT!");

		// The time zone request starts alongside the weather request, and their callbacks may
		// arrive in either order.
		asyncTimeZone(latLng);

		// The coordinates are stored as a lat,lng string under latlng in the prefs file before the
		// request, whether or not it later succeeds.
		String loc = latLng.latitude + "," + latLng.longitude;
		SharedPreferences sharedPref = this.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		sharedPref.edit().putString("latlng", loc).commit();

		AQuery aq = new AQuery(this);
		String url = "http://api.worldweatheronline.com/free/v1/weather.ashx?q=" + loc
				+ "&format=json&key=YOUR_WEATHER_API_KEY";

		// AQuery finds the callback method on this activity by the name jsonCallback, so renaming
		// that method stops the callback from running.
		aq.ajax(url, JSONObject.class, this, "jsonCallback");
	}

	public void asyncTimeZone(LatLng latLng)
	{
		AQuery aq = new AQuery(this);
		String url = "http://api.timezonedb.com/?key=YOUR_TIMEZONE_API_KEY&format=json&lat=" + latLng.latitude + "&lng="
				+ latLng.longitude;

		// Same pattern: the response goes to jsonCallbackTimeZone by name.
		aq.ajax(url, JSONObject.class, this, "jsonCallbackTimeZone");
	}

	/**
	 * Re-renders time and date in the zone reported for the weather location. A parse failure
	 * keeps UTC as the zone, and a null response leaves the device-zone values set in onCreate.
	 */
	public void jsonCallbackTimeZone(String url, JSONObject json,
			AjaxStatus status)
	{
		Log.i("JAC", "ENDDDDDDD!");
		if (json != null)
		{
			String timeZone = "UTC";

			try
			{
				timeZone = Utils.getTimeZoneFromJSON(json.toString());
			} catch (JSONException e)
			{
				e.printStackTrace();
			}

			Date myDate = new Date();
			SimpleDateFormat toTimeFormat = new SimpleDateFormat("h:mm a");
			toTimeFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
			tvTime.setText(toTimeFormat.format(myDate));

			SimpleDateFormat toDateFormat = new SimpleDateFormat("dd.MM.yyyy");
			toDateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
			tvDate.setText(toDateFormat.format(myDate));

		} else
		{
			Log.i("JAC", "ERRORRRR!");
		}

	}

	/**
	 * A null response leaves the header untouched; a parse failure passes null to setWeatherView,
	 * which shows the N/A defaults.
	 */
	public void jsonCallback(String url, JSONObject json, AjaxStatus status)
	{
		Log.i("JAC", "ENDDDDDDD!");
		if (json != null)
		{
			Weather weather = null;

			try
			{
				weather = Utils.getWeatherFromJSON(json.toString());
			} catch (JSONException e)
			{
				e.printStackTrace();
			}

			setWeatherView(weather);
		} else
		{
			Log.i("JAC", "ERRORRRR!");
		}

	}

	/**
	 * The city comes from the prefs file, not from the weather object, and is only read when
	 * weather is non-null; otherwise the image URL stays null.
	 */
	private void setWeatherView(Weather weather)
	{
		String city, degree, url;

		city = "N/A";
		degree = "\u00B0";
		url = null;

		if (weather != null)
		{
			SharedPreferences sharedPref = this.getSharedPreferences("prefs", Context.MODE_PRIVATE);
			city = sharedPref.getString("city", "N/A");

			// A degree value of 21, for example, renders as 21°.
			degree = weather.degree + "\u00B0";
			url = weather.picUrl;
		}

		tvCity.setText(city);
		tvDegree.setText(degree);
		Picasso.with(this).load(url).into(ivWeather);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.edit_profile, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			onBackPressed();
			return true;
		// Logout removes the user from this device's installation, signs out, runs the Utils
		// clean-up helpers, then opens the login screen.
		case R.id.menu_logout:
			ParseInstallation installation = ParseInstallation.getCurrentInstallation();

			installation.remove("user");
			// The installation save runs in the background and is not awaited; logout goes on
			// whether or not it succeeds.
			installation.saveInBackground(new SaveCallback()
			{

				@Override
				public void done(ParseException e)
				{
					if (e == null)
					{
						Log.i("JAC", "Installation successfully saved");
					} else
					{
						Log.i("JAC", e.getMessage());
						e.printStackTrace();
					}
				}
			});

			ParseUser.logOut();

            Utils.removeFavorite(this);
			Utils.clearHiddenDate(this);
            Utils.clearAllBadges(this);

			Intent intent = new Intent(this, LoginPageActivity.class);
			// CLEAR_TASK together with NEW_TASK removes every activity in the current task, so
			// Back cannot return to this screen after logout.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
					 Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
