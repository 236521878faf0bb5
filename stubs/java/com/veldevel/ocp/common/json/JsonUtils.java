// Stand-in for the platform's JSON helpers, on JacksonFactory's mapper.
package com.veldevel.ocp.common.json;

import com.fasterxml.jackson.core.JsonProcessingException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public final class JsonUtils {

    private JsonUtils() {}

    public static String toJsonString(Object obj) {
        try {
            return JacksonFactory.jsonMapper().writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("cannot write json", e);
        }
    }

    /**
     * Gives null for empty or unreadable text.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        if (StringUtils.isBlank(json)) {
            return null;
        }
        try {
            return JacksonFactory.jsonMapper().readValue(json, type);
        } catch (JsonProcessingException e) {
            log.warn("cannot read json as {}: {}", type.getSimpleName(), e.getMessage());
            return null;
        }
    }
}
