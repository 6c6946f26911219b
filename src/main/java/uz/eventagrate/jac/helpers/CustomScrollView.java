package uz.eventagrate.jac.helpers;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ScrollView;

/**
 * ScrollView like GalleryScrollView whose scrolling can be turned off at runtime, and which also
 * leaves touches inside mapView to the embedded map so it can pan.
 */
public class CustomScrollView extends ScrollView {

	public FrameLayout mapView;

	private boolean mScrollable = true;

	public CustomScrollView(Context context) {
		super(context);
	}

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollingEnabled(boolean enabled) {
		mScrollable = enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// While disabled the ACTION_DOWN is refused, so the rest of that gesture never comes here.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && !mScrollable) return false;
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Not intercepting leaves the whole gesture to the child, so the map keeps its drags.
		if (!mScrollable || isInMap(ev)) return false;
		return super.onInterceptTouchEvent(ev);
	}

	private boolean isInMap(MotionEvent ev) {
		// With no map set, no touch counts as inside it.
		if (mapView == null) return false;
		Rect rect = new Rect();
		mapView.getDrawingRect(rect);
		// gives the map's bounds in this view's content coordinates
		offsetDescendantRectToMyCoords(mapView, rect);
		// Touch coordinates are relative to the visible area; the scroll offset brings them into
		// content coordinates.
		return rect.contains((int) ev.getX() + getScrollX(), (int) ev.getY() + getScrollY());
	}
}
