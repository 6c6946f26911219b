// Stand-in for the Google Play services Maps class Marker, not the real one: it keeps its id ("m0",
// "m1", ... in the order added), title, snippet, position and icon. showInfoWindow runs the map's
// info-window adapter as the real map does (getInfoWindow, then getInfoContents when that is null).
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
	private final String id;
	private final GoogleMap map;
	private final String title;
	private final LatLng position;
	private BitmapDescriptor icon;
	private String snippet;

	public Marker(String id, MarkerOptions options, GoogleMap map) {
		this.id = id;
		this.map = map;
		title = options.title;
		position = options.position;
		icon = options.icon;
	}

	public void showInfoWindow() {
		GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
		// Views the adapter returns are dropped; nothing is shown.
		if (adapter != null && adapter.getInfoWindow(this) == null) adapter.getInfoContents(this);
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public String getSnippet() {
		return snippet;
	}
}
