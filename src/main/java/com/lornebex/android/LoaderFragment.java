/*
 * Shows a loading screen whose caption can be replaced by a string resource id passed in the
 * arguments.
 */
package com.lornebex.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class LoaderFragment extends Fragment{

    TextView caption;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.loader_fragment, null);
        caption = view.findViewById(R.id.loader_fragment_caption);

        // Without arguments the layout's own caption is kept. A missing key reads as 0, so
        // getString(0) throws; the exception is printed and the default caption stays.
        Bundle args = getArguments();
        if (args != null) {
            try {
                int resId = args.getInt("extra_loader_fragment_caption_key");

                caption.setText(getString(resId));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return view;
    }
}
