// Stand-in for the platform's Jackson factory: one shared mapper with the Java time module.
package com.veldevel.ocp.common.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

public final class JacksonFactory {

    private static final ObjectMapper JSON_MAPPER = JsonMapper.builder().findAndAddModules().build();

    private JacksonFactory() {}

    public static ObjectMapper jsonMapper() {
        return JSON_MAPPER;
    }
}
