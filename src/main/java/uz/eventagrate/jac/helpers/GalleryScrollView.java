package uz.eventagrate.jac.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView whose scrolling can be turned off at runtime, for example so a nested gallery gets
 * the touches.
 */
public class GalleryScrollView extends ScrollView {

	private boolean mScrollable = true;
	
 public GalleryScrollView(Context context) {
  super(context);
 }

 public GalleryScrollView(Context context, AttributeSet attrs) {
  super(context, attrs);
 }

 public void setScrollingEnabled(boolean enabled) {
	  mScrollable = enabled;
	  }

	  public boolean isScrollable() {
	  return mScrollable;
	  }
	  
	  public boolean onTouchEvent(MotionEvent ev)
	  {
	  switch (ev.getAction())
	  {
	  // While scrolling is disabled, the ACTION_DOWN is refused by returning false, so the rest of
	  // that gesture never reaches this view.
	  case MotionEvent.ACTION_DOWN:
	  // if we can scroll pass the event to the superclass
	  if (mScrollable) return super.onTouchEvent(ev);
	  // only continue to handle the touch event if scrolling enabled
	  return mScrollable; // mScrollable is always false at this point
	  default:
	  return super.onTouchEvent(ev);
	  }
	  }
	  
	  
	  /**
	   * Returning false while disabled leaves child views to handle the touches.
	   */
	  public boolean onInterceptTouchEvent(MotionEvent ev)
	  {
	  // Don't do anything with intercepted touch events if
	  // we are not scrollable
	  if (!mScrollable) return false;
	  else return super.onInterceptTouchEvent(ev);
	  }
	 
	  
}
