/*
 * Shares downloaded media files and text through Android share intents, and can also build a
 * Firebase short dynamic link that points back to a post. Single files, multiple files and plain
 * text each go through their own ACTION_SEND or ACTION_SEND_MULTIPLE chooser, with file access
 * granted through content URIs from the app's ".fileprovider" authority. The dynamic-link path
 * collects post details from PostData, from the file name or from the local database on a disk
 * executor, then shares the resulting short link as text. Reposting opens the Instagram share
 * activity directly, copies a caption to the clipboard, and may delete the files afterwards when
 * history saving is off.
 */
package instagram.downloader.download.videos.photos.cache;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import instagram.downloader.download.videos.photos.AppDatabase;
import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.account.dao.AccountDao;
import instagram.downloader.download.videos.photos.account.dao.PostDao;
import instagram.downloader.download.videos.photos.data.model.MediaRef;
import instagram.downloader.download.videos.photos.data.model.PostData;

import java.io.File;
import java.util.ArrayList;

public class ShareHelper {

    public static void shareFile(File file, String source, Activity activity) {
        String mimeType = MediaFileUtils.getMimeType(file);
        // The file is exposed through the FileProvider authority built from the package name, so
        // the receiving app reads it through a content URI rather than a file path.
        Uri fileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        intent.setType(mimeType);
        try {
            Intent chooser = Intent.createChooser(intent, activity.getString(R.string.title_share_chooser));
            activity.startActivityForResult(chooser, 1141);
        } catch (ActivityNotFoundException error) {
            //no app available to handle this intent
        }
        // Logging sits after the try block, so the share is recorded even when
        // ActivityNotFoundException was caught and no chooser opened.
        AppSettingsHelper.logShareFile(source, MediaFileUtils.getMediaTypeName(mimeType), activity);
    }

