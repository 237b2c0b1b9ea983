package com.lornebex.android.Reusable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView inside a scrolling list that can be zoomed: while two fingers are down, the parent
 * does not take the gesture over.
 */
public class ZoomableNestedWebView extends WebView {

    public ZoomableNestedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        getParent().requestDisallowInterceptTouchEvent(event.getPointerCount() > 1);
        return super.onTouchEvent(event);
    }
}
