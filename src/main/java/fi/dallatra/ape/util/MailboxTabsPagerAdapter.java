package fi.dallatra.ape.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import fi.dallatra.ape.MailboxFragment;
import fi.dallatra.ape.PhonebookFragment;

/**
 * The mailbox screen's pages in tab order: the inbox, then sending a message.
 */
public class MailboxTabsPagerAdapter extends FragmentPagerAdapter {

	public MailboxTabsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		return position == 0 ? new MailboxFragment() : new PhonebookFragment();
	}

	@Override
	public int getCount() {
		return 2;
	}
}
