/*
 * Recognises and takes apart Instagram post, story, story-media and highlight URLs with anchored
 * regexes, and rebuilds viewable URLs from the [username, prefix, id] triples that
 * parseMediaFileName reads out of saved media filenames. It also turns photo/video mixes into
 * count strings and "1"/"0" type codes, and builds repost captions for the clipboard. Caption
 * mentions and hashtags become clickable spans that open the Instagram app. Login state is read
 * from the WebView cookie store; the two profile methods call JSON endpoints through
 * NetworkClient's OkHttp client and then hand the picture URL to MediaDownloadTask. Their results
 * come back through DownloadCallback, off the main thread.
 */
package instagram.downloader.download.videos.photos.cache;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import instagram.downloader.download.videos.photos.CacheLiveData;
import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.data.model.DownloadLink;
import instagram.downloader.download.videos.photos.data.model.MediaFile;
import instagram.downloader.download.videos.photos.data.model.MediaRef;
import instagram.downloader.download.videos.photos.data.model.PostData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Utility helpers for Instagram link parsing, media file naming, profile downloads,
 * repost caption generation, caption linkification, etc.
 */
public class InstagramLinks {

    private static final Pattern postPattern = Pattern.compile("^(?i:https://|http://)?(?i:www\\.)?(?i:instagram\\.com)(?:/[a-zA-Z0-9._]{1,30})?/((?i)p|tv|reel)/([a-zA-Z0-9_\\-]{1,45})(?:/|/.*?)?$");
    /**
     * Group 1 is the username and group 2 the all-digit media id; a query may follow the id
     * directly or after a slash.
     */
    private static final Pattern storyPattern = Pattern.compile("^(?i:https://|http://)?(?i:www\\.)?(?i:instagram\\.com)/(?i:stories)/([a-zA-Z0-9._]{1,30})/([0-9]{1,45})(?:/|/.*?|\\?.*?)?$");
    /**
     * Needs a "?" after the /s/ key and a story_media_id parameter somewhere in the query; group 1
     * is the key, group 2 the digits-and-underscores value.
     */
    private static final Pattern storyMediaPattern = Pattern.compile("^(?i:https://|http://)?(?i:www\\.)?(?i:instagram\\.com)/(?i:s)/([a-zA-Z0-9]{1,60})/?\\?.*story_media_id=([0-9_]{1,45})&?.*");
    /**
     * The tempered tail refuses any position that starts "story_media_id=", so with matches() only
     * /s/ links without that parameter are accepted; these are the links storyMediaPattern
     * rejects.
     */
    private static final Pattern highlightPattern = Pattern.compile("^(?i:https://|http://)?(?i:www\\.)?(?i:instagram\\.com)/(?i:s)/([a-zA-Z0-9]{1,60})/?((?!story_media_id=).)*");
    /**
     * Expects username~type~id~index, where the index has one or two digits, optional " (n)" copy
     * suffixes and any other text may follow, and the extension is .jpg or .mp4 in any case.
     * "nasa~p~Cx12~3 (1).jpg" gives "nasa", "p", "Cx12".
     */
    private static final Pattern filenamePattern = Pattern.compile("^([a-zA-Z0-9._]{1,30})~(p|tv|reel|story|highlight)~([a-zA-Z0-9_\\-]{1,100})~(\\d{1,2})( \\(\\d+\\))*?.*?\\.(?i:jpg|mp4)$");
    /**
     * Either "@" plus 1–30 username characters, or "#" plus 1–30 characters that are neither
     * whitespace nor in the listed punctuation set, so letters outside ASCII are kept in hashtags.
     */
    private static final Pattern mentionPattern = Pattern.compile("(@[a-zA-Z0-9._]{1,30}|#[^!\"#$%&'()*+,-.\\\\/:;<=>?@\\[\\]^`{|}~\\s]{1,30})");

    static {
        // Compiled but never used
        Pattern.compile("^((?!story_media_id).)*$");
    }

    // ========== Callback interface ==========

    public interface DownloadCallback {
        /**
         * Receives the profile as soon as the JSON is parsed, before the picture download starts;
         * onComplete or onFailure may still follow.
         */
        void onSuccess(MediaRef mediaRef);

