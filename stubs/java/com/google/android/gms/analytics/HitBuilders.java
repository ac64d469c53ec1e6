// Stand-in for Google Play services analytics (see GoogleAnalytics): builders that put their
// fields into the hit's map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class HitBuilder<T extends HitBuilder<T>> {

        /**
         * Keys are stored without the leading & that Google Analytics' builders put on each
         * parameter name, such as &ec, and no hit type is set, unlike the library.
         */
        private final Map<String, String> map = new HashMap<String, String>();

        @SuppressWarnings("unchecked")
        T put(String key, Object value) {
            map.put(key, String.valueOf(value));
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(map);
        }
    }

    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
    }

    public static class TimingBuilder extends HitBuilder<TimingBuilder> {

        public TimingBuilder setCategory(String category) {
            return put("utc", category);
        }

        public TimingBuilder setValue(long value) {
            return put("utt", value);
        }

        public TimingBuilder setVariable(String variable) {
            return put("utv", variable);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {

        public EventBuilder setCategory(String category) {
            return put("ec", category);
        }

        public EventBuilder setAction(String action) {
            return put("ea", action);
        }

        public EventBuilder setLabel(String label) {
            return put("el", label);
        }

        public EventBuilder setValue(long value) {
            return put("ev", value);
        }
    }

    public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {

        public ExceptionBuilder setDescription(String description) {
            return put("exd", description);
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            return put("exf", fatal);
        }
    }
}
