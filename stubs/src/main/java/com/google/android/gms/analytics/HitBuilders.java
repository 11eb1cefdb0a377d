// Stand-in for Google Analytics' HitBuilders (see GoogleAnalytics): a screen view hit that takes
// its campaign fields from a URL's utm parameters, under Google Analytics' own parameter names.
package com.google.android.gms.analytics;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class ScreenViewBuilder {
        private final Map<String, String> params = new HashMap<>();

        public ScreenViewBuilder() {
            params.put("&t", "screenview");
        }

        public ScreenViewBuilder setCampaignParamsFromUrl(String url) {
            Uri uri = Uri.parse(url);
            String[][] names = {{"utm_campaign", "&cn"}, {"utm_source", "&cs"}, {"utm_medium", "&cm"},
                    {"utm_term", "&ck"}, {"utm_content", "&cc"}, {"gclid", "&gclid"}};
            for (String[] name : names) {
                String value = uri.isHierarchical() ? uri.getQueryParameter(name[0]) : null;
                if (value != null) {
                    params.put(name[1], value);
                }
            }
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }
}
