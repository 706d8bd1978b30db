/*
 * Shows a progress dialog with a message taken from its arguments, using the progress_dialog
 * layout. The two factories store the message in the arguments bundle, and the non-cancelable one
 * also stores cancel flags. onViewCreated reads these values back, and show adds the fragment
 * through a transaction that can still be committed after the activity has saved its state.
 */
package com.sylerel.gamma.util;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.sylerel.gamma_telstra.R;

public class ProgressDialogFragment extends DialogFragment
{
	private static final String TAG = "f";

	public static ProgressDialogFragment newInstance(String dialogMessage)
	{
		ProgressDialogFragment dialog = new ProgressDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("DIALOG_MESSAGE", dialogMessage);
		dialog.setArguments(bundle);
		return dialog;
	}

	/**
	 * Sets DIALOG_CANCELABLE to false; newInstance leaves it out, which onViewCreated reads as
	 * cancelable.
	 */
	public static ProgressDialogFragment newNonCancelableInstance(String dialogMessage)
	{
		ProgressDialogFragment dialog = new ProgressDialogFragment();

		Bundle bundle = new Bundle();
		bundle.putString("DIALOG_MESSAGE", dialogMessage);
		bundle.putBoolean("DIALOG_CANCELABLE", false);
		bundle.putBoolean("DIALOG_CANCELABLE_ON_TOUCH", false);

		dialog.setArguments(bundle);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.progress_dialog, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Stays null when there are no arguments, which leaves the text view empty. A
		// non-cancelable dialog also ignores touches outside it.
		String dialogMessage = null;
		if (getArguments() != null)
		{
			dialogMessage = getArguments().getString("DIALOG_MESSAGE");
			setCancelable(getArguments().getBoolean("DIALOG_CANCELABLE", true));
		}

		TextView progressMessage = (TextView) view.findViewById(R.id.progress_message);
		progressMessage.setText(dialogMessage);

		Dialog dialog = getDialog();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Stretches the dialog window to full width while its height follows the content.
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void show(FragmentManager manager, String tag)
	{
		try
		{
			// commitAllowingStateLoss lets the dialog appear even after onSaveInstanceState, where
			// commit would throw. The transaction is also put on the back stack, and an
			// IllegalStateException from the manager is swallowed.
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.add(this, tag).addToBackStack(null);
			transaction.commitAllowingStateLoss();
		}
		catch (IllegalStateException e)
		{
			e.getClass().getSimpleName();
		}
	}
}
