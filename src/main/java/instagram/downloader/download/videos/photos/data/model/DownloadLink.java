/*
 * Turns a raw Instagram link into a classified result: parse normalises it through InstagramLinks,
 * reads the path after the domain to pick a kind, chooses the URL to fetch by login state, and
 * returns the kind, the normalised URL, the fetch URL and a validity flag.
 */
package instagram.downloader.download.videos.photos.data.model;

import android.content.Context;

import instagram.downloader.download.videos.photos.cache.InstagramLinks;

public class DownloadLink {
    public String decodedUrl, embedUrl, type;
    public static String tvPrefix = "tv", photoPrefix = "p", highlightPrefix="highlight",
            storyPrefix = "story", reelPrefix = "reel";
    public boolean isValid;

    private DownloadLink(String url, String decodedUrl, String embedUrl,
                         String path, String type, boolean isValid){
        this.decodedUrl = decodedUrl;
        this.embedUrl = embedUrl;
        this.type = type;
        this.isValid = isValid;
    }

    public static DownloadLink parse(String baseUrl, Context context){
        String url = InstagramLinks.formatLinkLabel(baseUrl, context);
        int domain_count = "https://www.instagram.com/".length();

        String path = url.substring(domain_count, url.length());
        String type = "", embedUrl = "";
        boolean isValid = InstagramLinks.isLongPostId(url), logged = InstagramLinks.isLoggedIn(context);

        if (path.startsWith("p")) {
            type = photoPrefix;
            // Logged-in sessions get the JSON URL; otherwise the embed-suffixed page URL is used.
            embedUrl = logged
                    ? InstagramLinks.buildJsonUrl(url, context)
                    : InstagramLinks.appendEmbedSuffix(url, context);
        } else if (path.startsWith("tv")) {
            type = tvPrefix;
            embedUrl = logged
                    ? InstagramLinks.buildJsonUrl(url, context)
                    : InstagramLinks.appendEmbedSuffix(url, context);
        } else if (path.startsWith("reel")) {
            type = reelPrefix;
            embedUrl = logged
                    ? InstagramLinks.buildJsonUrl(url, context)
                    : InstagramLinks.appendEmbedSuffix(url, context);
        }else if (path.startsWith("stories")) {
            type = storyPrefix;
        }else if (path.startsWith("s/")) {
            type = highlightPrefix;
        }
        return new DownloadLink(baseUrl, url, embedUrl, path, type, isValid);
    }
}
