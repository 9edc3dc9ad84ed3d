/*
 * Builds a bottom sheet for one file from the arguments that newInstance sets, and shares the file
 * itself. It reports each step to one optional listener: the row chosen, the delete confirmation's
 * answer, and every close of the sheet. The listener is checked for null before each call, so a
 * sheet without one still shares and still asks for confirmation but reports nothing.
 */
package instagram.downloader.download.videos.photos.downloads.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.cache.ShareHelper;

import java.io.File;

/**
 * Bottom sheet with share and delete rows for one file. Share is done here; delete is confirmed
 * here and then left to the listener's onDelete, which removes the file and its row.
 */
public class FileOptionsSheet extends BottomSheetDialogFragment {

  /**
   * Share gives only onSelect(0). Delete gives onSelect(1), then, on the user's answer, either
   * onDelete followed by onResult(true) or onCancel followed by onResult(false). onDismiss comes
   * whenever the sheet closes.
   */
  public interface FileOptionsListener {
    // Called when the delete confirmation closes: true when the user confirmed.
    void onResult(boolean fileDeleted);

    void onDelete();

    void onCancel();

    void onDismiss();

    // The row tapped: 0 share, 1 delete.
    void onSelect(int selected);
  }

  private FileOptionsListener listener;
  private File file;
  private String source;

  public static FileOptionsSheet newInstance(File file, String source) {
    FileOptionsSheet sheet = new FileOptionsSheet();
    Bundle args = new Bundle();
    // File is Serializable, so it travels in the arguments bundle and comes back when the fragment
    // is recreated.
    args.putSerializable("file", file);
    args.putString("source", source);
    sheet.setArguments(args);
    return sheet;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      file = (File) getArguments().getSerializable("file");
      source = getArguments().getString("source");
    }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_file_options, container, false);

    rootView.findViewById(R.id.layoutShare).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The activity is taken before dismiss while the sheet is still attached, because
        // requireActivity throws on a detached fragment and the share below needs it.
        Activity activity = requireActivity();
        dismiss();
        ShareHelper.shareFile(file, source, activity);
        if (listener != null) listener.onSelect(0);
      }
    });

    rootView.findViewById(R.id.layoutDelete).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Activity activity = requireActivity();
        dismiss();
        if (listener != null) listener.onSelect(1);
        // The sheet is gone by the time the user answers, so the dialog belongs to the activity.
        new MaterialAlertDialogBuilder(activity)
            .setTitle(activity.getString(R.string.dialog_title_delete_file))
            .setMessage(activity.getString(R.string.dialog_message_delete_file, file.getName()))
            .setPositiveButton(activity.getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                  // On every confirm, the deletion hook runs first and the result follows.
                  listener.onDelete();
                  listener.onResult(true);
                }
              }
            })
            .setNegativeButton(activity.getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                  listener.onCancel();
                  listener.onResult(false);
                }
              }
            })
            .show();
      }
    });

    return rootView;
  }

  @Override public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    // This runs for every close, including the dismiss in each row's handler, so it arrives even
    // when a row was chosen.
    if (listener != null) listener.onDismiss();
  }

  public void setListener(FileOptionsListener listener) {
    // The listener is kept only in this field, not in the arguments, so a sheet the system
    // recreates has none until this is called again.
    this.listener = listener;
  }
}
