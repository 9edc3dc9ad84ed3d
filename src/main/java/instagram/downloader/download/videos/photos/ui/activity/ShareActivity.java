/*
 * Invisible dispatcher for notification actions and shared links. One extra picks the action:
 * "share", "shareAll", "repost", "cancel" or "send". Each acts on downloaded files and cancels the
 * notification "nid". Without any of these, an ACTION_SEND text/plain intent is validated and
 * downloaded, with no premium check. waitingForPermission keeps the activity alive while storage
 * permission is pending. onRequestPermissionsResult, onRestart and onStop work together to start
 * the stored download once permission is granted, then finish.
 */
package instagram.downloader.download.videos.photos.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.data.model.PostData;
import instagram.downloader.download.videos.photos.cache.DialogHelper;
import instagram.downloader.download.videos.photos.cache.DownloadTask;
import instagram.downloader.download.videos.photos.cache.InstagramLinks;
import instagram.downloader.download.videos.photos.cache.MediaFileUtils;
import instagram.downloader.download.videos.photos.cache.SettingsStore;
import instagram.downloader.download.videos.photos.cache.ShareHelper;

import java.io.File;
import java.util.ArrayList;

public class ShareActivity extends AppCompatActivity {
    private Context context;
    /**
     * Set when a storage request is pending. It is checked at the end of onCreate to skip
     * finishing, recomputed in onStop from the real grant state, and cleared in onRestart once the
     * download starts.
     */
    private boolean waitingForPermission;
    /**
     * Kept in a field so the permission callbacks can start the download after onCreate has
     * returned.
     */
    private String url;
    private FirebaseAnalytics analytics;

    public ShareActivity() {
        this.context = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0,0);
        analytics = FirebaseAnalytics.getInstance(context);
        analytics.logEvent(getString(R.string.event_share_activity),null);