        /**
         * Signals a failure at any stage, including after onSuccess has already run.
         */
        void onFailure();

        /**
         * Runs only after the profile picture has been downloaded.
         */
        void onComplete();
    }

    // ========== Public API ==========

    public static boolean isChallengeLink(String url) {
        // A plain substring test, so the marker counts anywhere in the string, including inside a
        // query.
        return url.contains("/challenge/");
    }

    public static boolean isStoryLink(String url) {
        // matches() needs the whole string to fit the pattern, so surrounding text makes it fail;
        // extractSupportedLink splits share text into tokens first.
        return storyPattern.matcher(url).matches();
    }

    public static boolean isStoryMediaLink(String url) {
        return storyMediaPattern.matcher(url).matches();
    }

    public static boolean isHighlightLink(String url) {
        return highlightPattern.matcher(url).matches();
    }

    /**
     * Highlight links are not counted here; validateLink tests them separately to show its own
     * message.
     */
    public static boolean isInstagramLink(String url) {
        return isPostLink(url)
            || isStoryLink(url)
            || isStoryMediaLink(url);
    }

    private static boolean isPostLink(String url) {
        return postPattern.matcher(url).matches();
    }

    public static String extractShortcode(String url) {
        return url.startsWith("https://www.instagram.com/p/")
            ? url.split("https://www.instagram.com/p/")[1].split("/")[0]
            : url.startsWith("https://www.instagram.com/tv/")
                ? url.split("https://www.instagram.com/tv/")[1].split("/")[0]
                : url.startsWith("https://www.instagram.com/reel/")
                    ? url.split("https://www.instagram.com/reel/")[1].split("/")[0]
                    : "";
    }

    public static String extractStoryMediaId(String url) {
        // Requires the parameter to be present, because index 1 of the split throws otherwise; the
        // value ends at the next "&", so "...?story_media_id=123_456&utm=x" gives "123_456".
        return url.split("story_media_id=")[1].split("&")[0];
    }

    /**
     * Throws ArrayIndexOutOfBoundsException when the media id has no underscore.
     */
    public static String extractOwnerId(String url) {
        // The parameter is the media id and the owner id joined by an underscore: "123_456" gives
        // "456".
        return extractStoryMediaId(url).split("_")[1];
    }

    public static String extractStoryOwner(String url) {
        // The first segment after "/stories/" is the owner's username; the media id follows it.
        return url.split("/stories/")[1].split("/")[0];
    }

    public static String extractHighlightId(String url) {
        return url.split("/s/")[1].split("\\?")[0].split("/")[0];
    }

    public static boolean isLongPostId(String url) {
        // Links that extractShortcode doesn't recognise give "" and therefore false.
        return extractShortcode(url).length() > 30;
    }

    // ========== URL helpers ==========

    public static String buildJsonUrl(String url, Context context) {
        // The resource text is joined straight on, with no separator added.
        return url + context.getString(R.string.url_json_para);
    }

    public static String appendEmbedSuffix(String postUrl, Context context) {
        // No slash is put between postUrl and the embed text, so they join directly; the result
        // always ends with "/".
        return postUrl + context.getString(R.string.text_embed) + "/" + context.getString(R.string.text_captioned) + "/";
    }

    // ========== Auth / WebView helpers ==========

    public static boolean isLoginRedirect(String url) {
        // The profile download uses this on the final URL after redirects.
        return url.contains("/accounts/login");
    }

    public static void openInstagramApp(Context context) {
        launchInstagramApp(context);
    }

    public static boolean isLoggedIn(Context context) {
        // Checks only that both cookie names are present, not their values; a null cookie string,
        // from no cookies or a CookieManager failure, counts as logged out.
        String cookie = getCookies(context);
        return cookie != null && cookie.contains("ds_user_id") && cookie.contains("sessionid");
    }

    public static String getSessionCookie(Context context) {
        String cookie = getCookies(context);
        // Returns the whole cookie header string, not just the session value.
        return cookie != null && cookie.contains("ds_user_id") && cookie.contains("sessionid") ? cookie : null;
    }

