/*
 * Shows the global AppGlobals.Mailbox adapter in an expandable list. Whenever one group expands,
 * every other group is collapsed.
 */
package fi.dallatra.ape;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

public class MailboxFragment extends Fragment {

    private ExpandableListView listview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_mailbox, container, false);

        listview = (ExpandableListView) rootView.findViewById(R.id.activity_mailbox_messagelist);

        listview.setAdapter(AppGlobals.Mailbox);

        // Keep only one group expanded at a time
        listview.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // getCount counts visible rows, which is never less than the number of groups, so
                // the loop reaches every group index.
                for (int i = 0; i < listview.getCount(); i++) {
                    if (i != groupPosition) {
                        listview.collapseGroup(i);
                    }
                }
            }
        });

        return rootView;
    }

}
