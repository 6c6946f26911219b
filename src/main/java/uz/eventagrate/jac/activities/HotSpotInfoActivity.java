/*
 * Shows one Hotspot record, fetched from Parse by the id passed in the launching intent: its name,
 * description, address, a swipeable picture gallery with dot indicators, and a map with pins for
 * the hotspot and the device. onCreate prepares mutable pin bitmaps, the views and the gallery
 * touch listener, then queries the Hotspot. Its callback stores the fields and calls setupPage,
 * which places the markers. A second query for Picture rows builds the gallery through
 * initOldGallery, which fills imageViews and indicatorList in picList order. The Navigate and
 * Locate buttons act only when both geo points are known.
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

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
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uz.eventagrate.jac.R;
import uz.eventagrate.jac.helpers.CustomScrollView;
import uz.eventagrate.jac.helpers.FontsHelper;
import uz.eventagrate.jac.helpers.ImageHelper;
import uz.eventagrate.jac.helpers.Utils;

public class HotSpotInfoActivity extends FragmentActivity implements View.OnClickListener {
    private GoogleMap map;
    private TextView tvDescription;
    private TextView tvAddress;
    private TextView tvGalleryTitle;
    private Button btnNavigate;
    private Button btnLocate;
    private String description;
    private String address;
    private String title;
    /**
     * Main hotspot picture. When present it is the first gallery entry, and it is drawn into the
     * hotspot map pin.
     */
    private ParseFile picMain;
    private ParseFile pic1;
    private ParseFile pic2;
    private ParseFile pic3;
    private ParseFile pic4;
    private LatLng myPosition;
    private LatLng hotPosition;
    private ParseGeoPoint hotGeoPoint;
    private ParseGeoPoint myGeoPoint;
    private Marker hotMarker;
    private Marker myMarker;
    private LinearLayout llHotSpots;
    private HorizontalScrollView hsvHotSpots;
    private ProgressDialog progressDialog;
    /**
     * Mutable pin bitmaps that getMarker paints the circular thumbnail onto. The same bitmap
     * object is reused for every marker of its kind.
     */
    private Bitmap pinBitmap;
    private Bitmap myPinBitmap;
    private CustomScrollView svLocation;
    private int count = 0;
    /**
     * X coordinate of the last ACTION_DOWN on a gallery image. ACTION_UP compares against it to
     * tell a tap from a swipe.
     */
    private float initialX;
    private View.OnTouchListener listener;
    private LinearLayout llIndicator;
    /**
     * One dot view per gallery picture, in picList order. setIndicator turns the dot for a given
     * index red.
     */
    private ArrayList<View> indicatorList = new ArrayList<>();
    private ViewFlipper vfHot;
    /**
     * Gallery ImageViews in picList order. The touch listener uses indexOf on this list to find
     * which ParseFile was tapped.
     */
    private ArrayList<ImageView> imageViews = new ArrayList<>();
    /**
     * Picture files for the gallery: the main picture at index 0 when it exists, followed by each
     * file from the Picture query.
     */
    private ArrayList<ParseFile> picList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hot_spot_info_layout_old_gallery);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle("City Hot Spots");
        // Resource bitmaps may be immutable, and Canvas can only draw into a mutable one. Each pin
        // is therefore copied with isMutable true, using ARGB_8888 when the decoded config is
        // unknown.
        pinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_pin_icn);
        Bitmap.Config bitmapConfig = pinBitmap.getConfig();
        if (bitmapConfig == null) {

            bitmapConfig = Bitmap.Config.ARGB_8888;
        }

        pinBitmap = pinBitmap.copy(bitmapConfig, true);
        myPinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_pin_icn_blue);
        bitmapConfig = myPinBitmap.getConfig();
        if (bitmapConfig == null) {

            bitmapConfig = Bitmap.Config.ARGB_8888;
        }

        myPinBitmap = myPinBitmap.copy(bitmapConfig, true);
        // Zoom buttons are hidden. The camera is driven by setupMap and locate instead.
        map = ((MapFragment) getFragmentManager().findFragmentById(R.id.fMap)).getMap();
        map.getUiSettings().setZoomControlsEnabled(false);


        // Parse object id of the Hotspot to show. It is read from the "id" extra of the launching
        // intent.
        String id = getIntent().getStringExtra("id");
        // Device location, taken once here. A null value makes myLocationExists fail and show a
        // toast.
        myGeoPoint = Utils.getCurrentGeoPoint(this);

        tvDescription = (TextView) findViewById(R.id.tvDescription);
        tvAddress = (TextView) findViewById(R.id.tvAddress);
        tvGalleryTitle = (TextView) findViewById(R.id.tvGalleryTitle);
        btnNavigate = (Button) findViewById(R.id.btnNavigate);
        btnLocate = (Button) findViewById(R.id.btnLocate);
        btnNavigate.setOnClickListener(this);
        btnLocate.setOnClickListener(this);
        llIndicator = (LinearLayout) findViewById(R.id.llIndicator);
        llHotSpots = (LinearLayout) findViewById(R.id.llHotSpots);
        hsvHotSpots = (HorizontalScrollView) findViewById(R.id.hsvHotSpots);
        FontsHelper fontsHelper = new FontsHelper(this);
        tvDescription.setTypeface(fontsHelper.getHelvetica());
        tvAddress.setTypeface(fontsHelper.getLight());
        tvGalleryTitle.setTypeface(fontsHelper.getLight());
        btnNavigate.setTypeface(fontsHelper.getLight());
        btnLocate.setTypeface(fontsHelper.getLight());
        svLocation = (CustomScrollView) findViewById(R.id.svLocation);
        // Gives the custom scroll view the map container, so the scroll view knows which child
        // holds the map.
        svLocation.mapView = (FrameLayout) findViewById(R.id.mapConteiner);


        vfHot = (ViewFlipper) findViewById(R.id.vfHot);

        // One listener shared by every gallery image. It turns the gesture into a tap, which opens
        // the full image, or a horizontal swipe, which flips the gallery.
        listener = new View.OnTouchListener() {


            @Override
            public boolean onTouch(View v, MotionEvent touchevent) {
                Log.i("JAC", "event");
                switch (touchevent.getAction()) {
                    // when user first touches the screen we get x and y coordinate
                    case MotionEvent.ACTION_DOWN: {
                        initialX = touchevent.getX();
                        // Returning true claims the gesture so that ACTION_UP reaches this
                        // listener. Outer scrolling is turned off meanwhile so the swipe isn't
                        // taken by the page scroll.
                        svLocation.setScrollingEnabled(false);
                        return true;
                    }
                    case MotionEvent.ACTION_UP: {
                        svLocation.setScrollingEnabled(true);
                        float finalX = touchevent.getX();

                        // A movement of 10 px or less counts as a tap. For example, down at x=200
                        // and up at x=205 gives 5, so the tapped picture opens full screen.
                        if ((Math.abs(initialX - finalX) <= 10)) {
                            Utils.openFullImage(HotSpotInfoActivity.this, picList.get(imageViews.indexOf(v)));
                            break;
                        }

                        // A finger moving leftwards, for example from x=300 to x=120, shows the
                        // next picture. Nothing happens when the last child is already displayed.
                        if (initialX > finalX) {
                            if (vfHot.getDisplayedChild() == vfHot.getChildCount() - 1)
                                break;

                            vfHot.setInAnimation(HotSpotInfoActivity.this, R.anim.in_right);
                            vfHot.setOutAnimation(HotSpotInfoActivity.this, R.anim.out_left);

                            // The indicator is updated to the target index before showNext, so the
                            // dot and the picture stay in step.
                            int position = vfHot.getDisplayedChild() + 1;
                            setIndicator(position);
                            vfHot.showNext();

                        } else {
                            // A rightward swipe on the first picture is ignored, so the index
                            // never goes below 0.
                            if (vfHot.getDisplayedChild() == 0)
                                break;

                            vfHot.setInAnimation(HotSpotInfoActivity.this, R.anim.in_left);
                            vfHot.setOutAnimation(HotSpotInfoActivity.this, R.anim.out_right);
                            int position = vfHot.getDisplayedChild() - 1;
                            setIndicator(position);
                            vfHot.showPrevious();

                        }
                        break;
                    }

                }
                // Reached only from ACTION_UP, or from events this listener ignores.
                return false;
            }
        };

        // The dialog stays up until the Hotspot fetch callback finishes, whether or not the fetch
        // succeeded.
        progressDialog = Utils.showProgressDialog(this);

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Hotspot");
        query.getInBackground(id, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {


                // On a fetch error no fields are filled. setupPage still runs, and the missing
                // location makes it show a toast.
                if (e == null) {

                    // The main picture is put at index 0 so it leads the gallery, ahead of the
                    // files from the Picture query.
                    picMain = object.getParseFile("Picture");
                    if (picMain != null)
                        picList.add(0, picMain);

                    // Gallery pictures are separate Picture rows linked to this hotspot through
                    // PlaceOrHotspotID.
                    ParseQuery<ParseObject> picQuery = new ParseQuery<>("Picture");
                    picQuery.whereEqualTo("PlaceOrHotspotID", object.getObjectId());
                    picQuery.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> pictures, ParseException e) {
                            if (e == null) {
                                for (ParseObject pic : pictures) {
                                    picList.add(pic.getParseFile("File"));
                                }

                            }
                            // Called even when the picture query fails. In that case the gallery
                            // shows only the main picture, if there is one.
                            initOldGallery();

                        }
                    });


                    description = object.getString("Description");
                    hotGeoPoint = (ParseGeoPoint) object.get("Location");
                    title = object.getString("Name");
                    getActionBar().setTitle(title);
                    address = object.getString("Address");


                }
                Utils.dismissProgressDialog(progressDialog);

                // Runs after the fields above are set, because setupMap needs hotGeoPoint, title
                // and picMain.
                setupPage();


            }
        });
    }

    /**
     * For each file in picList, creates an indicator dot and a gallery image, attaches the shared
     * touch listener, and lets Picasso load the URL asynchronously behind a placeholder. With an
     * empty picList, nothing is added and setupIndicator returns at once.
     */
    protected void initOldGallery() {

        for (ParseFile pic : picList) {
            View tag = new View(this);
            int px = (int) getResources().getDimension(R.dimen.indicator_size);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px, px);
            // Half a dot of margin on each side leaves one full dot width between neighbours. For
            // example, a 10 px dot gets 5 px on the left and 5 px on the right.
            lp.setMargins(px / 2, 0, px / 2, 0);
            tag.setLayoutParams(lp);
            tag.setBackgroundResource(R.drawable.gray_circle);

            indicatorList.add(tag);

            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            image.setAdjustViewBounds(true);
            px = (int) getResources().getDimension(R.dimen.gallery_size);
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px);
            image.setLayoutParams(lp);

            vfHot.addView(image);
            imageViews.add(image);
            image.setOnTouchListener(listener);
            Picasso
                    .with(this.getApplicationContext())
                    .load(pic.getUrl())
                    .placeholder(R.drawable.no_image)
                    .into(image);
        }
        vfHot.onFinishTemporaryDetach();
        vfHot.invalidate();
        // The dots are attached only after the loop, once indicatorList holds one dot per picture.
        setupIndicator();

    }


    /**
     * Greys every dot, then marks the dot at position in red. The position must be a valid index
     * into indicatorList.
     */
    protected void setIndicator(int position) {
        for (View tag : indicatorList)
            tag.setBackgroundResource(R.drawable.gray_circle);

        indicatorList.get(position).setBackgroundResource(R.drawable.red_circle);

    }

    /**
     * Adds the device marker, drawn with the current user's "thumb" file, when the device location
     * is known. Adds the hotspot marker, drawn with picMain, when the hotspot location is known.
     * Each missing location shows its own toast.
     */
    protected void setupMap() {

        if (myLocationExists()) {
            myPosition = new LatLng(myGeoPoint.getLatitude(), myGeoPoint.getLongitude());
            // A thumbnail that can't be fetched leaves the plain pin.
            Bitmap myIcon = myPinBitmap;
            try {
                ParseFile icon = ParseUser.getCurrentUser().getParseFile("thumb");

                myIcon = getMarker(icon, true);
            } catch (ParseException e) {
                e.printStackTrace();

            }
            myMarker = map.addMarker(new MarkerOptions().position(myPosition).title("Current Location").icon(BitmapDescriptorFactory.fromBitmap(myIcon)));
        }
        if (hotLocationExists()) {
            hotPosition = new LatLng(hotGeoPoint.getLatitude(), hotGeoPoint.getLongitude());
            // picMain can be null; getMarker then draws the placeholder image. If getMarker
            // throws, the plain pin is added instead, so showInfoWindow below has a marker.
            Bitmap hotIcon = pinBitmap;
            try {
                hotIcon = getMarker(picMain);
            } catch (ParseException e) {
                e.printStackTrace();

            }
            hotMarker = map.addMarker(new MarkerOptions().position(hotPosition).title(title).icon(BitmapDescriptorFactory.fromBitmap(hotIcon)));
            // The hotspot marker's title is shown as an open info window.
            hotMarker.showInfoWindow();

            // The camera jumps to zoom 10 on the hotspot, then animates to zoom 15 over 2000 ms.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(hotPosition, 10f));
            map.animateCamera(CameraUpdateFactory.zoomTo(15.0f), 2000, null);
        }


    }

    /**
     * Fills the map and the text fields from the values stored by the Hotspot fetch callback.
     */
    protected void setupPage() {


        setupMap();

        tvDescription.setText(description);
        tvAddress.setText(address);


        // Empties the dot list as it stands when setupPage runs. Dots already added to llIndicator
        // stay on screen.
        indicatorList.clear();


    }

    /**
     * Adds every dot to the indicator row and marks the first one, which matches the first child
     * shown by the ViewFlipper.
     */
    private void setupIndicator() {
        if (indicatorList.size() == 0) {
            return;
        }
        for (View tag : indicatorList)
            llIndicator.addView(tag);
        indicatorList.get(0).setBackgroundResource(R.drawable.red_circle);
    }


    /**
     * Builds a horizontal strip from the main picture and pic1 to pic4. Nulls are removed first,
     * so only existing files get an ImageView. Tapping an image opens it full screen.
     */
    private void initGallery() {
        llHotSpots.removeAllViews();

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;

        // The strip is 10 px taller than the screen width, leaving room for the 5 px top and
        // bottom margins around images that are width px high.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, width + 10);
        hsvHotSpots.setLayoutParams(lp);
        ArrayList<ParseFile> picArr = new ArrayList<>();
        picArr.add(picMain);
        picArr.add(pic1);
        picArr.add(pic2);
        picArr.add(pic3);
        picArr.add(pic4);
        picArr.removeAll(Collections.singleton(null));
        for (int i = 0; i < picArr.size(); i++) {
            final ImageView ivHot = new ImageView(this);
            // Each image is 20 px narrower than the screen. For example, on a 720 px screen an
            // image is 700 x 720 with 5 px margins all round.
            lp = new LinearLayout.LayoutParams(width - 20, width);
            lp.setMargins(5, 5, 5, 5);
            ivHot.setLayoutParams(lp);

            final ParseFile pic = picArr.get(i);


            Picasso
                    .with(this)
                    .load(pic.getUrl())
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.no_image)
                    .into(ivHot);
            ivHot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.openFullImage(HotSpotInfoActivity.this, pic);
                }
            });

            llHotSpots.addView(ivHot);
        }
    }


    /**
     * Navigate and Locate both require both locations. Locate also scrolls the page back to the
     * top, so the map is in view.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnNavigate:
                if (locationExists()) {
                    navigate();
                }
                break;
            case R.id.btnLocate:
                if (locationExists()) {
                    locate();
                }
                // Runs even when locate was skipped because a location was missing.
                svLocation.smoothScrollTo(0, 0);
                break;
        }
    }

    /**
     * Because of the short-circuit, a missing hotspot location shows only its own toast, and the
     * device check is skipped.
     */
    private boolean locationExists() {
        return hotLocationExists() && myLocationExists();
    }

    /**
     * Opens a Google Maps directions URL, with the device as saddr and the hotspot as daddr, in
     * whichever app handles ACTION_VIEW.
     */
    private void navigate() {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?" + "saddr=" + myPosition.latitude + "," + myPosition.longitude + "&daddr=" + hotPosition.latitude + "," + hotPosition.longitude));
        startActivity(intent);
    }

    /**
     * Frames both markers in one view: the bounds built from the two positions are animated into
     * view over 2000 ms.
     */
    private void locate() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(hotMarker.getPosition());
        builder.include(myMarker.getPosition());
        LatLngBounds bounds = builder.build();

        int padding = 50; // offset from edges of the map in pixels
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        map.animateCamera(cu, 2000, null);
    }

    /**
     * Shows a short toast as a side effect each time it returns false. Callers that check it
     * repeatedly show repeated toasts.
     */
    private boolean hotLocationExists() {
        String toast = "";
        boolean res = true;
        if (hotGeoPoint == null) {
            toast = "Location is udefined";
            res = false;
        }

        if (!res) {
            Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
        }

        return res;
    }

    /**
     * Same contract as hotLocationExists, for the device location read in onCreate.
     */
    private boolean myLocationExists() {
        String toast = "";
        boolean res = true;
        if (myGeoPoint == null) {
            toast = "Can't detect your location";
            res = false;
        }

        if (!res) {
            Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
        }

        return res;
    }

    /**
     * Decodes picture to at most size x size, or uses the no_image resource when picture is null,
     * then draws it as a circle inside the selected pin bitmap. It returns that same bitmap. A
     * ParseException from getData reaches the caller.
     */
    private Bitmap getMarker(ParseFile picture, boolean mine) throws ParseException {
        // The circle is 10 px narrower than the pin and is drawn at offset (5, 5). For example, a
        // 60 px pin gets a 50 px circle spanning x 5 to 55.
        int size = pinBitmap.getWidth() - 10;
        // a missing picture falls back to the placeholder image below
        Bitmap image = picture != null ? ImageHelper.decodeSampledBitmapFromByteArray(picture.getData(), size, size) : null;
        Canvas canvas;
        if (!mine)
            canvas = new Canvas(pinBitmap);
        else
            canvas = new Canvas(myPinBitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        if (image != null)
            canvas.drawBitmap(Utils.getCircularBitmap(image, size), 5, 5, paint);
        else {
            Bitmap bmp = Utils.decodeSampledBitmapFromResource(getResources(), R.drawable.no_image, size, size);
            canvas.drawBitmap(Utils.getCircularBitmap(bmp, size), 5, 5, paint);

        }
        // The bitmap returned is the shared field, so it already carries the drawing made above.
        if (!mine)
            return pinBitmap;
        else
            return myPinBitmap;
    }

    /**
     * Hotspot variant: draws into pinBitmap rather than myPinBitmap.
     */
    private Bitmap getMarker(ParseFile picture) throws ParseException {
        return getMarker(picture, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The action bar's up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;

            default:

                return super.onOptionsItemSelected(item);
        }
    }
}
