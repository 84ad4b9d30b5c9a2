/*
 * Builds the height tab. It inflates the graph layout, sizes its GraphView with the dimensions the
 * activity last measured, and hands the graph the activity's shared mHistory list labelled with
 * the height unit.
 */
package org.galnelia.daneko;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class GraphHeightFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.v("--- BEGIN GraphHeightFragment#onCreateView ---");
        View v = inflater.inflate(R.layout.graph_height_weight, container, false);
        // width and height are still 0 if GraphActivity's onWindowFocusChanged has not yet
        // measured the container.
        GraphActivity graph = (GraphActivity)getActivity();
        ((GraphView)v.findViewById(R.id.graph_height_weight))
                     .setRect(graph.width, graph.height);
        ((GraphView)v.findViewById(R.id.graph_height_weight))
                     .setMeasurement(graph.mHistory, getString(Unit.getHeight()));
        return v;
    }
}