    public static String getLoggedInUserId(Context context) {
        String cookie = getCookies(context);
        // Takes the text after the first "ds_user_id=" up to the next ";", so "csrftoken=a;
        // ds_user_id=42; sessionid=b" gives "42".
        return cookie != null && cookie.contains("ds_user_id")
            ? cookie.split("ds_user_id=")[1].split(";")[0]
            : null;
    }

    // ========== Caption / repost helpers ==========

    public static void copyHashtags(String caption, String source, Activity context) {
        // The same hashtag character class as mentionPattern's "#" branch, compiled fresh on each
        // call.
        Matcher matcher = Pattern.compile("(#[^!\"#$%&'()*+,-.\\\\/:;<=>?@\\[\\]^`{|}~\\s]{1,30})").matcher(caption);
        ArrayList<String> hashtags = new ArrayList<>();
        while (matcher.find()) {
            // Removes exact-text duplicates and keeps first-seen order; the comparison is
            // case-sensitive, so "#Cat" and "#cat" are both kept.
            if (!hashtags.contains(matcher.group(1))) {
                hashtags.add(matcher.group(1));
            }
        }

        if (hashtags.isEmpty()) {
            Toast.makeText(context, context.getString(R.string.message_no_hashtags_found), Toast.LENGTH_LONG).show();
        } else {
            StringBuilder sb = new StringBuilder();
            for (String s : hashtags) {
                sb.append(s).append(" ");
            }
            // Drops the trailing space; the list is known to be non-empty here, so the builder is
            // never empty.
            sb.deleteCharAt(sb.length() - 1);
            ClipboardHelper.copyToClipboard(context, sb.toString());
            Toast.makeText(context, context.getString(R.string.message_hashtags_copied), Toast.LENGTH_SHORT).show();
            Bundle bundle = new Bundle();
            bundle.putString(context.getString(R.string.event_key_source), source);
            FirebaseAnalytics.getInstance(context).logEvent(context.getString(R.string.event_copy_hashtags), bundle);
        }
    }

    public static void copyCaption(String caption, String username, String source, Activity activity) {
        // Copies the repost-formatted caption, not the raw caption text.
        ClipboardHelper.copyToClipboard(activity, buildRepostCaption(username, caption, activity));
        Toast.makeText(activity, activity.getString(R.string.message_caption_copied), Toast.LENGTH_SHORT).show();
        Bundle bundle = new Bundle();
        bundle.putString(activity.getString(R.string.event_key_source), source);
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        mFirebaseAnalytics.logEvent(activity.getString(R.string.event_copy_caption), bundle);
    }

    public static String getRepostCaption(String username, String caption, Context context) {
        // A null caption becomes empty, so the result still has its "#Repost" header and
        // "///@username: " prefix.
        if (caption == null) caption = "";
        String loggedInUser = SettingsStore.getUsername(context);
        String defaultCaption = "#Repost @" + username +
            (!loggedInUser.isEmpty() ? " @" + loggedInUser : "") +
            "\n" + caption;
        // With no repost account set, username "nasa" and caption "Hi" give "#Repost\n///@nasa:
        // Hi"; with account "me" the first line becomes "#Repost @me".
        String account = SettingsStore.getRepostAccount(context);
        return account.isEmpty()
            ? "#Repost\n///@" + username + ": " + caption
            : "#Repost @" + account + "\n///@" + username + ": " + caption;
    }

    public static String buildRepostCaption(String username, String caption, Context context) {
        return getRepostCaption(username, caption, context);
    }

    public static boolean isValidUsername(String name) {
        // matches() covers the whole string, so a leading "@" or a 31st character makes it fail.
        return name.matches("[a-zA-Z0-9._]{1,30}");
    }

