/*
 * Builds the storage-permission prompt and the route to the system settings screen for this app.
 * The prompt's single "turn on" button behaves in one of two ways. When the platform says a
 * rationale should be shown, which means the permission can still be requested, it runs the
 * caller's listener. Otherwise it opens the app details settings via openAppSettings and logs an
 * analytics event.
 */
package instagram.downloader.download.videos.photos.cache;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;

import instagram.downloader.download.videos.photos.R;

public class DialogHelper {

    /**
     * Targets this app's own settings page by passing a package: URI built from the activity's
     * package name.
     */
    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    public static void showPermissionDialog(Activity activity, String message,
        DialogInterface.OnClickListener clickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle(null)
            .setMessage(message);
        // A false result here covers both a first request and a permanently denied permission;
        // both cases send the user to settings instead of calling the listener.
        if (activity.shouldShowRequestPermissionRationale(
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            builder.setPositiveButton(
                activity.getString(R.string.dialog_button_turn_on),
                clickListener
            )
                .create();

        } else {
            builder.setPositiveButton(
                activity.getString(R.string.dialog_button_turn_on),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAppSettings(activity);
                        // The event name comes from a string resource, so renaming the resource's
                        // value changes what analytics records.
                        FirebaseAnalytics.getInstance(activity)
                            .logEvent(activity.getString(R.string.event_turn_on_permissions_button), null);

                    }
                })
                .create();
        }
        builder.create().show();
    }

}
