/*
 * Static helpers that turn objects into JSON text and parse it back through Jackson, throwing on
 * invalid input.
 */
package com.zalvilor.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON与对象互相转换
 */
public class JsonUtils {

    /**
     * One shared mapper serves every call, so its settings apply to both directions.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String objectToJson(Object data) throws JsonProcessingException {
        return MAPPER.writeValueAsString(data);
    }

    public static <T> T jsonToPojo(String jsonData, Class<T> beanType) throws JsonProcessingException {
        return MAPPER.readValue(jsonData, beanType);
    }
}
