/*
 * Loads three typefaces from the app's assets in the constructor and hands out those same
 * instances through its getters, so each new helper repeats all three asset loads.
 */
package uz.eventagrate.jac.helpers;

import android.content.Context;
import android.graphics.Typeface;

public class FontsHelper {

	private Typeface light;
	private Typeface regular;
	private Typeface helvetica;

	public FontsHelper(Context context) {
		
		light = Typeface.createFromAsset(context.getAssets(), "fonts/GeosansLight.ttf");
        regular = Typeface.createFromAsset(context.getAssets(), "fonts/Optima.ttc");
        helvetica = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeue-Thin.otf");
	}

	public Typeface getLight() {
		return light;
	}
	
	public Typeface getRegular() {
		return regular;
	}
	
	public Typeface getHelvetica() {
		return helvetica;
	}

}
