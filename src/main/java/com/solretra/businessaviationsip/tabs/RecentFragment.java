/*
 * Shows the call log grouped into runs of consecutive calls with one number, read newest first
 * from the call data provider. loadCalls rebuilds the shared group list in place on every resume
 * and after the log is cleared. updateState hands the service type to the adapter and redraws the
 * list.
 */
package com.solretra.businessaviationsip.tabs;

import android.Manifest;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.gogo.netjetsconnects.R;
import com.solretra.gogosiplibrary.contentprovider.CallDataContentProvider;
import com.solretra.gogosiplibrary.managers.StatusManager;

import java.util.ArrayList;
import java.util.List;

import app.adapters.RecentCallsAdapter;
import app.analytics.support.PermissionUtils;
import app.data.CallDataStore;
import app.sip.model.CallEntry;

/**
 * The Recent tab: the call log, newest first, with the calls in a row to or from one number in one
 * line.
 */
public class RecentFragment extends TabFragment {

    public ListView listView;
    public RecentCallsAdapter adapter;
    /**
     * Each inner list is one row; its first entry is the newest call of the run and sets the
     * number that later calls are compared with.
     */
    public final List<ArrayList<CallEntry>> calls = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recent, container, false);
        listView = (ListView) view.findViewById(R.id.recent_list_view);
        listView.setEmptyView(view.findViewById(R.id.recent_empty));
        adapter = new RecentCallsAdapter(getActivity(), R.layout.list_item_recent_calls, calls);
        adapter.showCallButton = true;
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadCalls();
    }

    public void loadCalls() {
        calls.clear();
        Cursor cursor = getActivity().getContentResolver().query(CallDataContentProvider.CONTENT_URI,
                null, null, null, "date DESC");
        ArrayList<CallEntry> group = null;
        while (cursor != null && cursor.moveToNext()) {
            CallEntry entry = CallDataStore.parseCall(cursor);
            // Only adjacent calls merge: calls with numbers A, A, B, A give three rows, A with two
            // calls, then B with one and A with one.
            if (group == null || !group.get(0).number.equals(entry.number)) {
                group = new ArrayList<>();
                calls.add(group);
            }
            group.add(entry);
        }
        if (cursor != null) {
            cursor.close();
        }
        // Re-read on each load, since the contacts permission can change between resumes.
        adapter.showContactInfo = PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_CONTACTS);
        adapter.notifyDataSetChanged();
    }

    public void updateState(StatusManager.ServiceType state) {
        // The adapter is null until onCreateView, so a state sent earlier is dropped.
        if (adapter != null) {
            adapter.serviceType = state;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setMenuItems(Menu menu) {
        menu.setGroupVisible(R.id.group_recent, true);
        menu.setGroupVisible(R.id.group_messages, false);
        menu.setGroupVisible(R.id.group_contacts, false);
    }

    /** Clears the call log. */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Items with any other id are left to the caller by returning false.
        if (item.getItemId() != R.id.recent_clear_call_log) {
            return false;
        }
        // The null selection deletes every row of the provider; the reload then shows the empty
        // view.
        getActivity().getContentResolver().delete(CallDataContentProvider.CONTENT_URI, null, null);
        loadCalls();
        return true;
    }
}