    public static void shareFileWithDynamicLink(File file, PostData postData, String source, Activity activity) {
        // The progress toast is shown before the network check, so without a network the user sees
        // both messages and the method returns before any lookup.
        Toast.makeText(activity, activity.getString(R.string.message_generating_download_link), Toast.LENGTH_LONG).show();
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            Toast.makeText(activity, activity.getString(R.string.message_no_network_connection), Toast.LENGTH_LONG).show();
            return;
        }
        String postLink;
        String username;
        String type;
        String code;
        if (postData != null) {
             postLink = InstagramLinks.getPostLink(postData, activity);
             username = postData.username;
             type = postData.type;
             code = postData.code;
        } else {
            // Without post data, username, type and code come from the file name.
            // Indexes 0 to 2 of the parsed array must hold them in that order.
            String[] dataArray = InstagramLinks.parseMediaFileName(file.getName());
            username = dataArray[0];
            type = dataArray[1];
            code = dataArray[2];
            // The post link is rebuilt from the same parsed array, so it depends on the file name
            // having been parsed into the expected fields.
            postLink = InstagramLinks.buildUrl(dataArray, activity);
        }
        // Database lookups and link building run on the diskIO executor; username, code and
        // postLink are each assigned exactly once in either branch, so they are effectively final
        // and can be captured here.
        AppDatabase.diskIO.execute(new Runnable() {
            @Override
            public void run() {
                if (activity == null) {
                    return;
                }
                PostData currentPostData = postData;
                String caption = null;
                if (currentPostData != null) {
                    caption = currentPostData.caption;
                }
                String fullName = currentPostData != null ? currentPostData.mediaRef.fullName : null;
                // A missing full name triggers the database fallback even when postData was given,
                // and in that case currentPostData is replaced by the lookup result, which may be
                // null.
                if (fullName == null) {
                    PostDao postDao = AppDatabase.getDatabase(activity).postDao();
                    AccountDao accountDao = AppDatabase.getDatabase(activity).accountDao();
                    // The post is looked up by code and the account by username. Either lookup
                    // may return null, and the code below handles both cases.
                    currentPostData = postDao.findByCode(code);
                    if (currentPostData != null) {
                        caption = currentPostData.caption;
                    }
                    MediaRef accountData = accountDao.findByCode(username);
                    if (accountData != null) {
                        fullName = accountData.fullName;
                    }
                }
                String mediaType;
                String mediaTypeDisplay;
                String uploadDate = null;
                // With post data, the media type and upload date come from the post; otherwise the
                // type codes are built from the file itself and no upload date is set.
                if (currentPostData != null) {
                    mediaType = currentPostData.mediaType;
                    mediaTypeDisplay = InstagramLinks.describeMediaSummary(mediaType);
                    if (currentPostData.takenTime != null) {
                        uploadDate = DateUtils.formatEpochSecondsDate(currentPostData.getTakenTime());
                    }
                } else {
                    mediaType = InstagramLinks.buildFileTypeCodes(file);
                    mediaTypeDisplay = InstagramLinks.describeMediaSummary(mediaType);
                }
                // For example, full name "Ann Lee" and username "ann" give "Ann Lee (@ann)", while
                // a null or empty full name gives "@ann".
                String button_text = (!(fullName == null || fullName.isEmpty())
                        ? (fullName + " (@" + username + ")")
                        : "@" + username);
                if (uploadDate != null) {
                    mediaTypeDisplay += " on " + uploadDate;
                }
                int[] counts = InstagramLinks.countMediaTypes(mediaType);
                int photoCount = counts[0], videoCount = counts[1];
                // For counts {2, 1} this yields "2p1v"; for {0, 3} it yields "3v"; with no photos
                // or videos it is the empty string.
                String mediaCount = (photoCount >= 1 ? photoCount + "p" : "") +
                        (videoCount >= 1 ? videoCount + "v" : "");
                 String link = activity.getString(R.string.dynamic_link_deep_link_url);
                link += "?path=" + postLink.split("htt" +
                                "ps://www.instagram.com")[1]
                +"&username=" + username
                +"&fullname=" + (fullName == null ? "" : fullName)
                + "&media_type=" + mediaType
                +"&taken_time=" + (currentPostData != null && currentPostData.takenTime != null ? currentPostData.takenTime : "");
                DynamicLink.Builder linkBuilder = FirebaseDynamicLinks.getInstance()
                        .createDynamicLink();
                 // The deep link carries the query built above, and the domain prefix, Android and
                 // iOS fallbacks, analytics tags and social preview are all read from string
                 // resources.
                 linkBuilder.setLink(Uri.parse(link));
                 linkBuilder.setDomainUriPrefix(activity.getString(R.string.dynamic_link_domain));
                DynamicLink.AndroidParameters androidParams =
                        new DynamicLink.AndroidParameters.Builder()
                                .setMinimumVersion(7)
                                .setFallbackUrl(Uri.parse(activity.getString(R.string.dynamic_link_fallback_url)))
                                .build();
                 linkBuilder.setAndroidParameters(androidParams);
                DynamicLink.IosParameters.Builder iosParams =
                        new DynamicLink.IosParameters.Builder("instagram.downloader.do" +
                                "wnload.videos.photos");
                iosParams.setFallbackUrl(Uri.parse(activity.getString(R.string.dynamic_link_fallback_url)));
                 linkBuilder.setIosParameters(iosParams.build());
                DynamicLink.GoogleAnalyticsParameters.Builder analytics = new DynamicLink.GoogleAnalyticsParameters.Builder();
                analytics.setCampaign(activity.getString(R.string.dynamic_link_campaign));
                analytics.setSource(activity.getString(R.string.dynamic_link_source));
                analytics.setMedium(activity.getString(R.string.dynamic_link_medium));
                linkBuilder.setGoogleAnalyticsParameters(analytics.build());
                DynamicLink.SocialMetaTagParameters.Builder social = new DynamicLink.SocialMetaTagParameters.Builder();
                // The preview title includes the caption, shortened to about 100 characters, only
                // when there is one.
                social.setTitle(buildShareTitle(activity, button_text, caption));
                social.setDescription(activity.getString(R.string.dynamic_link_social_description, button_text));
                social.setImageUrl(Uri.parse(activity.getString(R.string.dynamic_link_social_image_url)));
                 linkBuilder.setSocialMetaTagParameters(social.build());
                 // Passing the activity scopes the listener to it, so the Tasks API drops the
                 // callback if the activity stops before the link is ready.
                 linkBuilder.buildShortDynamicLink().addOnCompleteListener(activity,
                        new OnCompleteListener<ShortDynamicLink>() {
                    @Override
                    public void onComplete(Task<ShortDynamicLink> task) {
                        if (task.isSuccessful()) {
                            Uri dynamicLinkUri = task.getResult().getShortLink();
                            // A successful task without a short link is handled like a failure,
                            // with the same error toast.
                            if (dynamicLinkUri == null) {
                                Toast.makeText(activity, activity.getString(R.string.message_generate_dynamic_link_error), Toast.LENGTH_LONG).show();
                                return;
                            }
                            // The username is appended again to the short link so it stays visible
                            // in the shared text.
                            String link = dynamicLinkUri.toString() + "?username=" + username;
                            // Sharing and logging are posted to the UI thread, since shareText
                            // starts an activity.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    shareText(activity, link, null);
                                    AppSettingsHelper.logSendDownloadLink(source, mediaCount, activity);
                                }
                            });
                        } else {
                            Toast.makeText(activity, activity.getString(R.string.message_generate_dynamic_link_error), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * A null or empty caption selects the no-caption title; otherwise the truncated caption fills
     * the second placeholder after the display name.
     */
    static String buildShareTitle(Context context, String button_text, String caption) {
        return caption == null || caption.isEmpty() ?
                context.getString(R.string.dynamic_link_social_title_no_caption, button_text)
                : context.getString(R.string.dynamic_link_social_title_has_caption, button_text, truncateCaption(caption));
    }

    /**
     * A null dialogTitle falls back to the default chooser title, and a missing target app is
     * caught and ignored.
     */
    public static void shareText(Context context, String textToShare, String dialogTitle) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, textToShare);
        intent.setType("text/plain");
        dialogTitle = dialogTitle == null ?
                context.getString(R.string.title_share_chooser)
                : dialogTitle;
        try {
            context.startActivity(Intent.createChooser(intent, dialogTitle));
        } catch (ActivityNotFoundException error) {
            //no app available to handle this intent
        }
    }

    /**
     * Collects a content URI for each file and picks one MIME type for the whole batch, so
     * receiving apps are filtered by what is being sent.
     */
    public static void shareMultiple(ArrayList<File> fileArrayList, String source, Context context) {
        final ArrayList<Uri> uriList = new ArrayList<>();

        boolean mixedFileType = false;
        boolean imageFileType = false;
        boolean videoFileType = false;

        for (File file : fileArrayList) {
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            uriList.add(uri);

            // Once the batch is marked mixed, MIME lookups stop for the remaining files; for
            // example, a jpg followed by an mp4 sets image, then video, then mixed.
            if (!mixedFileType) {
                String mimeType = MediaFileUtils.getMimeType(file);
                if (mimeType == null || mimeType.equals("*/*")) {
                    mixedFileType = true;
                } else if (mimeType.startsWith("image")) {
                    imageFileType = true;
                    if (videoFileType) {
                        mixedFileType = true;
                    }
                } else if (mimeType.startsWith("video")) {
                    videoFileType = true;
                    if (imageFileType) {
                        mixedFileType = true;
                    }
                }
            }
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        // Mixed takes priority over image, and image over video; if only other types were seen,
        // such as audio, none of the three flags is set and no type is set.
        if (mixedFileType) {
            intent.setType("*/*");
        } else if (imageFileType) {
            intent.setType("image/*");
        } else if (videoFileType) {
            intent.setType("video/*");
        }

        try {
            Intent chooser = Intent.createChooser(intent, context.getString(R.string.title_share_chooser));
            context.startActivity(chooser);
        } catch (Exception e) {
        }

        // A batch is logged under the "multiple" media type whatever files it held.
        String mediaTypeShared = context.getString(R.string.type_multiple);
        AppSettingsHelper.logShareFile(source, mediaTypeShared, context);
    }

    /**
     * Captions of 100 characters or fewer are returned unchanged; longer ones are cut to at most
     * 100 characters plus "...".
     */
    private static String truncateCaption(String caption) {
        if (caption.length() <= 100) {
            return caption;
        }
        // Only characters 80 to 99 are searched for a break, so a cut never lands before index 80.
        String reminant = caption.substring(80, 100);
        if (!reminant.contains(" ") && !reminant.contains("\n")) {
            caption = caption.substring(0, 100) + "...";
        } else {
            // The later of the last space and the last newline wins; for example, a space at
            // offset 15 of the remnant gives substring(0, 95) plus "...".
            int max = Math.max(reminant.lastIndexOf(" "), reminant.lastIndexOf("\n"));
            caption = caption.substring(0, max + 80) + "...";
        }
        return caption;
    }

    /**
     * videoDownloadRequestCompleteTime of -1 means no timing is known, so the delay check is
     * skipped.
     */
    public static void shareToInstagram(File file, String username, String caption, String source, Context context, long videoDownloadRequestCompleteTime) {
        String mimeType = MediaFileUtils.getMimeType(file);
        Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        intent.setType(mimeType);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The explicit component sends the intent straight to the Instagram share handler, so no
        // chooser appears; if that app is absent, a toast is shown and the method returns before
        // caption, logging and deletion.
        intent.setComponent(new ComponentName("com.instagram.android", "com.instagram.share.handleractivity.ShareHandlerActivity"));
        boolean videoLoadTimeUnacceptable = false;
        // on Android 10+ a quick repost whose download took over 8 seconds is handed to the scheduler instead of opening Instagram
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && source.equals(context.getString(R.string.download_source_quick_repost))
                && videoDownloadRequestCompleteTime != -1 && System.currentTimeMillis() - videoDownloadRequestCompleteTime > 8 * 1000) {
            // For example, a download that finished 9000 ms ago exceeds the 8000 ms limit, so a
            // repost notification replaces opening the app, and the clipboard, log and deletion
            // steps below are skipped.
            videoLoadTimeUnacceptable = true;
            NotificationHelper.showRepostNotification(context, file, caption, source);
        }
        if (!videoLoadTimeUnacceptable) {
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException error) {
                Toast.makeText(context, context.getString(R.string.message_instagram_app_not_found), Toast.LENGTH_LONG).show();
                return;
            }
        }

        // The caption is never passed on as null to the caption builder.
        if (caption == null) {
            caption = "";
        }


        if (!videoLoadTimeUnacceptable) {
            // The repost caption is built from the username and caption and placed on the
            // clipboard, so the user can paste it inside Instagram.
            String contentCaption = InstagramLinks.buildRepostCaption(username, caption, context);
            ClipboardHelper.copyToClipboard(context, contentCaption);
            Toast.makeText(context, context.getString(R.string.message_caption_copied), Toast.LENGTH_SHORT).show();
            AppSettingsHelper.logRepost(source, MediaFileUtils.getMediaTypeName(mimeType), context);
        }

        // Quick reposts with history saving turned off remove the downloaded files after Instagram
        // has been opened.
        if (source.equals(context.getString(R.string.download_source_quick_repost)) && SettingsStore.isDoNotSaveHistory(context)
                && !videoLoadTimeUnacceptable) {
            ArrayList<File> finalFileArray = InstagramLinks.listMediaFiles(file);
            // The no-argument Handler binds to the calling thread's Looper, so this must run on a
            // thread that has one; the 5000 ms delay gives the receiving app time to read the
            // files first.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (File file : finalFileArray) {
                        file.delete();
                        if (context != null) {
                            // Each deleted file is passed to the media scanner so the media index
                            // no longer lists it.
                            MediaFileUtils.scanMediaFile(context, file);
                        }
                    }
                }
            }, 5000);
        }
    }
}
