/*
 * Runs the registration screen: it collects text fields, dialog choices and two photos, and then
 * signs up a new Parse user. Photos come from the camera or the gallery. Profile photos go through
 * a square crop into tempFile first, and each chosen photo is uploaded at once as a ParseFile. The
 * Register button runs openTerms, which validates the form and opens TermsActivity; only an OK
 * result from that screen leads to registerUser, which fills the shared ParseUser and signs it up.
 * The request-code fields, the photo file fields and dialogType are state shared across calls, and
 * they tie each started activity or dialog to the callback that handles its result.
 */
package uz.eventagrate.jac;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.parse.GetCallback;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import uz.eventagrate.jac.activities.TermsActivity;
import uz.eventagrate.jac.helpers.CircularImageView;
import uz.eventagrate.jac.helpers.Constants;
import uz.eventagrate.jac.helpers.DatePickerDialogFragment;
import uz.eventagrate.jac.helpers.FontsHelper;
import uz.eventagrate.jac.helpers.ImageHelper;
import uz.eventagrate.jac.helpers.SelectFromListDialog;
import uz.eventagrate.jac.helpers.Utils;

/**
 * Acts as the one click listener for all buttons and picker rows, and implements the
 * list-selection and date-set callbacks so the dialogs it opens can report back here.
 */
