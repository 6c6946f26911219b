package uz.eventagrate.jac;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the platform's own TabHost run, as on a device: Robolectric's default shadows keep the tabs
 * in a list and leaves the TabWidget empty, which MainPageActivity's tab colouring reads.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/** The platform's own TabSpec, whose indicator the real TabHost reads. */
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