        if(getIntent() != null) {
            if (getIntent().hasExtra("share")) {
                // The sender must supply a File under "file"; exists() is called on it directly.
                File file = (File) getIntent().getSerializableExtra("file");
                if (file.exists()) {
                    ShareHelper.shareFile(file, getString(R.string.source_notification), this);
                } else {
                    Toast.makeText(context, getString(R.string.message_file_does_not_exist), Toast.LENGTH_LONG).show();
                }
                if(getIntent().hasExtra("nid")){
                    NotificationManagerCompat.from(this).cancel(getIntent().getIntExtra("nid",0));
                }
            } else if (getIntent().hasExtra("shareAll")) {
                ArrayList<File> files = (ArrayList<File>) getIntent().getSerializableExtra("files");
                // Missing files are collected first and removed after the loop, because removing
                // from `files` while iterating it would throw ConcurrentModificationException. For
                // example, with three files where one was deleted, two are shared; if all three
                // are missing, only the toast appears.
                ArrayList<File> remove = new ArrayList<>();
                for(File file : files){
                    if(!file.exists()){
                        remove.add(file);
                    }
                }
                files.removeAll(remove);
                if(!files.isEmpty()) {
                    ShareHelper.shareMultiple(files, getString(R.string.source_notification), context);
                }else{
                    Toast.makeText(context, getString(R.string.message_files_dont_exist), Toast.LENGTH_LONG).show();
                }
                if(getIntent().hasExtra("nid")){
                    NotificationManagerCompat.from(this).cancel(getIntent().getIntExtra("nid",0));
                }
            } else if (getIntent().hasExtra("repost")) {
                File file = (File) getIntent().getSerializableExtra("file");
                String mimeType = getIntent().getStringExtra("mimeType");
                String caption = getIntent().getStringExtra("caption");
                if (file != null && file.exists()) {
                    // The first element of the parsed file name is passed to the Instagram share
                    // along with the caption.
                    ShareHelper.shareToInstagram(file, InstagramLinks.parseMediaFileName(file.getName())[0], caption, getString(R.string.source_notification), this, -1);
                } else {
                    Toast.makeText(context, getString(R.string.message_file_does_not_exist), Toast.LENGTH_LONG).show();
                }
                if(getIntent().hasExtra("nid")){
                    NotificationManagerCompat.from(this).cancel(getIntent().getIntExtra("nid",0));
                }
                // With history saving off, every media file grouped with this one is listed now
                // and deleted 5000 ms later, after the Instagram share intent has already been
                // launched.
                if(SettingsStore.isDoNotSaveHistory(this)){
                    ArrayList<File> mediaFiles = InstagramLinks.listMediaFiles((File) getIntent().getSerializableExtra("file"));
                    // The Handler is bound to the main thread's looper, so the deletion runs there
                    // even after this activity has finished.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            for(File file : mediaFiles){
                                file.delete();
                                if(context != null) MediaFileUtils.scanMediaFile(context,file);
                            }
                        }
                    },5000);
                }
            }else if(getIntent().hasExtra("cancel")){
                if(getIntent().hasExtra("nid")){
                    NotificationManagerCompat.from(this).cancel(getIntent().getIntExtra("nid",0));
                }

                // Unlike "repost", a cancel deletes the grouped files immediately, and only when a
                // "file" extra was supplied.
                if(getIntent().hasExtra("file") && SettingsStore.isDoNotSaveHistory(this)){
                    ArrayList<File> files = InstagramLinks.listMediaFiles((File) getIntent().getSerializableExtra("file"));
                    for(File file : files){
                        file.delete();
                        MediaFileUtils.scanMediaFile(context,file);
                    }
                }
            } else if(getIntent().hasExtra("send")) {
                File file = (File) getIntent().getSerializableExtra("file");
                String mimeType = getIntent().getStringExtra("mimeType");
                String caption = getIntent().getStringExtra("caption");
                PostData post = getIntent().getParcelableExtra("post");
                if (file.exists()) {
                    ShareHelper.shareFileWithDynamicLink(file, post, getString(R.string.source_notification), this);
                } else {
                    // A missing file still shares the post's link, with null passed in place of
                    // the file.
                    ShareHelper.shareFileWithDynamicLink(null, post, getString(R.string.source_notification), this);
                }
                if(getIntent().hasExtra("nid")){
                    NotificationManagerCompat.from(this).cancel(getIntent().getIntExtra("nid",0));
                }
            }else if(getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_SEND) && getIntent().getType() != null) {
                if(getIntent().getType().equals("text/plain")){
                    url = InstagramLinks.validateLink(getIntent().getStringExtra(Intent.EXTRA_TEXT),context,true);
                    if(url == null){
                        closeActivity();
                    }else if(ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1003);
                        // Setting this skips the closeActivity call at the end of onCreate, so the
                        // activity stays alive to receive the permission result.
                        waitingForPermission = true;
                        Toast.makeText(context,getString(R.string.message_turn_on_storage_permission_to_download_videos_photos),Toast.LENGTH_LONG).show();
                    }else{
                        new DownloadTask(url,this,getString(R.string.download_source_share),true).start();
                    }
                }else{
                    Toast.makeText(context,getString(R.string.message_invalid_content),Toast.LENGTH_LONG).show();
                    closeActivity();
                }
            }
        }else{
            closeActivity();
        }


        // shrink the window to a single invisible pixel in the top-left corner
        Window window = getWindow();
        window.setGravity(Gravity.LEFT | Gravity.TOP);
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = 0;
        params.y = 0;
        params.height = 1;
        params.width = 1;
        window.setAttributes(params);
        // A permission request keeps the activity open for its result.
        if(!waitingForPermission)
            closeActivity();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1003 is the request code used by every requestPermissions call in this activity.
        if (requestCode == 1003) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // On a grant the stored url is downloaded and the activity finishes, so onRestart
                // does not run again for this request.
                new DownloadTask(url,this,getString(R.string.download_source_share),true).start();
                closeActivity();
            }else if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED){
                DialogHelper.showPermissionDialog(this, getString(R.string.message_turn_on_storage_permission_to_download_videos_photos), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(ShareActivity.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1003);
                        analytics.logEvent(getString(R.string.event_turn_on_permissions_button),null);
                    }
                });
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Covers permission granted outside the in-app prompt: while the activity was stopped,
        // onStop left waitingForPermission true. Clearing the flag afterwards prevents a second
        // download.
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && waitingForPermission){
            new DownloadTask(url,this,getString(R.string.download_source_share),true).start();
            waitingForPermission = false;
        }
        // Returning to this activity always finishes it, whether or not a download started.
        closeActivity();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // True whenever storage access is missing at stop time. For example, if the user stops
        // here without permission and grants it elsewhere, onRestart sees true plus a grant and
        // starts the download.
        waitingForPermission = !(ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    public void closeActivity(){
        finish();
        // Called after finish() to suppress the closing animation.
        overridePendingTransition(0,0);
    }
}
