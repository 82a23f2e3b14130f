package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.DescriptionFilter;

/**
 * Ready-made description filters.
 */
public final class SimpleFilter {

    private SimpleFilter() {
    }

    /**
     * Matches the services with the given service id.
     */
    public static class ServiceIdFilter extends DescriptionFilter {

        public ServiceIdFilter(String sid) {
            setSid(sid);
        }
    }
}
