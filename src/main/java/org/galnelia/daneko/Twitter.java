/*
 * Supplies the OAuth endpoints, consumer credentials and REST addresses for posting, deleting and
 * verifying. Each method picks Sina's API when the default locale's country is China and Twitter's
 * otherwise. Every address passes through at, so one system property can point all of them at
 * another host. getContent unwraps gzip-encoded response bodies.
 */
package org.galnelia.daneko;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import oauth.signpost.basic.DefaultOAuthProvider;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class Twitter {
    /**
     * The system property daybook.twitter.url, when set, takes the place of an address's scheme
     * and host.
     */
    private static String at(String url) {
        String base = System.getProperty("daybook.twitter.url");
        // The pattern matches http or https and the host up to the first slash, so the path is
        // kept while base supplies scheme and host. base is used as a replacement string, so a
        // dollar sign or backslash in it is read specially.
        return base == null ? url : url.replaceFirst("^https?://[^/]+", base);
    }

    public static DefaultOAuthProvider getDefaultOAuthProvider() {
        // Only the country of the default locale is compared, so any language paired with China's
        // country code selects Sina.
        if (Locale.getDefault().getCountry().equals(Locale.CHINA.getCountry())) {
            // sina (Chinese)
            return new DefaultOAuthProvider(
                    at("https://api.t.sina.com.cn/oauth/request_token"),
                    at("https://api.t.sina.com.cn/oauth/access_token"),
                    at("https://api.t.sina.com.cn/oauth/authorize"));
        } else {
            return new DefaultOAuthProvider(at("https://twitter.com/oauth/request_token"),
                    at("https://twitter.com/oauth/access_token"),
                    at("https://twitter.com/oauth/authorize"));
        }
    }

    /**
     * The reply's body, decoded as gzip only when its Content-Encoding says gzip.
     */
    public static InputStream getContent(HttpResponse res) throws IOException {
        InputStream body = res.getEntity().getContent();
        Header encoding = res.getEntity().getContentEncoding();
        // contains also accepts values such as x-gzip; any other or missing encoding returns the
        // raw stream.
        return encoding != null && encoding.getValue().contains("gzip") ? new GZIPInputStream(body) : body;
    }

    /**
     * Uses the same locale test as the endpoints, so while the locale is unchanged the key matches
     * the provider that getDefaultOAuthProvider returns.
     */
    public static String getConsumerKey() {
        if (Locale.getDefault().getCountry().equals(Locale.CHINA.getCountry())) {
            // sina (Chinese)
            return "YOUR_WEIBO_CONSUMER_KEY";
        } else {
            return "YOUR_TWITTER_CONSUMER_KEY";
        }
    }

    public static String getConsumerSecret() {
        if (Locale.getDefault().getCountry().equals(Locale.CHINA.getCountry())) {
            // sina (Chinese)
            return "YOUR_WEIBO_CONSUMER_SECRET";
        } else {
            return "YOUR_TWITTER_CONSUMER_SECRET";
        }
    }

    public static String getStatusesDestroy(String id) {
        if (Locale.getDefault().getCountry().equals(Locale.CHINA.getCountry())) {
            // sina (Chinese)
            return String.format(at("https://api.t.sina.com.cn/statuses/destroy/%s.xml"), id);
        } else {
            // The id fills %s after at has run, e.g. id 123 gives a path ending in
            // destroy/123.json.
            return String.format(at("https://api.twitter.com/1.1/statuses/destroy/%s.json"), id);
        }
    }

    public static String getStatusesUpdate() {
        if (Locale.getDefault().getCountry().equals(Locale.CHINA.getCountry())) {
            // sina (Chinese)
            return at("https://api.t.sina.com.cn/statuses/update.xml");
        } else {
            return at("https://api.twitter.com/1.1/statuses/update.json");
        }
    }

    public static String getAccountVerifyCredentials() {
        if (Locale.getDefault().getCountry().equals(Locale.CHINA.getCountry())) {
            return at("https://api.t.sina.com.cn/account/verify_credentials.xml");
        } else {
            return at("https://api.twitter.com/1.1/account/verify_credentials.json");
        }
    }

    public static String getUpdateWithMedia() {
        if (Locale.getDefault().getCountry().equals(Locale.CHINA.getCountry())) {
            // sina (Chinese)
            return at("https://api.t.sina.com.cn/statuses/upload.xml");
        } else {
            return at("https://api.twitter.com/1.1/statuses/update_with_media.json");
        }
    }
}