    /**
     * data is [username, prefix, id] in the order parseMediaFileName returns; it needs at least
     * three entries.
     */
    public static String buildUrl(String[] data, Context context) {
        String username = data[0];
        String prefix = data[1];
        String id = data[2];

        if (prefix.equals(DownloadLink.photoPrefix)) {
            return context.getString(R.string.p_url, id);
        } else if (prefix.equals(DownloadLink.tvPrefix)) {
            return context.getString(R.string.tv_url, id);
        } else if (prefix.equals(DownloadLink.reelPrefix)) {
            return context.getString(R.string.reel_url, id);
        } else if (prefix.equals(DownloadLink.storyPrefix)) {
            // Story URLs are built from the username alone, so the specific story id is not part
            // of the result.
            return context.getString(R.string.stories_username_url, username);
        } else if (prefix.equals(DownloadLink.highlightPrefix)) {
            // The limit of 2 splits only at the first underscore; an id with no underscore leaves
            // one part, and parts[1] throws.
            String[] parts = id.split("_", 2);
            return context.getString(R.string.highlights_key_story_media_id_url, parts[0], parts[1]);
        }
        // An unknown prefix gives an empty string.
        return "";
    }

    // ========== Navigation ==========

    public static void openPost(String[] data, String source, Context context) {
        // openInInstagram catches a missing app itself, so the view event is logged even when
        // nothing opened.
        openInInstagram(context, buildUrl(data, context));
        Bundle bundle = new Bundle();
        bundle.putString(context.getString(R.string.event_key_source), source);
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.logEvent(context.getString(R.string.event_view_post), bundle);
    }

    public static void openProfile(String username, String source, Context context) {
        openInInstagram(context, context.getString(R.string.username_url, username));
        Bundle bundle = new Bundle();
        bundle.putString(context.getString(R.string.event_key_source), source);
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(context.getString(R.string.event_view_account_profile), bundle);
    }

    public static void openHashtag(String hashtag, String source, Context context) {
        // linkifyMentions passes the tag without its leading "#".
        openInInstagram(context, context.getString(R.string.hashtag_url, hashtag));
        Bundle bundle = new Bundle();
        bundle.putString(context.getString(R.string.event_key_source), source);
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(context.getString(R.string.event_view_hashtag), bundle);
    }

    /**
     * Extracts a supported Instagram link from arbitrary share text.
     */
    public static String extractSupportedLink(String text) {
        if (text == null) return null;
        String url = text.trim();
        // pattern() hands back the same text, so split treats "\n|\s" as a regex and breaks the
        // text at every whitespace character.
        String[] tokens = url.split(Pattern.compile("\n|\\s").pattern());
        for (String token : tokens) {
            if (isInstagramLink(token)) {
                url = token;
                break;
            }
        }
        // If no token matched, url is still the whole trimmed text, which fails this check too, so
        // only a real link is returned.
        return isInstagramLink(url) ? url : null;
    }

