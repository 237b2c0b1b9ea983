/*
 * Shows one comment as an author line, a date line and a WebView that loads the comment content.
 * The WebView is collapsed to a short fixed height with a fade overlay and an expand button. After
 * each page load the WebViewClient runs a script that passes the page's scroll height back through
 * the WebAppInterface bridge, which decides whether the button and fader are shown. Tapping the
 * button flips the shared isExpanded flag, reports the change to the listener with the historyId,
 * and resizes the WebView. setData binds a comment, and animateFocus briefly highlights the item.
 */
package com.lornebex.android;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornebex.android.Utilities.General;

public class CommentItemView extends LinearLayout {

    TextView author;
    TextView date;
    WebView mCommentWebView;
    /**
     * Id of the bound comment, set by setData and passed unchanged to the listener on every expand
     * or collapse.
     */
    Long historyId;
    Long boardid;
    Context context;
    /**
     * Read and written by the click handler, setData and the JavaScript bridge; true means the
     * WebView wraps its content and the fader is hidden.
     */
    Boolean isExpanded = false;
    View mFader;
    LinearLayout mContainer;
    ImageButton mExpandButton;
    /**
     * Assigned only by the constructor that takes a CommentItemViewListener, and called by the
     * expand button's click handler.
     */
    CommentItemViewListener listener;

    public CommentItemView(Context context, CommentItemViewListener listener) {
        super(context);
        this.listener = listener;
        init(context);
    }

    public CommentItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CommentItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Exposed to page scripts as AndroidFunction; its method is invoked by the script run in
     * onPageFinished.
     */
    public class WebAppInterface {

        // Called from the page with its scroll height to decide whether the expand button is needed
        @JavascriptInterface
        public void setupForHeight(final float pagedHeight) {
            // These defaults are kept when the item is expanded: the height test is skipped, the
            // button stays VISIBLE and the fader INVISIBLE.
            float webViewHeight = 0;
            int expandedVisibility = View.VISIBLE;
            int collapsedVisibility = View.INVISIBLE;
            if (!isExpanded) {
                webViewHeight = mCommentWebView.getHeight();
                // The page height minus 5 is compared with the WebView's current height as
                // returned by General.convertPixelsToDp. For example, a page of 80 against a 50
                // gives 75 > 50, so the button is shown, while a page of 52 gives 47 and the
                // button is hidden.
                Boolean showExpandButton = pagedHeight - 5 > General.convertPixelsToDp(webViewHeight);

                // When the item is collapsed and the content fits, the button is removed from
                // layout (GONE), but the fader only turns INVISIBLE and keeps its space.
                expandedVisibility = showExpandButton ? View.VISIBLE : View.GONE;
                collapsedVisibility = showExpandButton ? View.VISIBLE : View.INVISIBLE;
            }
            final int expandButtonVisibilityFinal = expandedVisibility;
            final int faderVisibilityFinal = collapsedVisibility;
            // JavascriptInterface methods are called on a WebView background thread, so the
            // visibility changes are posted to the UI thread through the button.
            mExpandButton.post(new Runnable() {
                @Override
                public void run() {
                    mExpandButton.setVisibility(expandButtonVisibilityFinal);
                    mFader.setVisibility(faderVisibilityFinal);
                }
            });
        }
    }

    /**
     * Called by every constructor; inflates the layout into this view, then wires up the WebView
     * and the expand button.
     */
    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.comment_item_view, this, true);

        this.context = context;

        author = findViewById(R.id.comment_item_view_author);
        date = findViewById(R.id.comment_item_view_date);
        mFader = findViewById(R.id.comment_item_view_fader);
        mCommentWebView = findViewById(R.id.comment_item_view_comment_web_view);
        // JavaScript must stay enabled for the height script in onPageFinished to reach the
        // bridge.
        mCommentWebView.getSettings().setDomStorageEnabled(true);
        mCommentWebView.getSettings().setAllowFileAccess(true);
        mCommentWebView.getSettings().setLoadsImagesAutomatically(true);
        mCommentWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        mCommentWebView.getSettings().setJavaScriptEnabled(true);
        mCommentWebView.getSettings().setSupportZoom(true);
        mCommentWebView.getSettings().setBuiltInZoomControls(true);
        // Turned off so the WebView does not take part in a scrolling parent's nested scrolling.
        mCommentWebView.setNestedScrollingEnabled(false);
        // The bridge name must match the AndroidFunction object named in the javascript: URL used
        // in onPageFinished.
        mCommentWebView.addJavascriptInterface(new WebAppInterface(), "AndroidFunction");
        mCommentWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every finished load, so each setData with new content checks again
                // whether the expand button is needed.
                view.loadUrl("javascript:AndroidFunction.setupForHeight(document.body.scrollHeight)");
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                // A non-null link is handed to an external activity through ACTION_VIEW, and
                // returning true keeps the WebView on the comment. A null url falls back to the
                // WebView's default handling.
                if(null!=url){
                    try {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW , Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        // No app opens this kind of link
                    }
                    return true;
                }else{
                    return false;
                }
            }
        });

        mContainer = findViewById(R.id.comment_item_container);
        mExpandButton = findViewById(R.id.comment_item_view_expand);
        mExpandButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The flag is flipped before notifying, so the listener is told the new state for
                // this historyId, and the layout is updated last.
                isExpanded = !isExpanded;
                if (isExpanded) {
                    listener.onCommentExpanded(historyId);
                } else {
                    listener.onCommentCollapsed(historyId);
                }
                setupCollapsedOrExpandedState();
            }
        });
    }

    /**
     * Applies isExpanded to the layout. Expanded uses WRAP_CONTENT; collapsed uses 50 dp converted
     * to pixels by General.convertDpToPixel. The icon and fader follow the same flag, and
     * setupForHeight may later change the fader and button after the page loads.
     */
    private void setupCollapsedOrExpandedState() {
        ViewGroup.LayoutParams webViewLayoutParams = mCommentWebView.getLayoutParams();
        final Integer heightInDpWhenCollapsed = 50;
        int heightToSet = isExpanded ? ViewGroup.LayoutParams.WRAP_CONTENT :
                (int) General.convertDpToPixel(heightInDpWhenCollapsed);
        webViewLayoutParams.height = heightToSet;
        mCommentWebView.setLayoutParams(webViewLayoutParams);

        int expandImageResourceId = isExpanded ?
                R.drawable.ic_expand_less_black_36dp : R.drawable.ic_expand_more_black_36dp;
        mExpandButton.setImageResource(expandImageResourceId);

        int faderVisibility = isExpanded ? GONE : VISIBLE;
        mFader.setVisibility(faderVisibility);
    }

    /**
     * State is set and applied before loadUrl, so the page is measured against the right height
     * when onPageFinished triggers setupForHeight. The content argument is handed to loadUrl and
     * is therefore treated as a URL.
     */
    public void setData(String author, String content, String date, Long historyId, boolean isExpanded) {
        this.historyId = historyId;
        this.isExpanded = isExpanded;
        setupCollapsedOrExpandedState();

        this.author.setText(author);
        mCommentWebView.loadUrl(content);
        this.date.setText(date);
    }

    /**
     * Fades the container background from the palette color to white over 1500 ms; each frame sets
     * the interpolated ARGB value, and the view ends white.
     */
    public void animateFocus() {

        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(),
                getResources().getColor(R.color.task_palette_color_91),
                getResources().getColor(android.R.color.white));
        colorAnimation.setDuration(1500); // milliseconds
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                mContainer.setBackgroundColor((Integer) animator.getAnimatedValue());
            }
        });
        colorAnimation.start();
    }
}
