/*
 * Parses a JSON string into an instance of clazz with fastjson.
 */
package utils;

import com.alibaba.fastjson.JSON;

public class FastJsonUtil {

    public static <T> T toBean(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }
}
