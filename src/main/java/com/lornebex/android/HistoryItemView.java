/*
 * Displays one history entry by inflating its layout into this RelativeLayout and filling five
 * text views through setHistory. Every constructor runs init, so the views are found before
 * setHistory can be called.
 */
package com.lornebex.android;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class HistoryItemView extends RelativeLayout {

    TextView author;
    TextView entrydate;
    TextView details;
    TextView eventtype;
    TextView historyevent;
    Context context;

    public HistoryItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public HistoryItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    public HistoryItemView(Context context) {
        super(context);
        init(context);
    }
    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.history_item_view, this, true);
        author = findViewById(R.id.history_details_author);
        entrydate = findViewById(R.id.history_details_entrydate);
        details = findViewById(R.id.history_details_historydetails);
        eventtype = findViewById(R.id.history_details_eventtype);
        historyevent = findViewById(R.id.history_details_historyevent);
        this.context = context;
    }

    /**
     * Only the event argument is parsed as HTML, and it goes to the details view. The other four
     * strings are shown as plain text, and the historyevent argument fills the view of the same
     * name.
     */
    public void setHistory(String author, String date, String event, String type, String historyevent){
        this.author.setText(author);
        this.entrydate.setText(date);
        this.details.setText(Html.fromHtml(event));
        this.eventtype.setText(type);
        this.historyevent.setText(historyevent);
    }

}
