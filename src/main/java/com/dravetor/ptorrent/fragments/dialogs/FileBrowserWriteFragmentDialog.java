/*
 * Shows a dialog with one text field and, on OK, creates the folder named there inside the static
 * folderPath through FileUtils, so a granted SD-card tree can be used, then reloads the browser at
 * folderPath; on failure it toasts the attempted path. Because folderPath is static, newInstance
 * and onFolderSelected both write it and the latest call decides where the folder goes, even for a
 * dialog that is already open.
 */
package com.dravetor.ptorrent.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.Toast;

import com.dravetor.ptorrent.FileBrowserActivity;
import com.dravetor.ptorrent.R;
import com.dravetor.ptorrent.utils.FileUtils;

import java.io.File;

/**
 * Asks for a name and creates that folder in the chosen path, then lists the path again.
 */
public class FileBrowserWriteFragmentDialog extends DialogFragment {

	// Folder the new folder goes into; a folder picked elsewhere replaces it.
	static String folderPath;

	public static FileBrowserWriteFragmentDialog newInstance(String path) {
		folderPath = path;
		return new FileBrowserWriteFragmentDialog();
	}

	public static void onFolderSelected(String path) {
		folderPath = path;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final EditText name = new EditText(getActivity());
		name.setHint(R.string.new_folder_name);
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.new_folder)
				.setView(name)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The cast holds only when the dialog is shown from a FileBrowserActivity.
						FileBrowserActivity activity = (FileBrowserActivity) getActivity();
						// The name is trimmed first, so " made " becomes folderPath/made.
						File folder = new File(folderPath, name.getText().toString().trim());
						if (FileUtils.createDirectory(folder, activity)) {
							activity.loadDirectory(folderPath);
						} else {
							Toast.makeText(activity, activity.getString(R.string.path_not_exist) + activity.getString(R.string.colon)
									+ folder.getPath(), Toast.LENGTH_LONG).show();
						}
					}
				})
				.setNegativeButton(R.string.btn_cancel, null)
				.create();
	}
}
