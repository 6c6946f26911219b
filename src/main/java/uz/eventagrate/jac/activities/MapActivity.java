/*
 * Shows one of three kinds of nearby items on a map, chosen by the "map_type" extra: other users,
 * partner branches or hot spots. onCreate prepares two mutable pin templates and the map, then
 * starts one background query. That query's callback fills data and calls setMarkers, whose
 * AsyncTask turns each object into a MarkerHolder off the UI thread, downloading each picture and
 * painting it into a pin. Back on the UI thread, addMarkersToMap places the pins, records marker
 * id to object id in dataMap, adds the current user's own pin and moves the camera. Tapping an
 * info window opens a details screen for the id stored for that marker.
 */
package uz.eventagrate.jac.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uz.eventagrate.jac.R;
import uz.eventagrate.jac.adapters.MapMarkerAdapter;
import uz.eventagrate.jac.helpers.Constants;
import uz.eventagrate.jac.helpers.ImageHelper;
import uz.eventagrate.jac.helpers.MarkerHolder;
import uz.eventagrate.jac.helpers.Utils;

public class MapActivity extends FragmentActivity
{
    /**
     * Map mode, read once from the intent. It picks the query in onCreate, the fields read in
     * GetMarkersAsync, which id is stored per marker and which screen an info-window tap opens.
     */
    private int type;
    private GoogleMap map;
    /**
     * Mutable template pins: getMarker draws on a bitmap made from one of them, and the template's
     * width sets the picture size.
     */
    private Bitmap pinBitmap;
    private Bitmap myPinBitmap;
    /**
     * Query results waiting to be turned into markers; only the query callbacks fill it.
     */
    private ArrayList<ParseObject> data = new ArrayList<ParseObject>();
    private ArrayList<Marker> markers = new ArrayList<Marker>();
    /**
     * Filled by GetMarkersAsync on a background thread and read by addMarkersToMap on the UI
     * thread after onPostExecute; it is set to null once the markers are placed.
     */
    private ArrayList<MarkerHolder> markerHolders = new ArrayList<MarkerHolder>();
    /**
     * Maps a map marker id to the object id opened on tap: a user or hot spot id, or for offers
     * the id of the branch's place. The current user's own pin is added without an entry here.
     */
    private HashMap<String, String> dataMap = new HashMap<String, String>();
    /**
     * Set in addMarkersToMap and used by locateMap as the camera centre.
     */
    private LatLng myPosition;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_page_layout);

        // A missing extra falls back to the users map.
        type = getIntent().getIntExtra("map_type", Constants.MAP_USERS);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        if (type == Constants.MAP_USERS) getActionBar().setTitle("Nearby Users");
        else if (type == Constants.MAP_OFFERS) getActionBar().setTitle("JAC Partners");
        else if (type == Constants.MAP_HOT) getActionBar().setTitle("City Hot Spots");

        // BitmapFactory returns an immutable bitmap and Canvas needs a mutable one, so the pin is
        // copied with mutable set to true. getConfig can return null, and RGB_565 is used then.
        pinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_pin_icn);
        Bitmap.Config bitmapConfig = pinBitmap.getConfig();
        if (bitmapConfig == null) bitmapConfig = Bitmap.Config.RGB_565;
        pinBitmap = pinBitmap.copy(bitmapConfig, true);

        // Same preparation for the current user's pin.
        myPinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_pin_icn_blue);
        bitmapConfig = myPinBitmap.getConfig();
        if (bitmapConfig == null) bitmapConfig = Bitmap.Config.RGB_565;
        myPinBitmap = myPinBitmap.copy(bitmapConfig, true);

        // The dialog stays up until locateMap runs or addMarkersToMap finds no own location.
        progressDialog = Utils.showProgressDialog(this);

        map = ((MapFragment)getFragmentManager().findFragmentById(R.id.fMap)).getMap();
        map.getUiSettings().setZoomControlsEnabled(false);
        map.setInfoWindowAdapter(new MapMarkerAdapter(this));

        // Each case starts one background query whose callback ends in setMarkers.
        switch (type)
        {
            case Constants.MAP_USERS: showUsers(); break;
            case Constants.MAP_OFFERS: showOffers(); break;
            case Constants.MAP_HOT: showHot(); break;
        }

        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
        {
            @Override
            public void onInfoWindowClick(Marker marker)
            {
                // Only markers with an id in dataMap are acted on, and an id equal to the current
                // user's object id is skipped, so the user's own entry opens nothing.
                if (dataMap.get(marker.getId()) != null && !dataMap.get(marker.getId()).equals(ParseUser.getCurrentUser().getObjectId()))
                {
                    Intent intent = new Intent();
                    switch (type)
                    {
                        case Constants.MAP_USERS:
                            intent.setClass(MapActivity.this, UserInfoActivity.class);
                            intent.putExtra("id", dataMap.get(marker.getId()));
                            break;
                        case Constants.MAP_OFFERS:
                            intent.setClass(MapActivity.this, OffersActivity.class);
                            intent.putExtra("id", dataMap.get(marker.getId()));
                            break;
                        case Constants.MAP_HOT:
                            intent.setClass(MapActivity.this, HotSpotInfoActivity.class);
                            intent.putExtra("id", dataMap.get(marker.getId()));
                            break;
                        // Returning here skips startActivity, so no intent without a target class
                        // is launched.
                        default: return;
                    }
                    startActivity(intent);
                }
            }
        });

    }

    private void showHot()
    {
        // Hot spots within 500 km of the location kept in preferences.
        ParseQuery<ParseObject> q = ParseQuery.getQuery("Hotspot");
        q.whereWithinKilometers("Location", Utils.getPrefGeoPoint(this), 500);
        q.findInBackground(new FindCallback<ParseObject>()
        {
            @Override
            public void done(List<ParseObject> parseObjects, ParseException e)
            {
                // setMarkers runs even after a failed query, so the flow still reaches
                // addMarkersToMap with whatever data holds, and the progress dialog is dismissed
                // there.
                if (e == null) data.addAll(parseObjects);
                try
                {
                    setMarkers();
                }
                catch (ParseException e1)
                {
                    e1.printStackTrace();
                }
            }
        });
    }

    private void showOffers()
    {
        ParseQuery<ParseObject> q = ParseQuery.getQuery("Branch");

        // "all" means no place filter. Otherwise the extra is a comma-separated list of place ids;
        // for example "a1,b2" becomes two Place pointers built without fetching, and only branches
        // whose place is one of them match.
        String sPlaces = getIntent().getStringExtra("places_list");
        if (!sPlaces.equals("all"))
        {
            String[] placesArr = sPlaces.split(",");
            ArrayList<ParseObject> places = new ArrayList<ParseObject>();
            for (String id : placesArr) places.add(ParseObject.createWithoutData("Place", id));
            q.whereContainedIn("place", places);
        }

        q.whereWithinKilometers("Location", Utils.getPrefGeoPoint(this), Constants.NEARBY_RANGE);
        // include returns each branch's place with it, so GetMarkersAsync can read the place's
        // Name and Picture without a further fetch.
        q.include("place");
        q.findInBackground(new FindCallback<ParseObject>()
        {
            @Override
            public void done(List<ParseObject> parseObjects, ParseException e)
            {
                if (e == null) data.addAll(parseObjects);
                try
                {
                    setMarkers();
                }
                catch (ParseException e1)
                {
                    e1.printStackTrace();
                }
            }
        });
    }

    private void showUsers()
    {
        ParseQuery<ParseObject> pq = ParseQuery.getQuery("_User");

        // Without a current location the distance filter is skipped, and matching users are
        // returned at any distance.
        LatLng point = Utils.getCurrentLocationForMapNoAlert(this);
        if (point != null)
        {
            ParseGeoPoint pGeoPoint = new ParseGeoPoint(point.latitude, point.longitude);
            pq.whereWithinKilometers("Location", pGeoPoint, 1000);
        }

        // Excludes blocked users, the current user, users with unverified email and users who
        // don't allow location.
        pq.whereNotEqualTo("Blocked", true);
        pq.whereNotEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
        pq.whereEqualTo("emailVerified", true);
        pq.whereEqualTo("AllowsLocation", true);
        pq.findInBackground(new FindCallback<ParseObject>()
        {
            @Override
            public void done(List<ParseObject> parseObjects, ParseException e)
            {
                if (e == null)
                {
                    for (ParseObject object : parseObjects)
                    {
                        // Users whose location Utils.isNullLocation reports as null are left out,
                        // so they get no pin.
                        if(!Utils.isNullLocation(object.getParseGeoPoint("Location")))
                        {
                            data.add(object);
                        }
                    }
                }
                try
                {
                    setMarkers();
                }
                catch (ParseException e1)
                {
                    e1.printStackTrace();
                }
            }
        });
    }

    protected void setMarkers() throws ParseException
    {
        // Marker building runs in a background task because getMarker downloads picture bytes with
        // the blocking getData call.
        new GetMarkersAsync().execute();
    }

    /**
     * Builds one MarkerHolder per object in data in doInBackground, then adds them to the map in
     * onPostExecute.
     */
    private class GetMarkersAsync extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... voids)
        {
            for (ParseObject object : data)
            {
                String title = "";
                ParseFile picture = null;
                // Title and picture source depend on type: users use username and thumb, offers
                // use the included place's Name and Picture, and hot spots use their own Name and
                // Picture.
                switch (type)
                {
                    case Constants.MAP_USERS:
                        title = object.getString("username");
                        picture = object.getParseFile("thumb");
                        break;
                    case Constants.MAP_OFFERS:
                        ParseObject placeObj = object.getParseObject("place");
                        title = placeObj.getString("Name");
                        picture = placeObj.getParseFile("Picture");
                        break;
                    case Constants.MAP_HOT:
                        title = object.getString("Name");
                        picture = object.getParseFile("Picture");
                        break;
                    default:
                        break;
                }

                ParseGeoPoint location = object.getParseGeoPoint("Location");
                LatLng position = new LatLng(location.getLatitude(), location.getLongitude());

                // If the picture download fails, the holder keeps a null icon, and addMarkersToMap
                // then leaves the default marker icon.
                Bitmap pin = null;
                try
                {
                    pin = getMarker(picture);
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }
                MarkerHolder holder = new MarkerHolder();
                holder.icon = pin;
                holder.title = title;
                // The snippet carries the picture URL for the info window adapter and stays null
                // when there is no picture.
                if (picture != null) holder.snippet = picture.getUrl();
                // Offers store the place id rather than the branch id, so a tap opens offers for
                // the place.
                if (type == Constants.MAP_OFFERS) holder.id = object.getParseObject("place").getObjectId();
                else holder.id = object.getObjectId();
                holder.position = position;

                markerHolders.add(holder);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            // onPostExecute runs on the UI thread, where markers may be added to the map.
            addMarkersToMap();
        }
    }

    /**
     * Dismisses the progress dialog. It then either tells the user nothing was found, or animates
     * over 2 seconds to zoom 11 centred on the user's own position rather than on the markers.
     */
    private void locateMap()
    {
        Utils.dismissProgressDialog(progressDialog);
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        if (markers.size() == 0)
        {
            Toast.makeText(this, "There are no items near you", Toast.LENGTH_LONG).show();
        }
        else
        {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(myPosition, 11);
            map.animateCamera(cameraUpdate, 2000, null);
        }
    }

    /**
     * Turns each holder into a map marker and records its id in dataMap, then adds the current
     * user's pin and hands off to locateMap.
     */
    private void addMarkersToMap()
    {
        for (MarkerHolder holder : markerHolders)
        {
            Marker marker = map.addMarker(new MarkerOptions()
                    .position(holder.position)
                    .title(holder.title));
            if (holder.icon != null) marker.setIcon(BitmapDescriptorFactory.fromBitmap(holder.icon));
            marker.setSnippet(holder.snippet);
            markers.add(marker);
            dataMap.put(marker.getId(), holder.id);
        }

        // The holders are dropped once they have become markers.
        markerHolders = null;

        ParseUser user = ParseUser.getCurrentUser();
        String myTitle = user.getString("username");
        ParseFile myPicture = user.getParseFile("thumb");
        myPosition = Utils.getCurrentLocationForMap(this);
        // With no own location only the dialog is dismissed: there is no own pin, no camera move
        // and no "no items" message.
        if (myPosition == null)
        {
            Utils.dismissProgressDialog(progressDialog);
        }
        else
        {
            // The plain own pin is the fallback if composing the picture fails.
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
                    .position(myPosition)
                    .title(myTitle)
                    .icon(BitmapDescriptorFactory.fromBitmap(bmpMyMarker)));

            locateMap();
        }
    }

    /**
     * Marker for other items, built on pinBitmap.
     */
    private Bitmap getMarker(ParseFile picture) throws ParseException
    {
        return getMarker(picture, false);
    }

    /**
     * Builds a pin with a round picture inside. Example: a 60 px wide pin gives size 50, so a
     * white disc of radius 25 is drawn at (30, 30) and the circular picture at (5, 5), covering 5
     * to 55, leaving a 5 px pin border around it. picture.getData blocks while downloading;
     * addMarkersToMap also calls this for the own pin.
     */
    private Bitmap getMarker(ParseFile picture, boolean isMine) throws ParseException
    {
        int size = pinBitmap.getWidth() - 10;
        // No picture falls back to the placeholder image below
        Bitmap image = picture != null ? ImageHelper.decodeSampledBitmapFromByteArray(picture.getData(), size, size) : null;
        Bitmap outBmp = null;
        // The drawing goes on a bitmap created from the mutable template, leaving the template
        // itself unchanged for the next marker.
        if (!isMine) outBmp = Bitmap.createBitmap(pinBitmap);
        else outBmp = Bitmap.createBitmap(myPinBitmap);
        Canvas canvas = new Canvas(outBmp);
        Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (image != null)
        {
            pt.setColor(Color.WHITE);
            canvas.drawCircle((size/2 + 5), (size/2 + 5), size/2, pt);
            canvas.drawBitmap(Utils.getCircularBitmap(image, size), 5, 5, pt);
        }
        else
        {
            // When image is null, the no_image resource is drawn instead, with no white disc
            // behind it.
            Bitmap bitmap = Utils.decodeSampledBitmapFromResource(getResources(), R.drawable.no_image, size, size);
            canvas.drawBitmap(Utils.getCircularBitmap(bitmap, size), 5, 5, pt);
        }
        return outBmp;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The Up arrow acts like Back; other items get the default handling.
        boolean ret = true;
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }
}
