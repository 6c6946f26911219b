/*
 * Shows a location shared by another user, passed as the "Location" extra in "lat,lng" form, with
 * that user's picture pin, plus the current user's pin when a location is known. onCreate parses
 * the location and fetches the user named by the "id" extra. The fetch callback calls setMarker,
 * which adds both pins and then calls locateMap to move the camera and dismiss the progress
 * dialog. The menu offers directions from the current position to the shared one, opened as a map
 * URL in an external viewer.
 */
package uz.eventagrate.jac.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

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
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import uz.eventagrate.jac.R;
import uz.eventagrate.jac.adapters.MapMarkerAdapter;
import uz.eventagrate.jac.helpers.ImageHelper;
import uz.eventagrate.jac.helpers.Utils;

public class MapChatActivity extends FragmentActivity
{
    private ParseUser user;
    private LatLng location;
    /**
     * Mutable pin templates; getMarker here paints directly into them and returns those same
     * objects.
     */
    private Bitmap pinBitmap;
    private Bitmap myPinBitmap;
    private GoogleMap map;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_page_layout);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle("Shared Location");
        progressDialog = Utils.showProgressDialog(this);

        pinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_pin_icn);
        Bitmap.Config bitmapConfig = pinBitmap.getConfig();
        // ARGB_8888 is used when getConfig returns null. The copy is mutable so Canvas can draw on
        // it.
        if (bitmapConfig == null) bitmapConfig = Bitmap.Config.ARGB_8888;
        pinBitmap = pinBitmap.copy(bitmapConfig, true);

        myPinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_pin_icn_blue);
        bitmapConfig = myPinBitmap.getConfig();
        if (bitmapConfig == null) bitmapConfig = Bitmap.Config.ARGB_8888;
        myPinBitmap = myPinBitmap.copy(bitmapConfig, true);

        map = ((MapFragment)getFragmentManager().findFragmentById(R.id.fMap)).getMap();
        map.getUiSettings().setZoomControlsEnabled(false);
        map.setInfoWindowAdapter(new MapMarkerAdapter(this));

        String id = getIntent().getStringExtra("id");
        String loc = getIntent().getStringExtra("Location");
        // For example "41.3,69.2" splits into 41.3 and 69.2. The position is parsed before the
        // fetch, so setMarker, locateMap and navigate all use it.
        final String[] latLng = loc.split(",");

        location = new LatLng(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));

        ParseQuery<ParseObject> userQuery = new ParseQuery<ParseObject>("_User");
        userQuery.getInBackground(id, new GetCallback<ParseObject>()
        {
            @Override
            public void done(ParseObject parseUser, ParseException e)
            {
                // After a failed fetch no marker is added, and only the dialog is dismissed.
                if (e == null)
                {
                    user = (ParseUser) parseUser;
                    setMarker();
                }
                else Utils.dismissProgressDialog(progressDialog);
            }
        });

        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
        {
            @Override
            public void onInfoWindowClick(Marker marker)
            {
                // The own pin is recognised by its title; any other marker opens the sharing
                // user's profile, using the user set in the fetch callback.
                if (!marker.getTitle().equals("Current location"))
                {
                    Intent intent = new Intent();
                    intent.setClass(MapChatActivity.this, UserInfoActivity.class);
                    intent.putExtra("id", user.getObjectId());
                    startActivity(intent);
                }
            }
        });
    }

    private void setMarker()
    {
        String title = "Shared Location";
        ParseFile picture = user.getParseFile("thumb");
        // Falls back to the bare template pin if the picture can't be downloaded.
        Bitmap bmpMarker = pinBitmap;
        try
        {
            bmpMarker = getMarker(picture);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        Marker marker = map.addMarker(new MarkerOptions()
                .position(location)
                .title(title)
                .icon(BitmapDescriptorFactory.fromBitmap(bmpMarker)));
        if (picture != null) marker.setSnippet(picture.getUrl());
        // Opens the shared pin's info window right away.
        marker.showInfoWindow();

        ParseUser myUser = ParseUser.getCurrentUser();
        String myTitle = "Current location";
        ParseFile myPicture = myUser.getParseFile("thumb");
        LatLng position = Utils.getCurrentLocationForMap(this);
        // Both branches end in locateMap, so the dialog is dismissed with or without an own
        // location.
        if (position == null)
        {
            locateMap();
        }
        else
        {
            Bitmap bmpMyMarker = myPinBitmap;
            try
            {
                bmpMyMarker = getMarker(myPicture, true);
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
            map.addMarker(new MarkerOptions()
                    .position(position)
                    .title(myTitle)
                    .icon(BitmapDescriptorFactory.fromBitmap(bmpMyMarker)));

            locateMap();
        }
    }

    private void locateMap()
    {
        Utils.dismissProgressDialog(progressDialog);
        // Jumps to zoom 10 on the shared location, then animates to zoom 15 over 2 seconds, so the
        // camera centres on the shared pin rather than the own one.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 10));
        map.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
    }

    private Bitmap getMarker(ParseFile picture) throws ParseException
    {
        return getMarker(picture, false);
    }

    /**
     * Size is the pin width minus 10, and the circular picture is drawn at (5, 5). The canvas
     * wraps the template itself, so the returned bitmap is the template with the picture painted
     * in. The two calls in setMarker each use a different template.
     */
    private Bitmap getMarker(ParseFile picture, boolean isMine) throws ParseException
    {
        int size = pinBitmap.getWidth() - 10;
        // No picture falls back to the placeholder image below
        Bitmap image = picture != null ? ImageHelper.decodeSampledBitmapFromByteArray(picture.getData(), size, size) : null;
        Canvas canvas = null;
        if (!isMine) canvas = new Canvas(pinBitmap);
        else canvas = new Canvas(myPinBitmap);
        Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (image != null)
        {
            canvas.drawBitmap(Utils.getCircularBitmap(image, size), 5, 5, pt);
        }
        else
        {
            Bitmap bitmap = Utils.decodeSampledBitmapFromResource(getResources(), R.drawable.no_image, size, size);
            canvas.drawBitmap(Utils.getCircularBitmap(bitmap, size), 5, 5, pt);
        }

        if (!isMine) return pinBitmap;
        else return myPinBitmap;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Adds the navigate action handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.navigate, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = true;
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.navigate:
                navigate();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Acts only when the current location is known. saddr is the start and daddr the shared point,
     * each written as "lat,lng".
     */
    private void navigate()
    {
        LatLng myLocation = Utils.getCurrentLocationForMap(this);
        if (myLocation != null)
        {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse("http://maps.google.com/maps?saddr=" + myLocation.latitude + "," + myLocation.longitude
                            + "&daddr=" + location.latitude + "," + location.longitude));
            startActivity(intent);
        }
    }
}
