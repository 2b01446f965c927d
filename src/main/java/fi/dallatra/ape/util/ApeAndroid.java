package fi.dallatra.ape.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

/**
 * Small dialogs and the notification sound.
 */
public class ApeAndroid {

	public static void showDialogOk(String title, String msg, Context ctx) {
		showDialogOk(title, msg, ctx, null);
	}

	public static void showDialogOk(String title, String msg, Context ctx, DialogInterface.OnClickListener onOk) {
		new AlertDialog.Builder(ctx)
			.setTitle(title)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, onOk)
			.show();
	}

	/** A yes/no question; no closes the dialog. */
	public static void showDialog2Input(String title, String msg, Context ctx, DialogInterface.OnClickListener onYes) {
		showDialog2Input(title, msg, ctx, onYes, null);
	}

	public static void showDialog2Input(String title, String msg, Context ctx,
			DialogInterface.OnClickListener onYes, DialogInterface.OnClickListener onNo) {
		new AlertDialog.Builder(ctx)
			.setTitle(title)
			.setMessage(msg)
			.setPositiveButton(android.R.string.yes, onYes)
			.setNegativeButton(android.R.string.no, onNo)
			.show();
	}

	public static void playNotificationSound(Context ctx) {
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone ringtone = RingtoneManager.getRingtone(ctx, uri);
		if (ringtone != null) {
			ringtone.play();
		}
	}
}
