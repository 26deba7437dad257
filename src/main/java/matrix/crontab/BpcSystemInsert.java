/*
 * Talks to a web API over HttpURLConnection. getSessionid posts the form-encoded login parameters
 * to url + loginurl and returns the "message" field of the JSON reply; doGetData sends a GET and
 * returns the raw body. Both read the body as UTF-8 through read, which disconnects the connection
 * after reading, whether reading succeeds or throws. A non-2xx status makes getInputStream throw
 * IOException, which reaches the caller.
 */
package matrix.crontab;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class BpcSystemInsert {

    // 登录web接口,返回会话id
    public String getSessionid(String url, String loginurl, String loginparam) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url + loginurl).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(loginparam.getBytes(StandardCharsets.UTF_8));
        }
        return JSONObject.parseObject(read(conn)).getString("message");
    }

    // GET请求,返回响应内容
    public String doGetData(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("GET");
        return read(conn);
    }

    private static String read(HttpURLConnection conn) throws IOException {
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }
}
