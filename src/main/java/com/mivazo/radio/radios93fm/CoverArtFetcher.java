/*
 * Looks up album cover art for a track title on a background thread and hands the decoded Bitmap
 * to a callback on the main thread. loadCoverArt cleans the title through buildSearchQuery,
 * URL-encodes it, then queries Deezer, iTunes and Discogs in turn through downloadText, and stops
 * at the first service that yields a cover URL. Each outcome, including failure, goes through
 * deliverCover, which downloads and decodes the image on the calling thread and posts the result;
 * a null Bitmap means no cover was found. The title helpers are static and hold no state; the only
 * shared field is the callback.
 */
package com.mivazo.radio.radios93fm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Charsets;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoverArtFetcher {
    public interface CoverCallback {
        void onCoverLoaded(Bitmap cover);
    }

    /**
     * Read on the main thread when a result is posted; it may be null, in which case results are
     * dropped.
     */
    private CoverCallback callback;

    public CoverArtFetcher(CoverCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns at once; each call starts its own thread, so overlapping calls can deliver in any
     * order. trackTitle must be non-null; for such a title each path below ends in one
     * deliverCover call.
     */
    public void loadCoverArt(String trackTitle) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // An empty title skips all network lookups and delivers a null cover.
                if (trackTitle.equals("")) {
                    deliverCover("");

                } else {
                    String query = "";

                    try {
                        query = buildSearchQuery(trackTitle);
                    } catch (Exception e) {
                        deliverCover("");
                        return;
                    }

                    String encodedQuery;

                    try {
                        // Spaces become '+', e.g. "Artist Song" becomes "Artist+Song".
                        encodedQuery = URLEncoder.encode(query, "UTF-8");
                    } catch (Exception e) {
                        deliverCover("");
                        return;
                    }

                    // Deezer album cover
                    String deezerUrl = "https://api.deezer.com/2.0/search/album?q=" + encodedQuery;
                    // downloadText returns "" on any failure, which makes the JSON parse below
                    // throw and fall through to the next service.
                    String deezerData = downloadText(deezerUrl);
                    String cover = "";

                    try {
                        JSONObject json = new JSONObject(deezerData);
                        JSONArray data = json.getJSONArray("data");
                        JSONObject firstItem = data.getJSONObject(0);
                        // Only the first search hit is used; a missing "data" array, an empty
                        // array or a missing "cover_big" key lands in the catch and leaves cover
                        // empty.
                        cover = firstItem.get("cover_big").toString();
                    } catch (Exception e) {
                        // do nothing
                    }

                    if (!cover.equals("")) {
                        deliverCover(cover);
                        return;
                    }

                    // iTunes album cover
                    String iTunesUrl = "https://itunes.apple.com/search?entity=album&term=" + encodedQuery;
                    String iTunesData = downloadText(iTunesUrl);

                    cover = "";

                    try {
                        JSONObject json = new JSONObject(iTunesData);
                        JSONArray data = json.getJSONArray("results");
                        JSONObject firstItem = data.getJSONObject(0);
                        cover = firstItem.get("artworkUrl100").toString();
                        // Rewrites the size token in the artwork URL to ask for a larger image,
                        // e.g. ".../100x100bb.jpg" becomes ".../500x500bb.jpg"; URLs without the
                        // token pass through unchanged.
                        cover = cover.replaceAll("100x100bb", "500x500bb");
                    } catch (Exception e) {
                        // do nothing
                    }

                    if (!cover.equals("")) {
                        deliverCover(cover);
                        return;
                    }

                    // Discogs album cover
                    String discogsUrl1 = "https://www.discogs.com/search/ac?searchType=album&q=" + encodedQuery;
                    // Discogs takes two requests: the search returns a JSON array whose first
                    // item's "uri" is a path under the site root, and the page at that path is
                    // then scanned for its og:image meta tag.
                    String discogsData = downloadText(discogsUrl1);

                    cover = "";

                    try {
                        String discogsUrl2 = "https://www.discogs.com";
                        JSONArray data = new JSONArray(discogsData);
                        JSONObject firstItem = data.getJSONObject(0);
                        discogsUrl2 = discogsUrl2 + firstItem.get("uri").toString();
                        discogsData = downloadText(discogsUrl2);
                        int pos = discogsData.indexOf("\"og:image\"");
                        // pos + 10 skips the 10-character "\"og:image\"" token, and pos1 skips the
                        // 9-character prefix content=" so that pos1..pos2 spans the quoted
                        // attribute value.
                        pos = discogsData.indexOf("content=\"", pos + 10);
                        int pos1 = pos + 9;
                        int pos2 = discogsData.indexOf('\"', pos1);
                        cover = discogsData.substring(pos1, pos2);
                    } catch (Exception e) {
                        // do nothing
                    }

                    if (!cover.equals("")) {
                        deliverCover(cover);
                        return;
                    }

                    // No service produced a URL; "" makes deliverCover post a null Bitmap.
                    deliverCover("");
                }


            }
        }).start();

    }

    /**
     * Order matters: brackets become parentheses before removeParentheses runs, and
     * removeNoiseWords runs last because it also drops the empty words left behind. Example:
     * "Artist - Song [Live] 01.mp3" becomes "Artist   Song (Live) 01", then "Artist Song (Live)
     * 01", then "Artist Song  01", then "Artist Song".
     */
    public String buildSearchQuery(String trackTitle) {
        trackTitle = sanitizeTitle(trackTitle);

        trackTitle = normalizeSpaces(trackTitle);

        trackTitle = removeParentheses(trackTitle);

        trackTitle = removeNoiseWords(trackTitle);

        return trackTitle;
    }


    /**
     * Blocks while fetching the image, so it has to run off the main thread, as loadCoverArt does.
     * Strings not starting with "http", failed connections and data BitmapFactory cannot decode
     * all yield a null Bitmap.
     */
    public void deliverCover(String coverUrl) {
        coverUrl = coverUrl.trim();

        Bitmap cover;

        if (coverUrl.startsWith("http")) {
            try {
                URL url = new URL(coverUrl);
                try (InputStream is = url.openConnection().getInputStream()) {
                    cover = BitmapFactory.decodeStream(is);
                }
            } catch (Exception e) {
                cover = null;
            }
        } else {
            cover = null;
        }

        final Bitmap finalCover = cover;
        // Posting to the main looper lets receivers touch views; the null check runs there, at
        // delivery time.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCoverLoaded(finalCover);
                }
            }
        });
    }

    /**
     * Follows at most one redirect (301, 302 or 303) and returns the body read as UTF-8, trimmed.
     * Any exception, including the one getInputStream throws for an error status, yields "".
     */
    private String downloadText(String urlString) {
        StringBuilder sb = new StringBuilder();
        HttpURLConnection connection = null;

        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            int responseCode = connection.getResponseCode();
            boolean redir = (responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                    responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                    responseCode == HttpURLConnection.HTTP_SEE_OTHER);

            if (redir) {
                String newUrl = connection.getHeaderField("Location");
                url = new URL(newUrl);
                connection.disconnect();
                connection = (HttpURLConnection) url.openConnection();
            }

            // For the first connection this call is ignored because getResponseCode already
            // connected; after a redirect it opens the new connection.
            connection.connect();
            InputStreamReader is = new InputStreamReader(connection.getInputStream(), Charsets.UTF_8);
            BufferedReader br = new BufferedReader(is);
            String read;

            while ((read = br.readLine()) != null) {
                sb.append(read);
                sb.append('\n');
            }

            br.close();
            is.close();
            connection.disconnect();
        } catch (Exception e) {
            // Disconnecting also closes the reader's stream.
            if (connection != null) connection.disconnect();
            return "";
        }

        // Drops the newline appended after the last line.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString().trim();
    }

    /**
     * Relies on Double.parseDouble, so besides plain digits it accepts forms such as "-3.5",
     * "1e5", "NaN" and "Infinity".
     */
    public static boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Maps every bracket kind to parentheses so removeParentheses sees one style, turns separators
     * and punctuation into spaces, and strips ".mp3" in just the three listed casings.
     */
    private static String sanitizeTitle(String title) {
        title = title.replace("[", "(");
        title = title.replace("]", ")");
        title = title.replace("{", "(");
        title = title.replace("}", ")");
        title = title.replace("-", " ");
        title = title.replace("#", " ");
        title = title.replace("*", " ");
        title = title.replace("\"", " ");
        title = title.replace("/", " ");
        title = title.replace("!", " ");
        title = title.replace("?", " ");
        title = title.replace("'", " ");
        title = title.replace("´", " ");
        title = title.replace(".mp3", "");
        title = title.replace(".MP3", "");
        title = title.replace(".Mp3", "");
        return title;
    }

    /**
     * Steps one character past each hit, so overlapping matches count: "aaa" with "aa" gives 2,
     * and "1.2.3" with "." gives 2.
     */
    private static int countOccurrences(String str, String sub) {
        int count = 0;

        for (int i = str.indexOf(sub); i >= 0; i++, i = str.indexOf(sub, i)) {
            count++;
        }

        return count;
    }

    /**
     * Splitting on single spaces turns runs of spaces into empty words, which the first check
     * skips.
     */
    private static String removeNoiseWords(String title) {
        String[] words = title.split(" ");
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < words.length; i++) {
            if (words[i].length() < 1) {
                continue;
            }

            int dotCount = countOccurrences(words[i], ".");

            if (words[i].length() > 8 && dotCount > 1) {
                continue;
            }

            // Dots are removed first, so "1.2.3" (tested as "123") and "04" both count as numbers
            // and are dropped.
            if (isNumeric(words[i].replace(".", ""))) {
                continue;
            }

            int aCount = countOccurrences(words[i], "@");

            if (words[i].length() > 8 && aCount > 0) {
                continue;
            }

            // A space goes before every kept word; the leading one is trimmed below.
            sb.append(" ");
            sb.append(words[i]);
        }

        title = sb.toString();
        title = title.trim();
        return title;
    }

    /**
     * Repeats until a pass changes nothing; each pass halves runs of spaces, e.g. "a    b" goes to
     * "a  b" and then "a b", and "(  x )" ends as "(x)".
     */
    private static String normalizeSpaces(String title) {
        String newTitle = title.replace("  ", " ");
        newTitle = newTitle.replace("( ", "(");
        newTitle = newTitle.replace(" )", ")");

        if (title.equals(newTitle)) {
            return newTitle;
        } else {
            return normalizeSpaces(newTitle);
        }
    }

    /**
     * The pattern matches a "(" through a ")" with no "(" between them, and each matched group is
     * then removed wherever it occurs. Example: "Song (Live) (2010)" becomes "Song  ", with the
     * spaces left for later steps.
     */
    public static String removeParentheses(String inStr) {
        String outStr = inStr;
        Pattern pattern = Pattern.compile("\\([^(]*\\)");
        Matcher matcher = pattern.matcher(inStr);
        ArrayList<String> parentheses = new ArrayList<String>();

        while (matcher.find()) {
            String parenthesis = matcher.group(0);
            parentheses.add(parenthesis);
        }

        for (String parenthesis : parentheses) {
            outStr = outStr.replace(parenthesis, "");
        }

        return outStr;
    }
}
