/*
 * Inflates the height and weight graph layout and sets its GraphView to plot the host activity's
 * history as weight, using the activity's stored chart size.
 */
package org.galnelia.daneko;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class GraphWeightFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.v("--- BEGIN GraphWeightFragment#onCreateView ---");

        View view = inflater.inflate(R.layout.graph_height_weight, container, false);

        // The host must be a GraphActivity, or this cast throws.
        GraphActivity graph = (GraphActivity) getActivity();
        ((GraphView) view.findViewById(R.id.graph_height_weight)).setRect(graph.width, graph.height);
        ((GraphView) view.findViewById(R.id.graph_height_weight)).setMeasurement(graph.mHistory, getString(Unit.getWeight()));

        return view;
    }
}
