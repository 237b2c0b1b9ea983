/*
 * Tag input that turns typed text into token views: a comma or a space ends a token, and each tag
 * is the typed text itself.
 */
package com.lornebex.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

public class TagsTokenView extends TokenCompleteTextView<String> {


    public TagsTokenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSplitChar(new char[]{',', ' '});
        setTokenClickStyle(TokenClickStyle.Select);
        // A threshold of 1 offers completions after the first typed character.
        setThreshold(1);
    }

    @Override
    protected View getViewForObject(String tag) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is passed only for layout params; false keeps the view unattached.
        TextView view = (TextView) inflater.inflate(R.layout.tag_token_view, (ViewGroup) getParent(), false);
        view.setText(tag);
        return view;
    }

    @Override
    protected String defaultObject(String completionText) {
        return completionText;
    }
}
