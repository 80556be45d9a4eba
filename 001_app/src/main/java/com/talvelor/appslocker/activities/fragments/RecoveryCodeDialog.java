package com.talvelor.appslocker.activities.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.talvelor.appslocker.R;

import app.util.AppUtils;

/**
 * Shows the recovery code made on the first run (RECOVERY_CODE, up to eight digits, shown with
 * its leading zeros). OK sets UNLOCK_CODE_SHOW, so the dialog is not shown again; dismissed any
 * other way it comes back on the next start of AppLockerActivity.
 */
public class RecoveryCodeDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final int code = (Integer) AppUtils.getPreference(0, "com.talvelor.appslocker.RECOVERY_CODE");
		return new AlertDialog.Builder(requireActivity())
				.setTitle(R.string.recovery_code_title)
				.setMessage(getString(R.string.recovery_code_message, String.format("%08d", code)))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						AppUtils.putPreference(true, "com.talvelor.appslocker.UNLOCK_CODE_SHOW");
					}
				})
				.create();
	}
}
