/*
 * Shows the host GraphActivity's measurement history as a list. When a row is tapped, it stores
 * that row's position on the activity and asks the activity for dialog 186.
 */
package org.galnelia.daneko;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

public class HistoryFragment extends Fragment {
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Logger.v("--- BEGIN HistoryFragment#onCreateView ---");

        View view = inflater.inflate(R.layout.graph_history, container, false);

        final ListView list = (ListView) view.findViewById(R.id.graph_history);

        final GraphActivity graph = (GraphActivity) getActivity();
        list.setAdapter(new MeasurementAdapter(graph, R.layout.graph_list, graph.mHistory));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // mPosition is written before showDialog is called, so it already holds the tapped
                // row when the dialog is requested.
                graph.mPosition = position;
                graph.showDialog(186);
            }
        });

        return view;
    }
}
