/*
 * Inflates the static offline layout and adds no data or behaviour of its own; passing false to
 * inflate leaves attaching the view to the fragment machinery.
 */
package com.torreren.coralwatch.apps.surveyFragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torreren.coralwatch.apps.R;

public class OfflineFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.offline, container, false);
        return view;
    }
}
