/*
 * Builds monthly batch-run statements from a comma-separated list of names read from filePath.
 * Each name is queried in pcl_report as id "pcl:"+name within the stime–etime window. Every
 * returned version becomes a PclEntry, and getPclMonthlyData merges the versions per id into
 * systemHash. Each merged entry then gets an alert count and becomes an insert statement for
 * pcl_monthly_report, which is printed and not sent. systemHash and num are static and cleared at
 * the start of each run.
 */
package matrix.pcl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import entity.PclEntry;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.commands.ProtocolCommand;
import redis.clients.jedis.util.SafeEncoder;

import utils.DateUtil;
import utils.FastJsonUtil;
import utils.FilePath;
import utils.MathFormulaUtil;

/**
 * 本类用于批处理运行月报数据统计
 * 该程序用于统计pcl类型的每月运行情况
 */
public class PclMonthlyReport {
    static MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
    /**
     * One merged entry per pcl_report id. The text after the key's first colon is used as the
     * report name.
     */
    static HashMap<String, PclEntry> systemHash = new HashMap<>();
    /**
     * Count of statements built. The summary reports systemHash.size() minus this count as
     * failures.
     */
    static Integer num = 0;

    /**
     * Command whose name on the wire is MQL, sent by Jedis ahead of the query, the options and the
     * packed parameters.
     */
    public enum M3 implements ProtocolCommand {
        MQL;
        private final byte[] raw;

        M3() {
            raw = SafeEncoder.encode(name());
        }

        public byte[] getRaw() {
            return raw;
        }
    }

    /**
     * 批处理运行月报数据统计
     */
    public static void startByPclMonthlyReport(String ip, String filePath, String stime, String etime, Integer ms) {
        systemHash.clear();
        num = 0;
        // The port is fixed at 11001, and ms is the timeout in milliseconds. The connection closes
        // when the try block ends.
        try (Jedis jedis = new Jedis(ip,11001,ms)) {
            packer.packArrayHeader(1);
            packer.packInt(-1);
            packer.close();

            //获取文件字符串
            String fileArr = FilePath.readJsonFile(filePath);
            // Names are split on commas only. Line breaks are removed below but spaces are kept,
            // so "a, b" queries the id "pcl: b".
            String[] system = fileArr.split(",");

            for(int j=0;j<system.length;j++){
                String n = system[j].replace("\n","");

                //查询时间范围内的运行数据
                byte[] result = (byte[]) jedis.sendCommand(M3.MQL,("select id, name, stime, etime, task_consume from /matrix/devops/report/pcl_report where id=? and stime >= ? and etime <= ? with version").getBytes(),"meta=false,content=json".getBytes(),params("pcl:"+n, stime, etime));

                //获取返回的数据进行格式化输出
                String odbValue = new String(result);
                // A reply without message or data throws, and the catch ends the whole run,
                // skipping the remaining names and the statement loop.
                JSONObject jsonData = JSONObject.parseObject(odbValue);
                JSONObject messgae = (JSONObject)jsonData.get("message");
                JSONArray data = messgae.getJSONArray("data");
                for(int i=0;i<data.size();i++){
                    //把PCL类型json转成实体类进行计算
                    PclEntry pclEntry = FastJsonUtil.toBean(data.get(i).toString(),PclEntry.class);
                    // Merging on the row's own id combines all versions of one run into a single
                    // entry.
                    getPclMonthlyData(pclEntry,pclEntry.getId());
                }
            }

            //生成运行月报的插入语句
            for(Map.Entry<String, PclEntry> entry:systemHash.entrySet()){
                PclEntry value = entry.getValue();
                //把时间从零时区转北京时间
                String st = DateUtil.getUTCToBJ(value.getStime());
                String et = DateUtil.getUTCToBJ(value.getEtime());

                // For a key like "pcl:job1", names[1] is "job1". A key without a colon throws
                // ArrayIndexOutOfBoundsException and ends the run in the catch.
                String[] names = entry.getKey().split(":");
                //查询告警表统计告警数量
                byte[] res = (byte[]) jedis.sendCommand(M3.MQL,("select biz from /matrix/devops/alert where biz = ? and day = ? and status!='12'").getBytes(),"meta=false,content=json".getBytes(),params(names[1], stime));
                // The alert count is the number of returned rows whose biz is the name, whose day
                // equals stime and whose status is not '12'. It is written into the status column.
                JSONObject jd = (JSONObject)JSONObject.parseObject(new String(res)).get("message");
                JSONArray d = jd.getJSONArray("data");

                // id is "m" plus the stored key, for example "mpcl:job1", and vtime is the run's
                // stime.
                String JedisArgs = "insert into /matrix/devops/report/pcl_monthly_report (id, name, stime, etime, task_consume, status, vtime) values " +
                        "(\""+"m"+entry.getKey()+"\", \""+names[1]+"\", \""+st+"\", \""+et+"\", \""+value.getTask_consume()+"\", " +
                        "\""+d.size()+"\", \""+stime+"\")";

                num = num + 1;
                // Printed to standard output only; nothing is sent to the server.
                System.out.println(JedisArgs);
            }
        } catch (Exception e) {
            System.out.println(stime +": 批处理运行月报统计-计算数值有误，请查询mql语句.");
            System.out.println(e);
        }finally {
            // Runs even after an exception, so entries merged before a failure are counted as
            // failed.
            System.out.println(stime +": 批处理(PCL)运行月报数据统计完成,共有："+ systemHash.size() +"  条,成功："+ num +" 条,失败："+ (systemHash.size()-num) +" 条");
            System.out.println("-------------------- end --------------------");
            System.out.println("\n");
        }

    }

    /**
     * Packs the values in order as one MessagePack array for the query's ? placeholders, writing
     * null as nil. A fresh packer per call keeps the arguments of separate queries apart.
     */
    private static byte[] params(String... values) throws IOException {
        MessageBufferPacker p = MessagePack.newDefaultBufferPacker();
        p.packArrayHeader(values.length);
        for (String v : values) {
            if (v == null) {
                p.packNil();
            } else {
                p.packString(v);
            }
        }
        p.close();
        return p.toByteArray();
    }

    /**
     * 批处理运行月报统计-对比传值处理方法
     */
    public static void getPclMonthlyData(PclEntry pclEntry,String id){
        try {
            // The first row for an id is stored as is. Later rows are merged into the incoming
            // object, which then replaces the stored one.
            if(systemHash.get(id) == null){
                systemHash.put(id,pclEntry);
            }else{
                //先比较大小
                PclEntry tmp = systemHash.get(id);
                //开始时间
                String timeToTiny = DateUtil.getTimeToTiny(tmp.getStime(),pclEntry.getStime());
                //结束时间
                String timeToBig = DateUtil.getTimeToBig(tmp.getEtime(),pclEntry.getEtime());
                //两则赋值以后才是最大，最小值，
                pclEntry.setStime(timeToTiny);
                // The incoming entry takes the getTimeToTiny start and the getTimeToBig end of the
                // stored and new values, so earlier versions' times carry forward.
                pclEntry.setEtime(timeToBig);
                //消耗任务数相加，不能用浮点
                String bigVal = MathFormulaUtil.ComputeSting(tmp.getTask_consume(),pclEntry.getTask_consume());
                // task_consume is combined as strings by ComputeSting.
                pclEntry.setTask_consume(bigVal);
            }
            // In the first case this stores the same object again.
            systemHash.put(id,pclEntry);
        }catch (Exception e){
            // An exception leaves the stored entry unchanged, so this row's values are dropped.
            System.out.println("批处理运行月报统计-处理方法中存在误值.");
            System.out.println(e);
        }
    }
}