    /**
     * Extracts a supported link from pasted or shared text, showing a toast and returning null
     * when the text is empty or holds no supported link.
     */
    public static String validateLink(String text, Context context, boolean fromShare) {
        // A null text returns at once without a toast, unlike empty text.
        if (text == null) return null;
        String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            // The message wording depends on whether the text was pasted or shared.
            if (!fromShare) {
                Toast.makeText(context, context.getString(R.string.message_paste_a_valid_instagram_link), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, context.getString(R.string.message_share_a_valid_instagram_link), Toast.LENGTH_LONG).show();
            }
            return null;
        }
        String link = extractSupportedLink(trimmed);
        if (link == null) {
            // Highlight links are tested against the whole trimmed text, because isInstagramLink
            // never accepts them and they would otherwise get the generic message.
            if (isHighlightLink(trimmed)) {
                Toast.makeText(context, context.getString(R.string.message_share_or_copy_a_individual_highlight_url), Toast.LENGTH_LONG).show();
            } else if (!fromShare) {
                Toast.makeText(context, context.getString(R.string.message_not_contain_a_valid_instagram_link), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, context.getString(R.string.message_share_not_contain_a_valid_instagram_link), Toast.LENGTH_LONG).show();
            }
            return null;
        }
        return link;
    }

    /**
     * Parses a media filename into [username, prefix, id].
     */
    public static String[] parseMediaFileName(String fileName) {
        try {
            Matcher matcher = filenamePattern.matcher(fileName);
            // find() behaves like a full match because the pattern is anchored at both ends.
            if (matcher.find()) {
                String[] result = new String[3];
                result[0] = matcher.group(1);
                result[1] = matcher.group(2);
                result[2] = matcher.group(3);
                return result;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }

    public static String formatLinkLabel(String url, Context context) {
        Matcher postMatch = postPattern.matcher(url);
        // Patterns are tried in order post, story, story-media; the first hit picks the label
        // format.
        if (postMatch.find()) {
            return context.getString(R.string.p_tv_reel_url, postMatch.group(1), postMatch.group(2));
        }

        Matcher storyMatch = storyPattern.matcher(url);
        if (storyMatch.find()) {
            return context.getString(R.string.username_media_id_url, storyMatch.group(1), storyMatch.group(2));
        }

        Matcher storyMediaMatch = storyMediaPattern.matcher(url);
        if (storyMediaMatch.find()) {
            // Uses the same resource as buildUrl's highlight branch, filled with the /s/ key and
            // the story_media_id value.
            return context.getString(R.string.highlights_key_story_media_id_url, storyMediaMatch.group(1), storyMediaMatch.group(2));
        }

        // Links that match none of the patterns, including /s/ links without story_media_id, come
        // back unchanged.
        return url;
    }

    /**
     * Formats media counts as "NpMv" (e.g. "2p3v").
     */
    public static String formatMediaCounts(List<MediaFile> mediaFiles) {
        int photos = 0, videos = 0;
        for (MediaFile mf : mediaFiles) {
            if (mf.isVideo) videos++;
            else photos++;
        }
        // A photo, a video and a video give "1p2v"; an empty list gives "".
        return (photos >= 1 ? photos + "p" : "") + (videos >= 1 ? videos + "v" : "");
    }

    /**
     * Returns a human-readable media count description.
     */
    public static String describeMediaCounts(List<MediaFile> mediaFiles) {
        int photos = 0, videos = 0;
        for (MediaFile mf : mediaFiles) {
            if (mf.isVideo) videos++;
            else photos++;
        }

        // Plural is chosen by count: 1 gives "1 photo", any other count gives "N photos".
        String photoText = photos == 1 ? photos + " photo" : photos + " photos";
        String videoText = videos == 1 ? videos + " video" : videos + " videos";
        // Both kinds join with " and ", as in "2 photos and 1 video"; an empty list returns null.
        return photos != 0 && videos != 0
            ? photoText + " and " + videoText
            : (photos != 0 && videos == 0
                ? photoText
                : (photos == 0 && videos != 0 ? videoText : null));
    }

    /**
     * Returns a single-letter code string (1=photo, 0=video) for a list of media files.
     */
    public static String buildMediaTypeCodes(List<MediaFile> mediaFiles) {
        StringBuilder sb = new StringBuilder();
        for (MediaFile mf : mediaFiles) {
            // Keeps list order: photo, video, photo gives "101".
            sb.append(mf.isVideo ? "0" : "1");
        }
        return sb.toString();
    }

    /**
     * Returns a human-readable media count summary for a media type code string.
     */
    public static String describeMediaSummary(String typeCodes) {
        int[] info = countMediaTypes(typeCodes);
        int photos = info[0];
        int videos = info[1];
        // A lone single item reads "a photo" or "a video", but in a mix it reads "1 photo"; "1"
        // gives "a photo" and "110" gives "2 photos and 1 video".
        String photoText = photos == 1
            ? (videos == 0 ? "a photo" : "1 photo")
            : (photos > 1 ? photos + " photos" : "");
        String videoText = videos == 1
            ? (photos == 0 ? "a video" : "1 video")
            : (videos > 1 ? videos + " videos" : "");
        return photos != 0 && videos != 0
            ? photoText + " and " + videoText
            : (photos != 0 && videos == 0
                ? photoText
                : (photos == 0 && videos != 0 ? videoText : ""));
    }

    public static int[] countMediaTypes(String typeCodes) {
        // Counts '1' characters by the length lost when they are removed; "1011" has 4 − 1 = 3
        // photos.
        int photos = typeCodes.length() - typeCodes.replace("1", "").length();
        // Every character that is not '1' counts as a video, not only '0'.
        int videos = typeCodes.length() - photos;
        return new int[]{photos, videos};
    }

    /**
     * Returns the full post URL for the given post data.
     */
    public static String getPostLink(PostData data, Context context) {
        // The PostData fields fill the username, prefix and id slots that buildUrl reads.
        return buildUrl(new String[]{data.username, data.type, data.code}, context);
    }

    /**
     * Lists the existing numbered media files (photos/videos) that share the given file's base name.
     */
    public static ArrayList<File> listMediaFiles(File file) {
        ArrayList<File> result = new ArrayList<>();
        String parentPath = file.getParent();
        // A file with no parent directory is returned alone, without checking that it exists.
        if (parentPath == null) {
            result.add(file);
            return result;
        }

        String name = file.getName();
        // The base name runs up to the last "~", so "user~p~Abc~2.jpg" gives "user~p~Abc"; a name
        // without "~" makes substring throw.
        String baseName = name.substring(0, name.lastIndexOf("~"));

        // Checks indices 1 to 10 in order and skips gaps; for each index a .jpg is preferred over
        // an .mp4 of the same number.
        for (int i = 1; i <= 10; i++) {
            File photo = new File(parentPath, baseName + "~" + i + ".jpg");
            if (photo.exists()) {
                result.add(photo);
            } else {
                File video = new File(parentPath, baseName + "~" + i + ".mp4");
                if (video.exists()) {
                    result.add(video);
                }
            }
        }
        return result;
    }

    /**
     * Converts a caption string into clickable spans for @mentions and #hashtags.
     */
    public static void linkifyMentions(String caption, TextView textView, Context context) {
        Matcher matcher = mentionPattern.matcher(caption);
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        // The caption is copied unchanged, so the matcher's offsets point at the same characters
        // in the spannable.
        spannable.append(caption);

        while (matcher.find()) {
            // Each match gets its own effectively final copy, which the click handler captures.
            String mention = matcher.group(1);
            int start = matcher.start(1);
            int end = matcher.end(1);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // The first character chooses profile or hashtag, and substring(1) drops the
                    // "@" or "#" before opening.
                    if (mention.startsWith("@")) {
                        openProfile(mention.substring(1), context.getString(R.string.source_caption_fragment), context);
                    } else {
                        openHashtag(mention.substring(1), context.getString(R.string.source_caption_fragment), context);
                    }
                }
            };
            spannable.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#F00075"));
            // A second span over the same range colours the text, since ClickableSpan alone does
            // not set this colour.
            spannable.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Without LinkMovementMethod the TextView does not pass taps to the clickable spans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(spannable);
    }

    public static void fetchProfileInfo(String username, Context context, DownloadCallback callback) {
        // A null username returns without calling any callback method.
        if (username == null) return;
        String url = context.getString(R.string.uid_info_url, username);
        NetworkClient.getClient(context)
            .newCall(NetworkClient.authenticatedRequest(url, context))
            .enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onFailure();
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (response.isSuccessful()) {
                        // Only a body whose media subtype is "json" is parsed; any other type ends
                        // in onFailure.
                        boolean isJson = response.body().contentType().subtype().equalsIgnoreCase("json");
                        if (isJson) {
                            try {
                                JSONObject body = new JSONObject(response.body().string());
                                JSONObject userObj = body.getJSONObject("user");
                                String fetchedUsername = userObj.getString("username");
                                MediaRef mediaRef = new MediaRef(fetchedUsername);
                                // The profile is reported before the picture download begins, so
                                // onSuccess comes before onComplete or onFailure.
                                callback.onSuccess(mediaRef);

                                String profilePicUrl;
                                // In the HD list, urlToUse is reset to the first entry after each
                                // entry that isn't 320 wide, so the loop ends with a 320-wide url
                                // if one exists and the first entry's url otherwise; an empty
                                // array leaves null.
                                if (userObj.has("hd_profile_pic_versions")) {
                                    JSONArray versions = userObj.getJSONArray("hd_profile_pic_versions");
                                    String urlToUse = null;
                                    for (int i = 0; i < versions.length(); i++) {
                                        JSONObject version = versions.getJSONObject(i);
                                        if (version.getInt("width") == 320) {
                                            urlToUse = version.getString("url");
                                            break;
                                        }
                                        urlToUse = versions.getJSONObject(0).getString("url");
                                    }
                                    profilePicUrl = urlToUse;
                                } else {
                                    profilePicUrl = userObj.getString("profile_pic_url");
                                }
                                // The picture download's result maps to onComplete or onFailure on
                                // the caller's callback.
                                MediaDownloadTask.download(context, fetchedUsername, profilePicUrl, new MediaDownloadTask.DownloadCallback() {
                                    @Override
                                    public void onSuccess() {
                                        callback.onComplete();
                                    }

                                    @Override
                                    public void onFailure() {
                                        callback.onFailure();
                                    }
                                });
                            } catch (Exception e) {
                                // Missing fields after onSuccess land here too, so a caller can
                                // get onSuccess followed by onFailure.
                                callback.onFailure();
                            }
                        } else {
                            callback.onFailure();
                        }
                    } else {
                        callback.onFailure();
                    }
                }
            });
    }

    public static void downloadProfilePicture(String username, Activity activity, boolean showErrors, DownloadCallback downloadCallback) {
        File profileDir = MediaFileUtils.getProfilePicsDir(activity);
        // A file in the profile directory named exactly as the username is deleted before the
        // fresh download.
        File existingFile = new File(profileDir, username);
        if (existingFile.exists()) {
            existingFile.delete();
        }

        // The endpoint depends on login state; both are read as JSON with a graphql.user object.
        String url = isLoggedIn(activity)
            ? activity.getString(R.string.username_json_url, username)
            : activity.getString(R.string.username_feed_json_url, username);

        NetworkClient.getClient(activity)
            .newCall(NetworkClient.createRequest(url, activity))
            .enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A network failure only runs cleanup; downloadCallback is not told.
                    NetworkClient.cleanup(activity);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // response.request() is the final request after OkHttp follows redirects, so a
                    // bounce to the login page is caught even with a successful status.
                    if (isLoginRedirect(response.request().url().uri().toString())) {
                        // Toasts need a Looper thread, so this is posted from the OkHttp worker
                        // thread to the main looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                NetworkClient.cleanup(activity);
                                Toast.makeText(activity, activity.getString(R.string.log_in_to_download_profile_photo), Toast.LENGTH_LONG).show();
                            }
                        });
                    } else if (response.isSuccessful()) {
                        boolean isJson = response.body().contentType().subtype().equalsIgnoreCase("json");
                        if (isJson) {
                            try {
                                JSONObject body = new JSONObject(response.body().string());
                                JSONObject userObj = body.getJSONObject("graphql").getJSONObject("user");
                                String profilePicHdUrl = userObj.getString("profile_pic_url_hd");
                                String fullName = userObj.getString("full_name");
                                String userId = userObj.getString("id");
                                // The fourth argument is 1 for a found profile here, and 2 for the
                                // 404 case below.
                                MediaRef mediaRef = new MediaRef(username, fullName, userId, 1);

                                if (downloadCallback != null) {
                                    downloadCallback.onSuccess(mediaRef);
                                }

                                MediaDownloadTask.download(activity, username, profilePicHdUrl, new MediaDownloadTask.DownloadCallback() {
                                    @Override
                                    public void onSuccess() {
                                        if (downloadCallback != null) {
                                            downloadCallback.onComplete();
                                        }
                                        // LiveData.setValue must run on the main thread, so the
                                        // update is posted through the activity.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                CacheLiveData.getCurrent().setValue(mediaRef);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure() {
                                        if (downloadCallback != null) {
                                            downloadCallback.onFailure();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                // A profile answer without the expected fields fails like a
                                // non-JSON one.
                                NetworkClient.cleanup(activity);
                                if (downloadCallback != null) {
                                    downloadCallback.onFailure();
                                }
                            }
                        } else {
                            // A successful non-JSON answer runs cleanup but gives the callback no
                            // result.
                            NetworkClient.cleanup(activity);
                        }
                    } else {
                        // A 404 is reported through onSuccess with a MediaRef that has no name or
                        // id, so callers can tell a missing user from an error.
                        if (downloadCallback != null && response.code() == 404) {
                            MediaRef mediaRef = new MediaRef(username, null, null, 2);
                            downloadCallback.onSuccess(mediaRef);
                        }

                        if (showErrors) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // Connectivity is checked when the toast runs, so a lost
                                    // network shows that message instead of the status-based one.
                                    if (!NetworkUtils.isNetworkAvailable(activity)) {
                                        Toast.makeText(activity, activity.getString(R.string.message_no_network_connection), Toast.LENGTH_LONG).show();
                                    } else {
                                        NetworkClient.cleanup(activity);
                                        if (response.code() == 404) {
                                            Toast.makeText(activity, activity.getString(R.string.message_user_not_found), Toast.LENGTH_LONG).show();
                                        } else {
                                            if (isLoggedIn(activity)) {
                                                Toast.makeText(activity, activity.getString(R.string.message_couldnt_get_user_info), Toast.LENGTH_LONG).show();
                                            } else {
                                                // A 429 is logged to analytics only on the
                                                // logged-out path, just before the log-in prompt.
                                                if (response.code() == 429) {
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString(activity.getString(R.string.event_key_source), activity.getString(R.string.event_error_to_many_requests_source_profile_pic));
                                                    bundle.putString(activity.getString(R.string.event_key_logged_in), isLoggedIn(activity) ? activity.getString(R.string.event_value_true) : activity.getString(R.string.event_value_false));
                                                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
                                                    mFirebaseAnalytics.logEvent(activity.getString(R.string.event_error_to_many_requests), bundle);
                                                }
                                                Toast.makeText(activity, activity.getString(R.string.message_couldnt_get_user_info_please_log_in), Toast.LENGTH_LONG).show();
                                            }
                                            // For failures other than 404 the status code becomes
                                            // the message of a Throwable recorded to Crashlytics.
                                            Throwable exception = new Throwable(String.valueOf(response.code()));
                                            FirebaseCrashlytics.getInstance().recordException(exception);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            });
    }

    private static void launchInstagramApp(Context context) {
        Intent launch;
        try {
            // Any exception from the lookup or launch, such as when the package gives no launch
            // intent, ends in the not-found toast and event.
            launch = context.getPackageManager().getLaunchIntentForPackage("com.instagram.android");
            context.startActivity(launch);
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.message_instagram_app_not_found), Toast.LENGTH_LONG).show();
            FirebaseAnalytics.getInstance(context).logEvent(context.getString(R.string.event_instagram_app_not_found), null);
        }
    }

    private static void openInInstagram(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            // setPackage limits the view intent to the Instagram app, so no browser fallback is
            // offered and a missing app raises ActivityNotFoundException.
            intent.setPackage("com.instagram.android");
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.message_instagram_app_not_found), Toast.LENGTH_LONG).show();
            FirebaseAnalytics.getInstance(context).logEvent(context.getString(R.string.event_instagram_app_not_found), null);
        }
    }

    private static String getCookies(Context context) {
        String cookies = null;
        try {
            // Reads the WebView cookie store for the Instagram domain; the result is null when no
            // cookies are stored.
            cookies = CookieManager.getInstance().getCookie("https://www.instagram.com/");
        } catch (Exception e) {
            // A failure whose message mentions WebView gets a user-facing toast; every failure is
            // recorded and yields null.
            if (e.getMessage() != null && (e.getMessage().contains("WebView") || e.getMessage().contains("webview"))) {
                Toast.makeText(context, context.getString(R.string.message_no_webview_installed), Toast.LENGTH_LONG).show();
            }
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return cookies;
    }

    public static String buildFileTypeCodes(File file) {
        // Builds the same code format as buildMediaTypeCodes from files on disk: ".mp4" gives "0"
        // and any other extension "1", so ~1.jpg and ~2.mp4 give "10".
        ArrayList<File> files = listMediaFiles(file);
        StringBuilder sb = new StringBuilder();
        for (File f : files) {
            if (f.getName().endsWith(".mp4")) {
                sb.append("0");
            } else {
                sb.append("1");
            }
        }
        return sb.toString();
    }
}
