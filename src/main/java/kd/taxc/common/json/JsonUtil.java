/*
 * Parses JSON into typed objects through one shared Jackson mapper.
 */
package kd.taxc.common.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonUtil {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            // The checked Jackson exception is wrapped unchecked, so callers need no try block.
            throw new IllegalArgumentException(e);
        }
    }
}
