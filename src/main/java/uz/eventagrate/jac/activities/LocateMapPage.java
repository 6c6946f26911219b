/*
 * Loads one user or place from Parse by the intent's id and pins its location, with a second blue
 * pin at the device's position when that is known. The camera then centres on the target at zoom
 * 15. addMarker builds each pin's icon by drawing a circular copy of a picture inside a copy of
 * the pin drawable. It puts the picture URL into the marker snippet, where MapMarkerAdapter can
 * read it for the info window.
 */
package uz.eventagrate.jac.activities;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import uz.eventagrate.jac.R;
import uz.eventagrate.jac.adapters.MapMarkerAdapter;
import uz.eventagrate.jac.helpers.Constants;
import uz.eventagrate.jac.helpers.ImageHelper;
import uz.eventagrate.jac.helpers.Utils;

/**
 * Shows one user ("map_type" 1) or one place (2), given by the "id" extra, next to the viewer's
 * own position.
 */
public class LocateMapPage extends FragmentActivity {
	private GoogleMap map;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_page_layout);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		String id = getIntent().getStringExtra(Constants.ID);
		// A missing map_type extra counts as a user, because MAP_USERS is also the default.
		final boolean isUser = getIntent().getIntExtra(Constants.MAP_TYPE, Constants.MAP_USERS) == Constants.MAP_USERS;
		getActionBar().setTitle(isUser ? "User Location" : "Place Location");
		// The place id is still null while the offer screen is loading.
		if (id == null) {
			Toast.makeText(this, "Location is not available yet", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// The map fragment must be in map_page_layout; getMap returns the map directly, so it can
		// be set up here.
		map = ((MapFragment) getFragmentManager().findFragmentById(R.id.fMap)).getMap();
		map.getUiSettings().setZoomControlsEnabled(false);
		map.setInfoWindowAdapter(new MapMarkerAdapter(this));

		progressDialog = Utils.showProgressDialog(this);
		// The type picks the table; the id is looked up as an object id in that table.
		ParseQuery.getQuery(isUser ? Constants.USER_TABLE : Constants.PLACE_TABLE).getInBackground(id, new GetCallback<ParseObject>() {
			@Override
			public void done(ParseObject object, ParseException e) {
				Utils.dismissProgressDialog(progressDialog);
				if (e != null) {
					Utils.showErrorDialog(LocateMapPage.this, e);
					return;
				}
				ParseGeoPoint point = object.getParseGeoPoint(Constants.LOCATION);
				// Without a location the activity stays open on an empty map after the toast.
				if (point == null) {
					Toast.makeText(LocateMapPage.this, "Location is not available", Toast.LENGTH_SHORT).show();
					return;
				}
				LatLng target = new LatLng(point.getLatitude(), point.getLongitude());
				// Users show their username and thumbnail, places their name and picture;
				// showInfoWindow opens the target's window at once.
				addMarker(target, object.getString(isUser ? Constants.USERNAME : Constants.PLACE_NAME),
						object.getParseFile(isUser ? Constants.THUMB : Constants.PICTURE), R.drawable.map_pin_icn).showInfoWindow();

				// May be null; then only the target pin is shown.
				LatLng myPosition = Utils.getCurrentLocationForMap(LocateMapPage.this);
				if (myPosition != null)
					addMarker(myPosition, "Current location", ParseUser.getCurrentUser().getParseFile(Constants.THUMB), R.drawable.map_pin_icn_blue);
				// The camera follows the target, not the device's position.
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 15));
			}
		});
	}

	/**
	 * A pin with the picture (or no_image) drawn in a circle inside it; the snippet carries the
	 * picture URL for the info window.
	 */
	private Marker addMarker(LatLng position, String title, ParseFile picture, int pinRes) {
		// Bitmaps from decodeResource are immutable and a Canvas needs a mutable one, so the pin
		// is copied first.
		Bitmap pin = BitmapFactory.decodeResource(getResources(), pinRes).copy(Bitmap.Config.ARGB_8888, true);
		// Drawing the picture at offset 5 leaves a 5 px border on each side; for a pin 60 px wide,
		// a 50 px circle covers x from 5 to 55.
		int size = pin.getWidth() - 10;
		Bitmap image = null;
		try {
			// getData fetches the bytes before this returns. A ParseException, or bytes that do
			// not decode, leave image null so the fallback below is used.
			if (picture != null) image = ImageHelper.decodeSampledBitmapFromByteArray(picture.getData(), size, size);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (image == null) image = Utils.decodeSampledBitmapFromResource(getResources(), R.drawable.no_image, size, size);
		new Canvas(pin).drawBitmap(Utils.getCircularBitmap(image, size), 5, 5, new Paint(Paint.ANTI_ALIAS_FLAG));

		Marker marker = map.addMarker(new MarkerOptions().position(position).title(title)
				.icon(BitmapDescriptorFactory.fromBitmap(pin)));
		// The snippet is set only when there is a picture; otherwise it stays unset.
		if (picture != null) marker.setSnippet(picture.getUrl());
		return marker;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
