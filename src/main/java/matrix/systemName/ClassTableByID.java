/*
 * Finds which system names are missing from the bpc_basic table and inserts them, and lists a
 * table's distinct ids, by sending a custom MQL command over Jedis with a query, an options string
 * and a MessagePack parameter array, then reading message.data from the JSON reply. Each call
 * opens its own connection, and the static packer is shared across calls.
 */
package matrix.systemName;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.commands.ProtocolCommand;
import redis.clients.jedis.util.SafeEncoder;

public class ClassTableByID {

    static MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();

    /**
     * Jedis sends getRaw() as the command name, so each call issues the literal MQL.
     */
    public enum M3 implements ProtocolCommand {
        MQL;
        private final byte[] raw = SafeEncoder.encode(name());

        @Override
        public byte[] getRaw() {
            return this.raw;
        }
    }


    public static void setClassNameByInsert(final String ip, final JSONArray arrNames, final Integer ms) {
        Integer newNum = 0;  //新增(插入)系统计数
        Integer oldNum = 0;   //数据表中原有系统计数
        // Any exception, including one from connecting to port 11001 with ms as the timeout, is
        // caught below, and finally still prints the counts reached so far.
        try (Jedis jedis = new Jedis(ip, 11001, ms)) {
            packer.packArrayHeader(1);
            packer.packInt(-1);
            packer.close();
            for (int i = 0; i < arrNames.size(); i++) {
                // A non-String element throws ClassCastException, which ends the loop for all
                // remaining names.
                String n = (String) arrNames.get(i);
                byte[] result = (byte[]) jedis.sendCommand(M3.MQL, "select count(id) as count from /matrix/devops/report/bpc_basic where id = ?".getBytes(), "meta=false,content=json".getBytes(), packParams(n));
                String odbValue = new String(result);
                JSONObject jsonData = JSONObject.parseObject(odbValue);
                JSONObject messgae = (JSONObject) jsonData.get("message");
                JSONArray data = messgae.getJSONArray("data");
                // An empty data array or a zero count means the id is absent; only then is the
                // name inserted, as both id and name.
                if (data.size() == 0 || data.getJSONObject(0).getIntValue("count") == 0) {  //系统在数据表中不存在才插入,否则不插入(过滤重复)
                    String JedisArgs = "insert into /matrix/devops/report/bpc_basic (id, name) values (?, ?)";
                    jedis.sendCommand(M3.MQL, JedisArgs.getBytes(), "meta=false,content=json".getBytes(), packParams(n, n));
                    newNum += 1;
                } else {
                    oldNum += 1;
                }
            }
        } catch (Exception e) {
            System.out.println(e);
        } finally {
            System.out.println("本次查询结果 [ 共有: " + arrNames.size() + " 个系统, 其中数据表中有: " + oldNum + " 个系统, 新增(插入): " + newNum + " 个系统(数据) ]");
        }
    }

    /**
     * Uses a fresh packer per call, so these parameters never mix with the shared one; the values
     * fill the ? placeholders in order, so packParams(n, n) gives a two-element array.
     */
    private static byte[] packParams(String... values) throws IOException {
        MessageBufferPacker params = MessagePack.newDefaultBufferPacker();
        params.packArrayHeader(values.length);
        for (String value : values) {
            params.packString(value);
        }
        params.close();
        return params.toByteArray();
    }

    public static List getById(final String ip, final String className, final Integer ms) {
        List arr = new ArrayList();
        try (Jedis jedis = new Jedis(ip, 11001, ms)) {
            // Clearing first leaves only the one-element array [-1] in the shared buffer, sent as
            // the limit parameter.
            packer.clear();
            packer.packArrayHeader(1);
            packer.packInt(-1);
            packer.close();
            byte[] result = (byte[]) jedis.sendCommand(M3.MQL, ("select distinct id from " + className + " limit ?").getBytes(), "meta=false,content=json".getBytes(), packer.toByteArray());
            String odbValue = new String(result);
            JSONObject jsonData = JSONObject.parseObject(odbValue);
            JSONObject messgae = (JSONObject) jsonData.get("message");
            JSONArray data = messgae.getJSONArray("data");
            // On a failure, the list returned holds whatever ids were added before it, possibly
            // none.
            for (int i = 0; i < data.size(); i++) {
                arr.add(i, data.getJSONObject(i).get("id"));
            }
        } catch (Exception e) {
            System.out.println(e);
        }
        return arr;
    }

}
