package uz.eventagrate.jac.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import uz.eventagrate.jac.R;
import uz.eventagrate.jac.helpers.FontsHelper;

/**
 * Only getInfoContents is supplied: returning null from getInfoWindow keeps the map's default
 * window frame around it.
 */
public class MapMarkerAdapter implements GoogleMap.InfoWindowAdapter {

    private final View myContentsView;
    private Context context;

    public MapMarkerAdapter(Context context){
    	// One view is inflated once and reused for every marker, so each call must overwrite its
    	// title and picture.
    	myContentsView = LayoutInflater.from(context).inflate(R.layout.map_info_window, null);
    	this.context = context;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
    	FontsHelper fontsHelper = new FontsHelper(context);
    	
    	TextView tvTitle = ((TextView)myContentsView.findViewById(R.id.tvTitle));
    	tvTitle.setTypeface(fontsHelper.getRegular());
    	tvTitle.setText(marker.getTitle());
		
		// The marker snippet carries the picture URL
		final ImageView ivPicture = (ImageView)myContentsView.findViewById(R.id.ivPicture);
		// The map draws a snapshot of the info window, so an image that arrives later does not
		// appear until the window is redrawn; a missing, empty or bad URL shows the no_image
		// drawable.
		String url = TextUtils.isEmpty(marker.getSnippet()) ? null : marker.getSnippet();
		Picasso.with(context).load(url).fit().centerCrop().placeholder(R.drawable.no_image).error(R.drawable.no_image).noFade().into(ivPicture, new Callback() {
			
			@Override
			public void onSuccess() {
				ivPicture.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onError() {
				
			}
		});

        return myContentsView;
    }

}
