/*
 * Holds one map marker's id, LatLng position, title, optional icon (null by default) and snippet
 * (empty by default).
 */
package uz.eventagrate.jac.helpers;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

public class MarkerHolder {

    public String id;
    public LatLng position;
    public Bitmap icon = null;
    public String title;
    public String snippet = "";

}
