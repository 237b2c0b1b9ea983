package com.lornebex.android.Reusable;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Edits HTML in a WebView whose body is editable. The page reports every edit back, so getText
 * returns the current HTML at once; text that was not edited comes back exactly as it was set.
 */
public class HtmlTextEditor extends WebView {

    private String html = "";

    public HtmlTextEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setAllowFileAccess(true);
        addJavascriptInterface(new EditorInterface(), "HtmlTextEditor");
    }

    /**
     * Shows the task's description. Inline images are local file URLs, so the page is loaded
     * with a file base.
     */
    public void setText(String text, long taskId) {
        html = text == null ? "" : text;
        loadDataWithBaseURL("file:///", "<html><body contenteditable=\"true\""
                + " oninput=\"HtmlTextEditor.onInput(document.body.innerHTML)\">" + html + "</body></html>",
                "text/html", "UTF-8", null);
    }

    public String getText() {
        return html;
    }

    private class EditorInterface {
        @JavascriptInterface
        public void onInput(String text) {
            html = text;
        }
    }
}
