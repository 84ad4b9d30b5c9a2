package org.galnelia.daneko;

import java.util.Locale;

import oauth.signpost.basic.DefaultOAuthProvider;

public class Twitter {

    public static DefaultOAuthProvider getDefaultOAuthProvider() {
        if (Locale.getDefault().getCountry().equals(Locale.CHINA.getCountry())) {
            // sina (Chinese)
            return new DefaultOAuthProvider(
                    "http://api.t.sina.com.cn/oauth/request_token",
                    "http://api.t.sina.com.cn/oauth/access_token",
                    "http://api.t.sina.com.cn/oauth/authorize");
        } else {
            return new DefaultOAuthProvider("https://twitter.com/oauth/request_token",
                    "https://twitter.com/oauth/access_token",
                    "https://twitter.com/oauth/authorize");
        }
    }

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
            return String.format("http://api.t.sina.com.cn/statuses/destroy/%s.xml", id);
        } else {
            return String.format("https://api.twitter.com/1.1/statuses/destroy/%s.json", id);
        }
    }

    public static String getStatusesUpdate() {
        if (Locale.getDefault().getCountry().equals(Locale.CHINA.getCountry())) {
            // sina (Chinese)
            return "http://api.t.sina.com.cn/statuses/update.xml";
        } else {
            return "https://api.twitter.com/1.1/statuses/update.json";
        }
    }

    public static String getAccountVerifyCredentials() {
        if (Locale.getDefault().getCountry().equals(Locale.CHINA.getCountry())) {
            return "http://api.t.sina.com.cn/account/verify_credentials.xml";
        } else {
            return "https://api.twitter.com/1.1/account/verify_credentials.json";
        }
    }

    public static String getUpdateWithMedia() {
        if (Locale.getDefault().getCountry().equals(Locale.CHINA.getCountry())) {
            // sina (Chinese)
            return "http://api.t.sina.com.cn/statuses/upload.xml";
        } else {
            return "https://api.twitter.com/1.1/statuses/update_with_media.json";
        }
    }
}
