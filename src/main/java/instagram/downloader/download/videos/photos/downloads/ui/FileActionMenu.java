/*
 * A bottom sheet that offers select, rename and delete actions for a folder and reports each tap
 * to a caller-supplied listener. When its view is built, it logs an analytics event, hides the
 * select row if the flag says so, and always hides the delete row. Call setSelectHidden and
 * setListener before the sheet is shown.
 */
package instagram.downloader.download.videos.photos.downloads.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

import instagram.downloader.download.videos.photos.R;

public class FileActionMenu extends BottomSheetDialogFragment {

  // When true, the "select" option is not shown
  private boolean selectHidden = false;

  @Override public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);

  }

  public interface FolderOptionsListener {
    void onSelect();

    void onDelete();

    void onRename();
  }

  /**
   * May stay null; each click handler then only dismisses the sheet and calls nothing.
   */
  private FolderOptionsListener listener;
  private Context context;
  private FirebaseAnalytics analytics;

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_folder_options, container, false);

    // Uses the context stored in onCreate, so that method must run before the view is created.
    analytics = FirebaseAnalytics.getInstance(context);
    analytics.logEvent(requireActivity().getString(R.string.event_folder_option_fragment), null);

    View layoutSelect = rootView.findViewById(R.id.layoutSelect);
    // The flag is read only here, so a setSelectHidden call after the view is built changes
    // nothing on screen.
    layoutSelect.setVisibility(selectHidden ? View.GONE : View.VISIBLE);

    View layoutRename = rootView.findViewById(R.id.layoutRename);
    View layoutDelete = rootView.findViewById(R.id.layoutDelete);
    // This row is hidden on every view creation, whatever the select flag is.
    layoutDelete.setVisibility(View.GONE);

    layoutSelect.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The sheet is dismissed first; the callback runs after that, and only if a listener was
        // set.
        dismiss();
        if (listener != null) listener.onSelect();
      }
    });

    layoutRename.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        dismiss();
        if (listener != null) listener.onRename();
      }
    });

    layoutDelete.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        dismiss();
        if (listener != null) listener.onDelete();
      }
    });

    return rootView;
  }

  public void setListener(FolderOptionsListener listener) {
    this.listener = listener;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    // Stored so that onCreateView can pass it to the analytics lookup.
    context = requireContext();
    super.onCreate(savedInstanceState);
  }

  /**
   * Takes effect only if called before onCreateView runs.
   */
  public void setSelectHidden(boolean hidden) {
    selectHidden = hidden;
  }
}