public class RegisterPageActivity extends FragmentActivity implements View.OnClickListener,
		SelectFromListDialog.ListOnClickListener, DatePickerDialog.OnDateSetListener {
	/**
	 * onActivityResult branches on requestCode alone, so every code here must stay distinct from
	 * the others.
	 */
	private static final int REQUEST_ID_IMAGE_CAPTURE = 1, REQUEST_ID_IMAGE_GALLERY = 2, PROFILE_CROP = 6,
			ID_CROP = 7, REQUEST_PROFILE_IMAGE_GALLERY = 4, REQUEST_TERMS = 5;
	public static final int REQUEST_PROFILE_IMAGE_CAPTURE = 3;
	private Button btnIDCamera, btnIDGallery, btnProfileCamera, btnProfileGallery, btnRegister;
	private ImageView ivIDPicture;
	private LinearLayout llGender, llBirthday, llExpDate, llCountry, llAirline, llPosition;
	private CircularImageView ivProfilePicture;
	private TextView tvBirthday, tvTitle, tvExpDate, tvAirline, tvPlus, tvProfilePictureHint1, tvProfilePictureHint2,
			tvProfilePictureHint3, tvGender, tvCountry, tvPosition, tvIdPicture, tvProfilePicture;
	private EditText etUsername, etFirstName, etSecondName, etEmail, etPassword, etConfirmPassword, etCardNumber,
			etCode, etArea, etPhone;
	/**
	 * idPhotoFile and profilePhotoFile are the files the camera writes into. tempFile is where the
	 * crop activity writes its output. All three are kept across recreation through
	 * onSaveInstanceState.
	 */
	private File idPhotoFile, profilePhotoFile, tempFile;

	/**
	 * Set only by the background lookups in listOnClick, and stored as pointers on the user in
	 * registerUser; each stays null until a lookup succeeds.
	 */
	private ParseObject poAirline, poPosition, poCountry;

	private Bitmap profileBmp, idBmp;
	/**
	 * Filled from the return values of saveScaledPhoto and saveThumbPhoto. openTerms refuses to
	 * continue while profileParseFile or idParseFile is null; thumbParseFile is not checked.
	 */
	private ParseFile idParseFile, profileParseFile, thumbParseFile;

	private int picSaveCount = 0;

	/**
	 * Snapshots of the form, taken first by openTerms for validation and again by registerUser for
	 * sign-up.
	 */
	private String username, name, sName, dateOfBirth, country, airline, gender, position, email, password,
			confirmPassword, fullLowerCapsName, phone, cardNumber, expDate;
	/**
	 * Created in onCreate so that Location can be set before the rest of the fields; registerUser
	 * fills everything else on this same object.
	 */
	private ParseUser user;
	private ProgressDialog progressDialog;
	/**
	 * Records which list picker is open, so that listOnClick knows which label and ParseObject the
	 * chosen text belongs to.
	 */
	private int dialogType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_page_layout);
		user = new ParseUser();
		// The photo files outlive a recreation while the camera, gallery or crop app is open.
		if (savedInstanceState != null) {
			idPhotoFile = (File) savedInstanceState.getSerializable("idPhotoFile");
			profilePhotoFile = (File) savedInstanceState.getSerializable("profilePhotoFile");
			tempFile = (File) savedInstanceState.getSerializable("tempFile");
		}

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getResources().getString(R.string.registration));

		// With no location fix the user is stored at latitude 0.0, longitude 0.0 rather than
		// having no Location value.
		LatLng latLng = Utils.getCurrentLocation(this);
		if (latLng != null) {
			user.put("Location", new ParseGeoPoint(latLng.latitude, latLng.longitude));
		} else {
			user.put("Location", new ParseGeoPoint(0.0, 0.0));
		}

		ivIDPicture = (ImageView) findViewById(R.id.ivCardPicture);

		ivProfilePicture = (CircularImageView) findViewById(R.id.ivProfilePicture);
		btnIDCamera = (Button) findViewById(R.id.btnIDCamera);
		btnIDGallery = (Button) findViewById(R.id.btnIDGallery);
		btnProfileCamera = (Button) findViewById(R.id.btnProfileCamera);
		btnProfileGallery = (Button) findViewById(R.id.btnProfileGallery);
		btnRegister = (Button) findViewById(R.id.btnRegister);

		btnIDCamera.setOnClickListener(this);
		btnIDGallery.setOnClickListener(this);
		btnProfileCamera.setOnClickListener(this);
		btnProfileGallery.setOnClickListener(this);
		btnRegister.setOnClickListener(this);

		etUsername = (EditText) findViewById(R.id.etUsername);
		etFirstName = (EditText) findViewById(R.id.etFirstName);
		etSecondName = (EditText) findViewById(R.id.etSecondName);
		etEmail = (EditText) findViewById(R.id.etEmail);
		etPassword = (EditText) findViewById(R.id.etPassword);
		etConfirmPassword = (EditText) findViewById(R.id.etConfirmPassword);
		etCardNumber = (EditText) findViewById(R.id.etCardNumber);
		etCode = (EditText) findViewById(R.id.etCode);
		etArea = (EditText) findViewById(R.id.etArea);
		etPhone = (EditText) findViewById(R.id.etPhone);

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvBirthday = (TextView) findViewById(R.id.tvBirthday);
		tvGender = (TextView) findViewById(R.id.tvGender);
		tvCountry = (TextView) findViewById(R.id.tvCountry);
		tvAirline = (TextView) findViewById(R.id.tvAirline);
		tvPosition = (TextView) findViewById(R.id.tvPosition);
		tvExpDate = (TextView) findViewById(R.id.tvExpDate);
		tvIdPicture = (TextView) findViewById(R.id.tvIdPicture);
		tvProfilePicture = (TextView) findViewById(R.id.tvProfilePicture);
		tvPlus = (TextView) findViewById(R.id.tvPlus);
		tvProfilePictureHint1 = (TextView) findViewById(R.id.tvProfilePictureHint1);
		tvProfilePictureHint2 = (TextView) findViewById(R.id.tvProfilePictureHint2);
		tvProfilePictureHint3 = (TextView) findViewById(R.id.tvProfilePictureHint3);

		llGender = (LinearLayout) findViewById(R.id.llGender);
		llCountry = (LinearLayout) findViewById(R.id.llCountry);
		llAirline = (LinearLayout) findViewById(R.id.llAirline);
		llPosition = (LinearLayout) findViewById(R.id.llPosition);
		llExpDate = (LinearLayout) findViewById(R.id.llExpDate);
		llBirthday = (LinearLayout) findViewById(R.id.llBirthday);

		
		// The whole row is the tap target for each picker, not only its label.
		llGender.setOnClickListener(this);
		llBirthday.setOnClickListener(this);
		llCountry.setOnClickListener(this);
		llAirline.setOnClickListener(this);
		llPosition.setOnClickListener(this);
		llExpDate.setOnClickListener(this);
		
		
		FontsHelper fontsHelper = new FontsHelper(RegisterPageActivity.this);
		etUsername.setTypeface(fontsHelper.getLight());
		etFirstName.setTypeface(fontsHelper.getLight());
		etSecondName.setTypeface(fontsHelper.getLight());
		etEmail.setTypeface(fontsHelper.getLight());
		etPassword.setTypeface(fontsHelper.getLight());
		etConfirmPassword.setTypeface(fontsHelper.getLight());
		etCardNumber.setTypeface(fontsHelper.getLight());
		etCode.setTypeface(fontsHelper.getLight());
		etArea.setTypeface(fontsHelper.getLight());
		etPhone.setTypeface(fontsHelper.getLight());

		tvGender.setTypeface(fontsHelper.getLight());
		tvBirthday.setTypeface(fontsHelper.getLight());
		tvCountry.setTypeface(fontsHelper.getLight());
		tvAirline.setTypeface(fontsHelper.getLight());
		tvPosition.setTypeface(fontsHelper.getLight());
		tvExpDate.setTypeface(fontsHelper.getLight());
		tvIdPicture.setTypeface(fontsHelper.getLight());
		tvProfilePicture.setTypeface(fontsHelper.getLight());
		tvTitle.setTypeface(fontsHelper.getLight());
		tvPlus.setTypeface(fontsHelper.getLight());
		tvProfilePictureHint1.setTypeface(fontsHelper.getLight());
		tvProfilePictureHint2.setTypeface(fontsHelper.getRegular());
		tvProfilePictureHint3.setTypeface(fontsHelper.getLight());

		btnIDCamera.setTypeface(fontsHelper.getLight());
		btnIDGallery.setTypeface(fontsHelper.getLight());
		btnProfileCamera.setTypeface(fontsHelper.getLight());
		btnProfileGallery.setTypeface(fontsHelper.getLight());
		btnRegister.setTypeface(fontsHelper.getLight());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read back in onCreate, or the file paths are lost after a
		// recreation.
		outState.putSerializable("idPhotoFile", idPhotoFile);
		outState.putSerializable("profilePhotoFile", profilePhotoFile);
		outState.putSerializable("tempFile", tempFile);
	}

	 @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 String selectedImagePath;
		 if (requestCode == REQUEST_ID_IMAGE_CAPTURE
				 && resultCode == RESULT_OK) {
			 // The camera wrote into idPhotoFile because takePictureFromCamera passed it as
			 // EXTRA_OUTPUT. The file is turned back into a path, read into bytes and handed to
			 // saveScaledPhoto.
			 Uri selectedImageUri = Uri.fromFile(idPhotoFile);
			 Uri output = Uri.fromFile(tempFile);
			 try {
				 selectedImagePath = Utils.getPath(RegisterPageActivity.this,
						 selectedImageUri);
				 // The returned ParseFile is stored right away, while its upload is still running
				 // in the background.
				 idParseFile = saveScaledPhoto(selectedImagePath,
						 Utils.readFileToByteArray(selectedImagePath), ivIDPicture);
			 } catch (IOException e) {
				 e.printStackTrace();
			 }
		 } else if ((data != null) && requestCode == REQUEST_ID_IMAGE_GALLERY
				 && resultCode == RESULT_OK) {
			 // The gallery returns a content Uri; Utils.getPath resolves it to a file path so the
			 // bytes can be read and the path used for rotation.
			 Uri selectedImageUri = data.getData();
			 Uri output = Uri.fromFile(tempFile);
			 try {
				 selectedImagePath = Utils.getPath(RegisterPageActivity.this,
						 selectedImageUri);
				 idParseFile = saveScaledPhoto(selectedImagePath,
						 Utils.readFileToByteArray(selectedImagePath), ivIDPicture);
			 } catch (IOException e) {
				 e.printStackTrace();
			 }
		 }


		 else if (requestCode == REQUEST_PROFILE_IMAGE_CAPTURE
				 && resultCode == RESULT_OK) {
			 Uri selectedImageUri = Uri.fromFile(profilePhotoFile);
			 Uri output = Uri.fromFile(tempFile);
			 try {


				 // Asks a crop activity for a square 300x300 image written to tempFile. Its result
				 // returns under PROFILE_CROP.
				 Intent intent = new Intent("com.android.camera.action.CROP");
				 intent.setDataAndType(selectedImageUri, "image/*");

				 intent.putExtra("crop", "true");
				 intent.putExtra("aspectX", 1);
				 intent.putExtra("aspectY", 1);
				 intent.putExtra("outputX", 300);
				 intent.putExtra("outputY", 300);
				 intent.putExtra("output",output);

				 startActivityForResult(intent, PROFILE_CROP);

			 } catch (ActivityNotFoundException e) {
				 String errorMessage = "Your device doesn't support the crop action!";
				 Toast toast = Toast.makeText(RegisterPageActivity.this, errorMessage, Toast.LENGTH_SHORT);
				 toast.show();

				 try {
					 selectedImagePath = Utils.getPath(RegisterPageActivity.this,
							 selectedImageUri);
					 profileParseFile = saveScaledPhoto(selectedImagePath,
							 Utils.readFileToByteArray(selectedImagePath), ivProfilePicture);
					 // The same file is read a second time because saveThumbPhoto decodes and
					 // scales its own copy of the bytes.
					 thumbParseFile = saveThumbPhoto(selectedImagePath,
							 Utils.readFileToByteArray(selectedImagePath), ivProfilePicture);
				 } catch (IOException e1) {
					 e1.printStackTrace();
				 }

			 }

		 } else if ((data != null) && requestCode == REQUEST_PROFILE_IMAGE_GALLERY
				 && resultCode == RESULT_OK) {
			 Uri selectedImageUri = data.getData();
			 Uri output = Uri.fromFile(tempFile);
			 try {


				 Intent intent = new Intent("com.android.camera.action.CROP");
				 intent.setDataAndType(selectedImageUri, "image/*");

				 intent.putExtra("crop", "true");
				 intent.putExtra("aspectX", 1);
				 intent.putExtra("aspectY", 1);
				 intent.putExtra("outputX", 300);
				 intent.putExtra("outputY", 300);
				 intent.putExtra("output",output);

				 startActivityForResult(intent, PROFILE_CROP);

			 } catch (ActivityNotFoundException e) {
				 String errorMessage = "Your device doesn't support the crop action!";
				 Toast toast = Toast.makeText(RegisterPageActivity.this, errorMessage, Toast.LENGTH_SHORT);
				 toast.show();
				 try {
					 selectedImagePath = Utils.getPath(RegisterPageActivity.this,
							 selectedImageUri);
					 profileParseFile = saveScaledPhoto(selectedImagePath,
							 Utils.readFileToByteArray(selectedImagePath), ivProfilePicture);
					 thumbParseFile = saveThumbPhoto(selectedImagePath,
							 Utils.readFileToByteArray(selectedImagePath), ivProfilePicture);
				 } catch (IOException e1) {
					 e1.printStackTrace();
				 }
			 }

		 } else if (requestCode == REQUEST_TERMS && resultCode == RESULT_OK) {
			 // Only an OK result from the terms screen starts sign-up. Any other result leaves the
			 // user on the filled form.
			 registerUser();
		 } else if (requestCode == PROFILE_CROP && resultCode == RESULT_OK) {
			 // tempFile was created before the camera or gallery was launched, so the cropped
			 // image is already in place here.
			 Uri selectedImageUri = Uri.fromFile(tempFile);
			 selectedImagePath = Utils.getPath(RegisterPageActivity.this,
					 selectedImageUri);
			 try {
				 profileParseFile = saveScaledPhoto(selectedImagePath,
						 Utils.readFileToByteArray(selectedImagePath), ivProfilePicture);
				 thumbParseFile = saveThumbPhoto(selectedImagePath,
						 Utils.readFileToByteArray(selectedImagePath), ivProfilePicture);
			 } catch (IOException e) {
				 e.printStackTrace();
			 }

		 } else if (requestCode == ID_CROP &&resultCode == RESULT_OK) {
			 // Handles an ID image read back from tempFile, uploaded through the same scaled path
			 // as uncropped ID photos.
			 Uri selectedImageUri = Uri.fromFile(tempFile);
			 selectedImagePath = Utils.getPath(RegisterPageActivity.this,
					 selectedImageUri);
			 try {
				 idParseFile = saveScaledPhoto(selectedImagePath,
						 Utils.readFileToByteArray(selectedImagePath), ivIDPicture);
			 } catch (IOException e) {
				 e.printStackTrace();
			 }
		 }

	 }


	@Override
	public void onClick(View v) {
		// The list rows set dialogType before the dialog opens, and listOnClick depends on that to
		// route the chosen text.
		switch (v.getId()) {
		
		case R.id.btnIDGallery:
			dispatchTakePictureFromGallery(REQUEST_ID_IMAGE_GALLERY);
			break;
			
		case R.id.btnIDCamera:
			takePictureFromCamera(REQUEST_ID_IMAGE_CAPTURE);
			break;

		case R.id.llExpDate:
			showCardDatePickDialog();
			break;

		case R.id.llAirline:
			dialogType = Constants.TYPE_AIRLINE;
			showSelectListDialog(dialogType);
			break;
		
		case R.id.llPosition:
			dialogType = Constants.TYPE_POSITION;
			showSelectListDialog(dialogType);
			break;

		case R.id.llBirthday:
			showDatePickDialog();
			break;

		case R.id.llGender:
			showGenderDialog();
			break;

		case R.id.llCountry:
			dialogType = Constants.TYPE_COUNTRY;
			showSelectListDialog(dialogType);
			break;
			
		case R.id.btnProfileGallery:
			dispatchTakePictureFromGallery(REQUEST_PROFILE_IMAGE_GALLERY);
			break;
			
		case R.id.btnProfileCamera:
			takePictureFromCamera(REQUEST_PROFILE_IMAGE_CAPTURE);
			break;

		case R.id.btnRegister:
			openTerms();
			break;

		default:
			break;
		}
	}

	/**
	 * The negative button sets Male and the positive button sets Female. Cancelling leaves the
	 * label as it was, and openTerms checks that label against its starting text "Gender".
	 */
	private void showGenderDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(RegisterPageActivity.this);
		builder.setMessage("Check your gender")
				.setNegativeButton("Male", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						tvGender.setText("Male");
					}
				})
				.setPositiveButton("Female", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						tvGender.setText("Female");
					}
				});

		AlertDialog dialog = builder.create();
		dialog.setCancelable(true);
		dialog.show();
	}
	
	 /**
	  * The checks run in order and only the first failing one shows a toast. For example, with
	  * gender unset and mismatched passwords, only "Select your gender" appears. phone joins three
	  * fields, so it is empty only when all three are empty. The picker labels count as empty only
	  * when their text is literally "", as it is after a failed lookup with no earlier object.
	  */
	 private void openTerms() {
		 username = etUsername.getText().toString().trim().toLowerCase();
		 name = etFirstName.getText().toString().trim();
		 sName = etSecondName.getText().toString().trim();
		 dateOfBirth = tvBirthday.getText().toString();
		 country = tvCountry.getText().toString();
		 airline = tvAirline.getText().toString();
		 gender = tvGender.getText().toString();
		 position = tvPosition.getText().toString();
		 email = etEmail.getText().toString().trim();
		 password = etPassword.getText().toString();
		 confirmPassword = etConfirmPassword.getText().toString();
		 fullLowerCapsName = name.toLowerCase() + " " + sName.toLowerCase();
		 phone = etCode.getText().toString() + etArea.getText().toString()
				 + etPhone.getText().toString();
		 cardNumber = etCardNumber.getText().toString();

		 expDate = tvExpDate.getText().toString();
		 if (gender.equals("Gender")) {
			 Toast.makeText(this, "Select your gender", Toast.LENGTH_SHORT).show();
		 } else if (profileParseFile == null) {
			 Toast.makeText(this, "Select your Profile picture first",
					 Toast.LENGTH_SHORT).show();
		 } else if (idParseFile == null) {
			 Toast.makeText(this, "Select your ID picture first",
					 Toast.LENGTH_SHORT).show();
		 } else if (!password.equals(confirmPassword)) {
			 Toast.makeText(this, "Your passwords not equal", Toast.LENGTH_SHORT)
					 .show();
		 } else if (username.isEmpty() || name.isEmpty() || sName.isEmpty()
				 || dateOfBirth.isEmpty() || country.isEmpty()
				 || airline.isEmpty() || position.isEmpty() || email.isEmpty()
				 || password.isEmpty() || cardNumber.isEmpty() || phone.isEmpty()
				 || expDate.isEmpty()) {
			 Toast.makeText(this, "All fields are required", Toast.LENGTH_SHORT)
					 .show();
		 } else if (dateOfBirth.contains("th")) {
			 Toast.makeText(this, "Please select correct birth date", Toast.LENGTH_SHORT)
					 .show();
		 } else {
			 // The terms screen reports back under REQUEST_TERMS, and onActivityResult then calls
			 // registerUser.
			 Intent intent = new Intent(this, TermsActivity.class);
			 startActivityForResult(intent, REQUEST_TERMS);
		 }

	 }
	
	/**
	 * Reads every field again instead of using the values from openTerms. Here the phone gets a
	 * leading "+": code 998, area 90 and number 1234567 give "+998901234567".
	 */
	private void registerUser() {
		username = etUsername.getText().toString().trim().toLowerCase();
		name = etFirstName.getText().toString().trim();
		sName = etSecondName.getText().toString().trim();
		dateOfBirth = tvBirthday.getText().toString();

		country = tvCountry.getText().toString();
		airline = tvAirline.getText().toString();
		position = tvPosition.getText().toString();

		email = etEmail.getText().toString().trim();
		password = etPassword.getText().toString();
		confirmPassword = etConfirmPassword.getText().toString();
		fullLowerCapsName = name.toLowerCase() + " " + sName.toLowerCase();

		gender = tvGender.getText().toString();
		phone = "+" + etCode.getText().toString() + etArea.getText().toString()
				+ etPhone.getText().toString();
		cardNumber = etCardNumber.getText().toString();

		expDate = tvExpDate.getText().toString();

			// The pattern and UTC zone match the text onDateSet writes, so "2017-03-05" parses to
			// midnight UTC on that day. If parsing fails, dExpDate keeps the current time from new
			// Date().
			SimpleDateFormat format_from = new SimpleDateFormat("yyyy-MM-dd");
			format_from.setTimeZone(TimeZone.getTimeZone("UTC"));

			Date dExpDate = new Date();
			try {
				dExpDate = format_from.parse(expDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// Stored in the field so the sign-up callback can dismiss it.
			progressDialog = Utils.showProgressDialog(RegisterPageActivity.this);

			user.setUsername(username);
			user.setPassword(password);
			user.setEmail(email);
			// poAirline, poPosition and poCountry are whatever the latest successful lookups
			// produced, and may be null.
			user.put("Airline", poAirline);
			user.put("FirstName", name);
			user.put("LastName", sName);
			user.put("BirthDate", dateOfBirth);
			user.put("Position", poPosition);
			user.put("Country", poCountry);
			user.put("Gender", gender);
			user.put("Phone", phone);
			user.put(Constants.MEMBERSHIP_NUMBER, cardNumber);
			user.put("CardExpiryDate", dExpDate);
			user.put("Status", "I Just Joined JAC!");
			user.put("AllowsLocation", true);
			user.put("AllowsPush", true);
			user.put("FullLowerCapsName", fullLowerCapsName);
			// These ParseFiles began uploading when the photos were picked; the user record refers
			// to them.
			user.put("ProfilePic", profileParseFile);
			user.put("thumb", thumbParseFile);
			user.put("IDImage", idParseFile);
			user.put("Verified",false);
			// Pointers to fixed records, built from their object ids without fetching them.
			user.put("AllowedAirline", ParseObject.
					createWithoutData("Airline", "wzVxwpvr0L"));
			user.put("AllowedPosition", ParseObject.
					createWithoutData("Position", "GAIL8Itb5F"));

			// The callback runs after the server responds and first dismisses the progress dialog.
			// On success, a non-cancelable dialog leads to LoginPageActivity and finishes this
			// screen. On failure, the dialog only closes, leaving the form as it was for another
			// try through Register and the terms screen.
			user.signUpInBackground(new SignUpCallback() {
				@Override
				public void done(com.parse.ParseException ex) {
					Utils.dismissProgressDialog(progressDialog);
					if (ex == null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								RegisterPageActivity.this);
						builder.setCancelable(false);
						builder.setMessage(
								"Registration successfully. You must verify your email before logging in").setTitle("Success");
						builder.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
										Intent intent = new Intent(
												RegisterPageActivity.this,
												LoginPageActivity.class);
										startActivity(intent);
										finish();
									}
								});
						AlertDialog dialog = builder.create();
						dialog.show();
					} else {
						String codeError;
						// Four known Parse error codes get fixed messages; any other code shows
						// the server's own message.
						switch (ex.getCode()) {
						case com.parse.ParseException.CONNECTION_FAILED:
							codeError = "Error with internet connection, please try again";
							break;
						case com.parse.ParseException.OBJECT_NOT_FOUND:
							codeError = "Wrong username or password!";
							break;
						case com.parse.ParseException.USERNAME_TAKEN:
							codeError = "Username already exists!";
							break;
						case com.parse.ParseException.EMAIL_TAKEN:
							codeError = "Email already exists !";
							break;
						default:
							codeError = ex.getMessage();
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(
								RegisterPageActivity.this);
						builder.setCancelable(false);
						builder.setMessage(codeError).setTitle("Warning");
						builder.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
									}
								});
						AlertDialog dialog = builder.create();
						dialog.show();	
					}
				}
			});
	}
	
	 /**
	  * tempFile is created first so that a later profile crop has somewhere to write. If creating
	  * it throws, the field keeps its previous value and the picker still opens inside a chooser.
	  */
	 private void dispatchTakePictureFromGallery(int requestId) {
		 try { 
			 tempFile = Utils.createImageFile();
		 } catch (IOException e) {
			 e.printStackTrace();
		 }

		 Intent intent = new Intent(Intent.ACTION_PICK,
				 MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		 intent.setType("image/*");
		 startActivityForResult(Intent.createChooser(intent, "Select File"), requestId);
	 }

	 /**
	  * Does nothing when no camera app can handle the intent. The target file for the requested
	  * kind is created along with a fresh tempFile, and the camera starts only if that target file
	  * is non-null.
	  */
	 protected void takePictureFromCamera(int requestId) {
		 Intent takePictureIntent = new Intent(
				 MediaStore.ACTION_IMAGE_CAPTURE);
		 if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			 try {
				 if(requestId == REQUEST_ID_IMAGE_CAPTURE) {
					 idPhotoFile = Utils.createImageFile();
				 }
				 else if(requestId == REQUEST_PROFILE_IMAGE_CAPTURE) {
					 profilePhotoFile = Utils.createImageFile();
				 }
					 tempFile = Utils.createImageFile();
			 } catch (IOException ex) {
				 ex.printStackTrace();
			 }
			 if (requestId == REQUEST_ID_IMAGE_CAPTURE && idPhotoFile != null) {
				 // EXTRA_OUTPUT makes the camera write the full image into the file, which
				 // onActivityResult then reads back through Uri.fromFile.
				 takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						 Uri.fromFile(idPhotoFile));
				 startActivityForResult(takePictureIntent, requestId);
			 }
			 else if(requestId == REQUEST_PROFILE_IMAGE_CAPTURE && profilePhotoFile != null){
				 takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						 Uri.fromFile(profilePhotoFile));
				 startActivityForResult(takePictureIntent, requestId);
			 }
			
		 }
	 }
	 
	    @Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean result = false;
			switch (item.getItemId()) {
			// The action bar's up arrow behaves exactly like the back button.
			case android.R.id.home:
				onBackPressed();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
			}
			return result;

		}
		    
	    private void showSelectListDialog(int listType) {
			FragmentManager fm = getSupportFragmentManager();
			SelectFromListDialog dialog = new SelectFromListDialog();
			Bundle args = new Bundle();
			// SelectFromListDialog receives the list type through its arguments bundle under
			// "list_type".
			args.putInt("list_type", listType);
			dialog.setArguments(args);
			dialog.show(fm, "fragment_edit_status");
		}

		@Override
		public void listOnClick(String text) {
			// dialogType tells which picker produced the text. The label changes immediately, but
			// the matching ParseObject arrives later. If the lookup fails, the label goes back to
			// the earlier object's name; until it has finished, the field keeps its earlier value,
			// which may be null when registerUser runs.
			switch (dialogType) {
			case Constants.TYPE_AIRLINE:
				tvAirline.setText(text);
				// Looks up the first Airline whose Name equals the chosen text exactly.
				ParseQuery<ParseObject> airlineQuery = new ParseQuery<ParseObject>("Airline");
				airlineQuery.whereEqualTo("Name", text);
				airlineQuery.getFirstInBackground(new GetCallback<ParseObject>() {
					@Override
					public void done(ParseObject object, com.parse.ParseException ex) {
						if (ex == null) {
							poAirline = object;
						} else {
							// An empty label here makes openTerms report "All fields are
							// required".
							tvAirline.setText(poAirline == null ? "" : poAirline.getString("Name"));
							Toast.makeText(RegisterPageActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
						}
					}
				});
				break;
			case Constants.TYPE_COUNTRY:
				tvCountry.setText(text);
				// Same pattern as the airline case, against the Country class.
				ParseQuery<ParseObject> countryQuery = new ParseQuery<ParseObject>("Country");
				countryQuery.whereEqualTo("Name", text);
				countryQuery.getFirstInBackground(new GetCallback<ParseObject>() {
					@Override
					public void done(ParseObject object, com.parse.ParseException ex) {
						if (ex == null) {
							poCountry = object;
						} else {
							tvCountry.setText(poCountry == null ? "" : poCountry.getString("Name"));
							Toast.makeText(RegisterPageActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
						}
					}
				});
				break;
			case Constants.TYPE_POSITION:
				tvPosition.setText(text);
				// Same pattern again, against the Position class.
				ParseQuery<ParseObject> positionQuery = new ParseQuery<ParseObject>("Position");
				positionQuery.whereEqualTo("Name", text);
				positionQuery.getFirstInBackground(new GetCallback<ParseObject>() {
					@Override
					public void done(ParseObject object, com.parse.ParseException ex) {
						if (ex == null) {
							poPosition = object;
						} else {
							tvPosition.setText(poPosition == null ? "" : poPosition.getString("Name"));
							Toast.makeText(RegisterPageActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
						}
					}
				});
				break;

			default:
				break;
			}

		}

		/**
		 * Starts at 1980-01-01 (month 0 is January) while the label still shows "Birthday Date".
		 * Otherwise it splits the yyyy-MM-dd text that onDateSet wrote: "1990-07-15" gives year
		 * 1990, month 6, day 15. The "type" argument tells the dialog which picker it is.
		 */
		private void showDatePickDialog() {
			int year = 1980, month = 0, day = 1;
			String date = tvBirthday.getText().toString();
			if (!date.equals("Birthday Date")) {
				String[] dateArr = date.split("-");
				year = Integer.parseInt(dateArr[0]);
				month = Integer.parseInt(dateArr[1]) - 1;
				day = Integer.parseInt(dateArr[2]);
			}

			Bundle b = new Bundle();
			b.putInt("Year", year);
			b.putInt("Month", month);
			b.putInt("Day", day);
			b.putString("type", "Birthday");
			DialogFragment picker = new DatePickerDialogFragment();
			picker.setArguments(b);
			picker.setCancelable(false);
			picker.show(getSupportFragmentManager(), "fragment_date_picker");
		}

		/**
		 * Always opens at 2015-01-01 whatever expiry date is shown, and marks itself with type
		 * "Card".
		 */
		private void showCardDatePickDialog() {
			int year = 2015, month = 0, day = 1;
			Calendar calendar = Calendar.getInstance();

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

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// Zero-pads day and month, so year 2016, monthOfYear 2 and day 5 become "2016-03-05".
			// showDatePickDialog splits this exact format and registerUser parses it.
			String sDay = String.valueOf(dayOfMonth), sMonth = String.valueOf(monthOfYear + 1);
			if (dayOfMonth < 10) {
				sDay = "0" + dayOfMonth;
			}
			if (monthOfYear + 1 < 10) {
				sMonth = "0" + (monthOfYear + 1);
			}
			// a null view marks the card expiry picker
			if (view != null) {
				tvBirthday.setText(String.valueOf(year) + "-" + sMonth + "-" + sDay);
			} else {
				tvExpDate.setText(String.valueOf(year) + "-" + sMonth + "-" + sDay);
			}
		}
		 
		  
		 
		 /**
		  * Returns the ParseFile immediately, before its upload finishes, or null when the raw
		  * bytes reach Constants.FILE_SIZE_LIMIT. The bytes are decoded, rotated by ImageHelper
		  * using the file path, re-encoded as JPEG at quality 100 and uploaded. The image is shown
		  * in the view only after a successful save.
		  */
		 private ParseFile saveScaledPhoto(final String path,byte[] data, final ImageView view) {
				final ParseFile photoFile;
				progressDialog = Utils.showProgressDialog(this);
				// The size limit applies to the file as read, before any decoding or re-encoding.
				if (data.length >= Constants.FILE_SIZE_LIMIT) {
					Toast.makeText(this,"File size more than 1Mb . Please choose another file", Toast.LENGTH_SHORT).show();
					Utils.dismissProgressDialog(progressDialog);
					photoFile = null;
				} else {
					Bitmap image = BitmapFactory.decodeByteArray(data, 0,
							data.length);
					Bitmap rotatedImage = ImageHelper.rotateIfNeed(image,
							path);
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					rotatedImage.compress(Bitmap.CompressFormat.JPEG, 100, bos);
					byte[] scaledData = bos.toByteArray();
					photoFile = new ParseFile("photo.jpg", scaledData);
					// On a failed save the error is logged and shown, and the returned object
					// stays in the caller's field anyway. Both outcomes dismiss the progress
					// dialog.
					photoFile.saveInBackground(new SaveCallback() {
					
						@Override
						public void done(com.parse.ParseException e) {
							if (e != null) {
								Log.e("JAC", e.getMessage(), e);
								Toast.makeText(RegisterPageActivity.this, "Can't change photo\n"
										+ e.getMessage(),Toast.LENGTH_LONG).show();
							} else {
								setPhotoToView(photoFile, view);
							}
							Utils.dismissProgressDialog(progressDialog);
						}
					});	
				    
				}
				
				return photoFile;
			}
		 /**
		  * Works like saveScaledPhoto but keeps its own local progress dialog and shrinks the
		  * image before uploading.
		  */
		 private ParseFile saveThumbPhoto(final String path,byte[] data, final ImageView view) {
				final ParseFile photoFile;
				final ProgressDialog progressDialog = Utils.showProgressDialog(this);
				if (data.length >= Constants.FILE_SIZE_LIMIT) {
					Toast.makeText(this,"File size more than 1Mb . Please choose another file", Toast.LENGTH_SHORT).show();
					Utils.dismissProgressDialog(progressDialog);
					photoFile = null;
				} else {
					Bitmap image = BitmapFactory.decodeByteArray(data, 0,
							data.length);
					// Scales to 200 pixels wide and keeps the aspect ratio, so 1200x900 becomes
					// 200x150 (200*900/1200). Rotation is applied after this scaling.
					Bitmap scaledImage = Bitmap.createScaledBitmap(image, 200, 200 * image.getHeight()/image.getWidth(), false);
					scaledImage = ImageHelper.rotateIfNeed(scaledImage,
							path);
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					scaledImage.compress(Bitmap.CompressFormat.JPEG, 100, bos);
					byte[] scaledData = bos.toByteArray();
					photoFile = new ParseFile("photo.jpg", scaledData);
					photoFile.saveInBackground(new SaveCallback() {
						
						@Override
						public void done(com.parse.ParseException e) {
							if (e != null) {
								Log.e("JAC", e.getMessage(), e);
								Toast.makeText(RegisterPageActivity.this, "Can't change photo\n"
										+ e.getMessage(),Toast.LENGTH_LONG).show();
							} else {
								setPhotoToView(photoFile, view);
							}
							Utils.dismissProgressDialog(progressDialog);
						}
					});

				}
				return photoFile;
			}
		 
		 /**
		  * Picasso loads the uploaded file's URL into the view, cropped to fit, with the app icon
		  * shown while loading. A null file shows the no_image drawable.
		  */
		 protected void setPhotoToView(ParseFile photoFile, ImageView view) {
				if (photoFile != null) {
					Picasso.with(this).load(photoFile.getUrl()).fit().centerCrop().placeholder(R.drawable.app_icn).into(view);
				} else {
					Picasso.with(this).load(R.drawable.no_image).fit().centerCrop().into(view);
				}
				
			}

}
