/*
 * Reads settings and file text from disk as UTF-8. conTransformMap loads user.properties from the
 * working directory and copies it into a new HashMap, one entry per property name. readJsonFile
 * returns a whole file as one string. A missing or unreadable file reaches the caller as an
 * IOException.
 */
package utils;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FilePath {

    // 读取工作目录下的user.properties配置(url, loginurl, loginparam)
    public Map<String, String> conTransformMap() throws IOException {
        Properties prop = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get("user.properties"), StandardCharsets.UTF_8)) {
            prop.load(reader);
        }
        Map<String, String> map = new HashMap<>();
        for (String key : prop.stringPropertyNames()) {
            map.put(key, prop.getProperty(key));
        }
        return map;
    }

    // 读取文件内容(UTF-8)
    public static String readJsonFile(String filePath) throws IOException {
        return new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8);
    }
}
