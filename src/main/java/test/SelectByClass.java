/*
 * Command-line probe that sends one MQL query for a fixed alert id to the host given as the first
 * argument, then prints the query, the raw reply and the reply's message.data array.
 */
package test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.commands.ProtocolCommand;
import redis.clients.jedis.util.SafeEncoder;

public class SelectByClass {

    static MessageBufferPacker packer= MessagePack.newDefaultBufferPacker();

    public enum M3 implements ProtocolCommand {
        MQL;
        private final byte[] raw;

        private M3() {
            this.raw = SafeEncoder.encode(this.name());
        }

        public byte[] getRaw() {
            return this.raw;
        }

    }

    public static void main(String[] args) {
        // With no arguments this throws before the try below, so the catch does not handle it.
        String ip = args[0];
        String n = "9998227715434957458";
        try {
           // A timeout of 1200000 ms is 20 minutes.
           Jedis jedis = new Jedis(ip, 11001, 1200000); //延时要久一点
            packer.packArrayHeader(1);
            packer.close();
           // The id is spliced into the query as a quoted literal, and no parameter array follows
           // the options string.
           byte[] result = (byte[]) jedis.sendCommand(M3.MQL, ("select id from /matrix/devops/alerts_status where id='" + n + "'").getBytes(), "meta=false,content=json".getBytes());
            System.out.println("select id from /matrix/devops/alerts_status where id = '" + n + "'");
           String odbValue = new String(result);
            System.out.println("odbValue的值: " + odbValue);
           JSONObject jsonData = JSONObject.parseObject(odbValue);
            JSONObject messgae = (JSONObject) jsonData.get("message");
            JSONArray data = messgae.getJSONArray("data");
           System.out.println("获取的数据 ： " + data);
            }catch (Exception e) {
            System.out.println(e);
            }

    }
}
