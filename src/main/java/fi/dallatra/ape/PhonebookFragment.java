/*
 * Builds a message-sending screen with a multi-choice list of phonebook lines, a message field and
 * a search field. On view creation it registers a phonebook handler with AppGlobals.Comm, then
 * requests the phonebook. The reply is split into lines, wrapped in an adapter that colours each
 * row by its first token, and posted to the list. Send calls sendMsg when nothing is checked;
 * otherwise it calls sendMulticastMsg with ids cut from the checked lines plus the user's own
 * short id, and it finishes the activity on success. Typing in the search field scrolls to the
 * first matching line, and onDestroyView unregisters the handler.
 */
package fi.dallatra.ape;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fi.dallatra.ape.comm.IApeCommHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class PhonebookFragment extends Fragment {

    private Logger log;

    /**
     * Raw lines from the latest phonebook reply; list row i shows line i, which both send and
     * search rely on. Null until a reply arrives.
     */
    private String[] phoneBookNames;
    private ArrayAdapter<String> adapter;
    private EditText messageField;
    private EditText searchField;
    private Button sendButton;
    private ListView phoneBookListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_phonebook, container, false);


        //Send message
        sendButton = (Button) rootView.findViewById(R.id.phonebook_send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSendMessageClicked();
            }
        });

        phoneBookListView = (ListView) rootView.findViewById(R.id.phonebook_listview);
        phoneBookListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        log = Logger.getLogger("PhoneBook");

        messageField = (EditText) rootView.findViewById(R.id.phonebook_edittext);

        searchField = (EditText) rootView.findViewById(R.id.phonebook_searchfield);
        addSearchListener();

        // Registered before the phonebook request below is made.
        AppGlobals.Comm.setPhoneBookHandler(new IApeCommHandler()
        {
            @Override
            public void handlePhoneBook(final String PhoneBookText)
            {

                // split drops trailing empty strings, so "a\nb\n" gives two lines, while an empty
                // reply gives one empty line.
                phoneBookNames = PhoneBookText.split("\n");

                if (phoneBookNames != null)
                {
                    adapter = new ArrayAdapter<String>(phoneBookListView.getContext(), android.R.layout.simple_list_item_multiple_choice, phoneBookNames)
                            {
                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    View view = super.getView(position, convertView, parent);
                                    TextView tv = (TextView) view.findViewById(android.R.id.text1);

                                    // Entries starting with "0" are shown in red, others in green
                                    if (phoneBookNames[position].split(" ")[0].equals("0")){
                                        tv.setText(tv.getText().toString().substring(Math.min(7, tv.length())));
                                        tv.setTextColor(Color.RED);
                                    } else {
                                        tv.setText(tv.getText().toString().substring(Math.min(7, tv.length())));
                                        tv.setTextColor(Color.GREEN);
                                    }
                                    return view;
                                }
                            };

                    // The adapter is attached through post, so setAdapter runs on the list's UI
                    // thread whichever thread delivered the reply.
                    phoneBookListView.post(new Runnable()
                    {
                        @Override
                        public void run() {
                            phoneBookListView.setAdapter(adapter);
                        }
                    });
                }
            }
        });

        try {
            // A failed request is only logged, and the list stays empty.
            AppGlobals.Comm.getPhoneBook();
        } catch (Exception e) {
            log.error("getPhoneBook", e);
        }

        return rootView;
    }


    @Override
    public void onDestroyView() {
        // The global comm object would otherwise keep this fragment and its views.
        AppGlobals.Comm.setPhoneBookHandler(null);
        super.onDestroyView();
    }

    private void onSendMessageClicked() {
        // Whitespace-only text counts as empty and only shows a toast.
        if (messageField.getText().toString().trim().equals(""))
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.message_empty), Toast.LENGTH_SHORT).show();
        else {
            // With nothing checked, the message goes to everyone through sendMsg. The screen
            // closes only when sending did not throw; otherwise it stays open with the text.
            if (phoneBookListView.getCheckedItemCount() == 0) {
                try {
                    AppGlobals.Comm.sendMsg(messageField
                            .getText().toString());
                    getActivity().finish();
                } catch (Exception e) {
                    log.error("sendBroadcastMsg", e);
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.apecomm_socketerr), Toast.LENGTH_SHORT).show();
                }
            } else {
                List<String> clientIds = new ArrayList<String>();

                SparseBooleanArray sparseBooleanArray = phoneBookListView.getCheckedItemPositions();

                // Walks every row; checked positions map to phoneBookNames by the same index.
                for (int i = 0; i < phoneBookListView.getCount(); i++) {
                    if (sparseBooleanArray.get(i)) {
                        // Takes the id from characters 2–5, trimmed. For example, "1 42   Taxi"
                        // gives "42". A shorter line gives what it has.
                        String line = phoneBookNames[i];
                        clientIds.add(line.substring(Math.min(2, line.length()), Math.min(6, line.length())).trim());
                    }
                }
                // The session's own short user id is always appended, after the picked ids.
                clientIds.add(String.valueOf(AppGlobals.Comm.getSessionInfo().ShortUserId));
                String[] clientIdsToSend = clientIds
                        .toArray(new String[clientIds.size()]);
                try {
                    AppGlobals.Comm.sendMulticastMsg(clientIdsToSend,
                            messageField.getText().toString());
                    getActivity().finish();
                } catch (Exception e) {
                    log.error("sendMulticastMsg", e);
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.apecomm_socketerr), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void addSearchListener() {
        searchField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2,
                                      int arg3) {
                if (phoneBookNames != null) {
                    for (int i = 0; i < phoneBookNames.length; i++) {
                        if (phoneBookNames[i].toLowerCase().contains(
                                cs.toString().toLowerCase())) {
                            // setSelection scrolls the list to the row; it does not check the row.
                            phoneBookListView.setSelection(i);
                            break;
                        }
                    }
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

}
