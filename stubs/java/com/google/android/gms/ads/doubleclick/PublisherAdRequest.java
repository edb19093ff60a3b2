// Stand-in for Google Mobile Ads' PublisherAdRequest: ads need Google's ad servers, which can't be had
// here. The request only keeps the custom targeting (key -> value) it was built with, so it can be
// logged and inspected; nothing is sent anywhere.
package com.google.android.gms.ads.doubleclick;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PublisherAdRequest {
    /** The error an ad view reports when no ad is available for a request. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private final Map<String, String> customTargeting;

    private PublisherAdRequest(Map<String, String> customTargeting) {
        this.customTargeting = Collections.unmodifiableMap(new LinkedHashMap<>(customTargeting));
    }

    public Map<String, String> getCustomTargeting() {
        return customTargeting;
    }

    public static final class Builder {
        private final Map<String, String> customTargeting = new LinkedHashMap<>();

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.put(key, value);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(customTargeting);
        }
    }
}
