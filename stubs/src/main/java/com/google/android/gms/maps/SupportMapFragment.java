// Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Maps Android API, 2015 version
// with getMap(); not served by any registry): a support-library Fragment whose view is the stand-in
// GoogleMap's plain view. getMap() gives the map once the fragment's view exists, null before.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap(getActivity());
        }
        return map.createView(getActivity());
    }

    /** The map of this fragment, or null while its view is not created yet. */
    public GoogleMap getMap() {
        return getView() != null ? map : null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (map != null) {
            map.onResume();
        }
    }

    @Override
    public void onPause() {
        if (map != null) {
            map.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (map != null) {
            map.onDestroy();
        }
        super.onDestroy();
    }
}
