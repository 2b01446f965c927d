/*
 * Holds the driver's messages in memory as an expandable-list adapter, newest at index 0. Messages
 * arrive from any thread through createMessage or receiveMessage, but add moves all list changes
 * onto the UI thread, notifies the list, plays a sound and may open MailboxActivity. The first
 * newMessageCount groups are drawn bold as unread. After stop, incoming messages are dropped.
 */
package fi.dallatra.ape;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The driver's message box: the app's own notices and the messages from the office and the
 * other drivers, newest first. It is the inbox list's adapter: a group is a message's time and
 * sender, its child the text.
 */
public class Mailbox extends BaseExpandableListAdapter {

	static class Message {
		final Date time = new Date();
		final String from;
		final String text;

		Message(String from, String text) {
			this.from = from;
			this.text = text;
		}
	}

	/** True while MailboxActivity shows the box; a new message then opens nothing. */
	public boolean IsCurrentlyOpen = false;

	private final Activity activity;
	private final List<Message> messages = new ArrayList<Message>();
	/**
	 * Because new messages go to index 0, the count marks a prefix of unread groups: a count of 2
	 * makes groups 0 and 1 bold.
	 */
	private int newMessageCount = 0;
	private boolean autoShowNewMessage = true;
	private boolean stopped = false;

	public Mailbox(Activity activity) {
		this.activity = activity;
	}

	/** A notice of the app itself. */
	public void createMessage(String text, boolean fromOffice) {
		// The sender shown for app notices is always the app's own name.
		add(new Message(activity.getString(R.string.app_name), text));
	}

	/** A message that ApeComm received. */
	public void receiveMessage(String from, String text) {
		add(new Message(from, text));
	}

	private void add(final Message m) {
		// ApeComm calls receiveMessage on its reader thread; the list is only touched on the UI
		// thread so that it never changes under the list view while it draws.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// After stop, messages still queued on the UI thread are dropped as well.
				if (stopped) return;
				messages.add(0, m);
				newMessageCount++;
				notifyDataSetChanged();
				ApeAndroid.playNotificationSound(activity);
				// The box is opened only when auto-show is on and it is not already marked open.
				if (autoShowNewMessage && !IsCurrentlyOpen) showMailbox();
			}
		});
	}

	public void setNewMessageCount(int count) {
		newMessageCount = count;
	}

	public int getNewMessageCount() {
		return newMessageCount;
	}

	public void setAutoShowNewMessage(boolean autoShow) {
		autoShowNewMessage = autoShow;
	}

	public boolean isAutoShowNewMessage() {
		return autoShowNewMessage;
	}

	public void showMailbox() {
		// The flag is set before the activity starts, so messages that arrive meanwhile do not
		// start another MailboxActivity.
		IsCurrentlyOpen = true;
		activity.startActivity(new Intent(activity, MailboxActivity.class));
	}

	/** No more messages are taken (log out). */
	public void stop() {
		stopped = true;
	}

	@Override
	public int getGroupCount() {
		return messages.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Every message has exactly one child: its text.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return messages.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return messages.get(groupPosition).text;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are positions, which shift by one each time a message is prepended; that is why
		// hasStableIds answers false.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	private TextView row(View convertView, ViewGroup parent) {
		// A recycled row is reused as is and must be a TextView, as the platform layout inflated
		// here gives.
		return (TextView) (convertView != null ? convertView
				: LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false));
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		Message m = messages.get(groupPosition);
		TextView tv = row(convertView, parent);
		tv.setText(ApeFormat.dateTimeFormat().format(m.time) + "  " + m.from);
		// Example: with newMessageCount 1, only the newest message (group 0) is bold.
		tv.setTypeface(null, groupPosition < newMessageCount ? Typeface.BOLD : Typeface.NORMAL);
		return tv;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		TextView tv = row(convertView, parent);
		tv.setText(messages.get(groupPosition).text);
		tv.setTypeface(null, Typeface.NORMAL);
		return tv;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
