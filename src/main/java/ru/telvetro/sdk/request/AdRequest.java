/*
 * Serializable request value that a nested Builder fills field by field on a single AdRequest
 * instance and hands out from build. Every field starts as an empty string. build rejects a null
 * or empty content source with IllegalArgumentException, while the other fields may stay empty or
 * be set to null. The fields are private and have only getters, so values are set only through the
 * Builder.
 */
package ru.telvetro.sdk.request;

import android.text.TextUtils;

import java.io.Serializable;

public class AdRequest implements Serializable {

    private String contentSource = "";

    private String contentSourceDetail = "";

    private String androidId = "";

    private String advertisingId = "";

    private String referrer = "";

    public String getAndroidId() {
        return androidId;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public String getContentSource() {
        return contentSource;
    }

    public String getContentSourceDetail() {
        return contentSourceDetail;
    }

    public String getReferrer() {
        return referrer;
    }

    public static class Builder {

        private AdRequest request = new AdRequest();

        public Builder(String contentSource) {
            setContentSource(contentSource);
        }

        public Builder setAdvertisingId(String advertisingId) {
            request.advertisingId = advertisingId;
            return this;
        }

        public Builder setAndroidId(String androidId) {
            request.androidId = androidId;
            return this;
        }

        public Builder setContentSource(String contentSource) {
            request.contentSource = contentSource;
            return this;
        }

        public Builder setContentSourceDetail(String contentSourceDetail) {
            request.contentSourceDetail = contentSourceDetail;
            return this;
        }

        public Builder setReferrer(String referrer) {
            request.referrer = referrer;
            return this;
        }

        /**
         * Returns the same instance on every call, so a setter used after build changes a request
         * that was already returned.
         */
        public AdRequest build() throws IllegalArgumentException {
            if (TextUtils.isEmpty(request.contentSource)) {
                throw new IllegalArgumentException("contentSource can't be empty");
            }
            return request;
        }

    }

}
