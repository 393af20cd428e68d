/*
 * Lists alert messages and opens the related moment when one is tapped. A presenter must be set
 * through setPresenter before onCreateView, which asks it for alerts newer than the stored message
 * cursor. The presenter replies through showAlerts. As rows are drawn, the adapter raises the
 * shared message cursor to the highest message id shown and schedules it to be saved, so later
 * loads skip alerts already displayed.
 */
package com.dalvinor.momentslibrary.moments.view_presenter.momentAlerts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.model.AlertMessage;
import com.dalvinor.momentslibrary.moments.store.MomentsConfig;
import com.dalvinor.momentslibrary.moments.view_presenter.moments.MomentsActivity;
import com.dalvinor.momentslibrary.moments.views.AlertMessageView;

import java.util.List;

public class MomentAlertsFragment extends Fragment implements AlertsContract.AlertsView {

    private AlertsAdapter adapter;
    private ListView listView;

    private AlertsContract.AlertsPresenter presenter;

    public MomentAlertsFragment() {

    }

    @Override
    public void setPresenter(Object presenter) {
        assignPresenter((AlertsContract.AlertsPresenter) presenter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_moment_alerts, container, false);

        listView = (ListView) view.findViewById(R.id.list_view);

        // listView is assigned first because the presenter may call showAlerts synchronously, and
        // showAlerts sets the adapter on it.
        presenter.loadAlerts(MomentsConfig.getInstance().maxMessageCursor);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, final int position, long id) {
                AlertMessage item = (AlertMessage) adapter.getItem(position);
                Intent intent = new Intent(getActivity(), MomentsActivity.class);
                intent.putExtra("momentsName", getString(R.string.momentDetail));
                // item.moment is set here because the presenter drops every message whose moment
                // could not be found.
                intent.putExtra("momentUUID", item.moment.uniqueId);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(intent);
            }
        });

        return view;
    }

    private void assignPresenter(AlertsContract.AlertsPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void showAlerts(List<AlertMessage> alerts) {
        // Only the first delivered list installs an adapter; any later call to showAlerts is
        // ignored.
        if (adapter == null) {
            adapter = new AlertsAdapter(alerts);
            listView.setAdapter(adapter);
        }
    }

    final class AlertsAdapter extends BaseAdapter {

        private List<AlertMessage> alerts;

        public AlertsAdapter(List<AlertMessage> alerts) {
            this.alerts = alerts;
        }

        @Override
        public final int getCount() {
            return alerts.size();
        }

        @Override
        public final Object getItem(int position) {
            return alerts.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // New rows get a fresh AlertMessageView, while recycled rows are reused and only
                // rebound to the new message.
                convertView = new AlertMessageView(getActivity());
            }
            AlertMessage message = (AlertMessage) getItem(position);
            ((AlertMessageView) convertView).setAlertMessage(message);
            MomentsConfig config = MomentsConfig.getInstance();
            // The cursor only moves forward: with the cursor at 40, drawing message 45 sets it to
            // 45, and drawing 42 afterwards leaves it unchanged.
            if (message.cursorId > config.maxMessageCursor) {
                config.maxMessageCursor = message.cursorId;
                // restart the delayed save of the new cursor
                config.saver.reset();
                config.saver.schedule(500);
            }
            return convertView;
        }
    }
}
