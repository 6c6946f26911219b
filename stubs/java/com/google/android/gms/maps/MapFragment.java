// Stand-in for the Google Play services Maps class MapFragment, not the real one: it shows a plain
// map-coloured area and holds one GoogleMap that keeps what the app hands it.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	public MapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(0xFFE5E3DF);
		return view;
	}

	/**
	 * Never null; the real one can be.
	 */
	public GoogleMap getMap() {
		return map;
	}
}
