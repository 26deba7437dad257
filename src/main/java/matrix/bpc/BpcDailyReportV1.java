/*
 * Builds a daily summary of transaction-monitoring metrics from one MQL query over the bpc_report
 * entities, which returns a list of bpcprom metric rows per entity for the stime–etime window.
 * startByBpcDailyReport passes each non-empty list to getM3Sql under a normalized name. getM3Sql
 * folds the rows into systemHash, so entities that share a normalized name end up in one totals
 * map. Each systemHash entry then becomes an insert statement for bpc_daily_report, which is
 * printed to standard output and not sent. systemHash and num are static and reset at the start of
 * each run, so a second run wipes the first one's totals.
 */
package matrix.bpc;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.commands.ProtocolCommand;
import redis.clients.jedis.util.SafeEncoder;

import utils.MathFormulaUtil;

/**
 * 本类用于交易监控日报明细数据统计V1
 */
public class BpcDailyReportV1 {
    /**
     * Shared buffer for the one query parameter. startByBpcDailyReport clears it before packing,
     * so each run sends only the one-element array it has just written.
     */
    static MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
    /**
     * Totals per report name, kept across the calls of one run. Each value maps metric keys to
     * decimal strings. It also holds the derived keys duration_max, num, day_peak and succ_p.
     */
    static HashMap<Object, Map> systemHash = new HashMap<>();
    /**
     * Count of insert statements produced in this run. The summary treats systemHash.size() minus
     * this count as failures.
     */
    static Integer num = 0;

    /**
     * Command whose name on the wire is MQL. Jedis writes getRaw() as the command word, followed
     * by the query text, an options string and a MessagePack array of parameters.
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
     * 交易监控日报明细数据统计
     */
    public static void startByBpcDailyReport(String ip, String stime, String etime, Integer ms) {
        // Resetting both statics first keeps an earlier run's totals and success count out of this
        // run's statements and summary.
        systemHash.clear();
        num = 0;
        // The port is fixed at 11001, and ms is passed as the Jedis timeout in milliseconds.
        // try-with-resources closes the connection when the block ends, including after an
        // exception.
        try (Jedis jedis = new Jedis(ip,11001,ms)) {
            // Packs a one-element MessagePack array holding -1, which is bound to the "limit ?"
            // placeholder of the query below.
            packer.clear();
            packer.packArrayHeader(1);
            packer.packInt(-1);
            packer.close();

            // The reply is the raw bytes of a JSON document, and the rows are read from
            // message.data below.
            byte[] result = (byte[]) jedis.sendCommand(M3.MQL,("select id, name, bpcprom.time('"+stime+"','"+etime+"') from /matrix/entity/bpc_report limit ?").getBytes(),"meta=false,content=json".getBytes(),packer.toByteArray());

            // Decoded as UTF-8, the JSON reply's charset, which the "卍" suffix test below relies on.
            String odbValue = new String(result, StandardCharsets.UTF_8);
            JSONObject jsonData = JSONObject.parseObject(odbValue);
            // A reply without a message object makes the next line throw. The catch then reports
            // the error and the summary shows zero rows.
            JSONObject messgae = (JSONObject)jsonData.get("message");
            JSONArray data = messgae.getJSONArray("data");
            //遍历把相同上送名称的数据进行汇总
            for(int i=0;i<data.size();i++){
                // Rows whose bpcprom list is missing or empty are skipped and never create a
                // systemHash entry.
                List arr = data.getJSONObject(i).getJSONArray("bpcprom");
                if(arr != null && arr.size()>0){
                    String name = data.getJSONObject(i).get("name").toString();
                    // A name ending in the 卍 mark is cut to the text before its first underscore,
                    // so "pay_02卍" becomes "pay" and several such entities are totalled under one
                    // key. Other names are used as they are.
                    boolean contains = name.endsWith("卍");
                    if(contains){
                        String[] s = name.split("_");
                        name = s[0];
                    }
                    // getM3Sql continues from any totals already stored under this name.
                    getM3Sql(arr,name);
                }
            }
            //生成插入语句并输出
            for(Map.Entry<Object,Map> entry:systemHash.entrySet()){
                // The stored values are decimal strings, so each is parsed with Float.parseFloat,
                // and a missing key throws into the catch with the remaining entries unprinted.
                // The accumulated duration_avg is divided by num, which counts duration_avg rows,
                // so 120 over 4 gives 30. succ_p is divided by the same num. durationAvg is
                // rounded to 9 decimals in double math. succAvg is rounded through
                // Math.round(float), whose int result holds only while succAvg×1e9 stays below
                // about 2.147e9; for example 0.5 becomes 500000000 and then 0.5 again.
                Map value = entry.getValue();
                //计算总的平均时间
                float durationAvg = Float.parseFloat(value.get("duration_avg").toString())/Float.parseFloat(value.get("num").toString());
                //计算总的成功比例
                float succAvg = Float.parseFloat(value.get("succ_p").toString())/Float.parseFloat(value.get("num").toString());
                //把峰值的秒转成分钟
                Float peakVal=Float.parseFloat(value.get("day_peak").toString())/60;
                //合成插入语句
                String JedisArgs = "insert into /matrix/devops/report/bpc_daily_report (id, name, trans_count, succ_count, " +
                        "resp_count, duration_max, duration_avg, succ_avg, day_peak, peak) values (\""+"bpc:"+entry.getKey()+"\", " +
                        "\""+entry.getKey()+"\", \""+value.get("trans_count_total")+"\", \""+value.get("succ_count_total")+"\", " +
                        "\""+value.get("resp_count_total")+"\", \""+value.get("duration_max")+"\", \""+(float) (Math.round(durationAvg * 1E09D) / 1E09D)+"\", " +
                        "\""+Math.round(succAvg * 1E09F)/1E09F+"\", \""+value.get("day_peak")+"\", " +
                        "\""+peakVal+"\")";

                // num counts the statements built, so an exception part way through leaves num
                // below systemHash.size(), and the summary reports the gap as failures.
                num = num + 1;
                // The statement is only printed; nothing here sends it to the server.
                System.out.println(JedisArgs);
            }

        } catch (Exception e) {
            // An exception in the query, the parsing or the statement loop ends the run here. Rows
            // already folded stay in systemHash and count toward the summary.
            System.out.println(stime +": 交易监控月报明细数据统计--数值计算出错,请查询.");
            System.out.println(e);
        }finally {
            // Runs even after an exception. The failure count is the number of names folded in but
            // not turned into statements.
            System.out.println(stime +": 交易监控(BPC)月报明细数据统计完成,共有："+ systemHash.size() +" 条,成功："+ num +" 条,失败："+ (systemHash.size()-num) +" 条");
            System.out.println("-------------------- end --------------------");
            System.out.println("\n");
        }
    }
    /**
     * 交易监控明细数据汇总处理方法
     */
    public static void getM3Sql(List promedb,String name){
        // Each element of promedb is a list whose index 1 is a metric key and index 2 its value.
        // single gathers this call's results and at the end replaces the whole stored map for
        // name, so only keys that appear in this list carry over. For a new name, totals start
        // from this list alone. Otherwise the first occurrence of each key continues from the
        // stored total.
        try {
            HashMap<String, String> single = new HashMap<>();
            for (int i=0;i<promedb.size();i++){
                // An element with fewer than three items throws IndexOutOfBoundsException, and the
                // catch then stores nothing from this list.
                List tmp = (List)promedb.get(i);
                // The two halves differ only in where the first value of each key is combined
                // from: this row alone, or the stored map.
                if(systemHash.get(name) == null){
                    // First occurrence of this key in the list, so the raw value becomes the
                    // running total.
                    if(single.get(tmp.get(1)) == null){
                        String first = tmp.get(2).toString();
                        single.put(tmp.get(1).toString(),first);
                        // duration_max starts from the first duration_avg value, and num starts
                        // counting duration_avg rows at 1.
                        if(tmp.get(1).equals("duration_avg")){
                            single.put("duration_max",first);
                            single.put("num","1");
                        }
                        //计算昨日的峰值
                        if(tmp.get(1).equals("trans_count_total")){
                            // day_peak starts from the first trans_count_total value.
                            single.put("day_peak",first);
                            // succ_p needs a success count and a transaction count from the same
                            // list. Whichever arrives first is parked in succ_tmp or trans_tmp,
                            // and the second computes DivisionSting(success, transactions, 6). For
                            // example, succ_count_total 95 followed by trans_count_total 100 parks
                            // succ_tmp=95 and then stores DivisionSting("95","100",6).
                            String s = single.get("succ_tmp");
                            if(s!= null){
                                String t = first;
                                String succP = MathFormulaUtil.DivisionSting(s,t,6);
                                single.put("succ_p",succP);
                            }else{
                                single.put("trans_tmp",first);
                            }
                        }
                        if(tmp.get(1).equals("succ_count_total")){
                            // Mirror of the transaction case, with the parked transaction count as
                            // divisor.
                            String t = single.get("trans_tmp");
                            if(t!= null){
                                String s = first;
                                String succP = MathFormulaUtil.DivisionSting(s,t,6);
                                single.put("succ_p",succP);
                            }else{
                                single.put("succ_tmp",first);
                            }
                        }
                    }else{
                        // A later occurrence of the key is combined with the running total by
                        // ComputeSting.
                        String tb = single.get(tmp.get(1));
                        String val = MathFormulaUtil.ComputeSting(tb,tmp.get(2).toString());
                        single.put(tmp.get(1).toString(),val);
                        if(tmp.get(1).equals("duration_avg")){
                            String tmpVal = single.get("duration_max");
                            // duration_max keeps the CompareString result of the stored maximum
                            // and this row's duration_avg. num grows through ComputeSting with
                            // "1".
                            String maxVal = MathFormulaUtil.CompareString(tmpVal,tmp.get(2).toString());
                            single.put("duration_max",maxVal);
                            String tmpNum = single.get("num");
                            String valNum = MathFormulaUtil.ComputeSting(tmpNum,"1");
                            single.put("num",valNum);
                        }
                        //计算昨日的峰值
                        if(tmp.get(1).equals("trans_count_total")){
                            String day_peak_tmpVal = single.get("day_peak");
                            // day_peak keeps the CompareString result of the stored peak and this
                            // row's count, while trans_count_total itself accumulates.
                            String day_peak_maxVal = MathFormulaUtil.CompareString(day_peak_tmpVal,tmp.get(2).toString());
                            single.put("day_peak",day_peak_maxVal);
                            String s = single.get("succ_tmp");
                            // Parked values are never removed, so a later row pairs with the most
                            // recently parked counterpart. Each new pair adds its ratio onto
                            // succ_p, which is later divided by num.
                            if(s!= null){
                                String t = tmp.get(2).toString();
                                String succP = MathFormulaUtil.DivisionSting(s,t,6);
                                String tmpNum = single.get("succ_p");
                                String valSuccP = MathFormulaUtil.ComputeSting(tmpNum,succP);
                                single.put("succ_p",valSuccP);
                            }else{
                                single.put("trans_tmp",tmp.get(2).toString());
                            }
                        }
                        if(tmp.get(1).equals("succ_count_total")){
                            String t = single.get("trans_tmp");
                            if(t!= null){
                                String s = tmp.get(2).toString();
                                String succP = MathFormulaUtil.DivisionSting(s,t,6);
                                String tmpNum = single.get("succ_p");
                                String valSuccP = MathFormulaUtil.ComputeSting(tmpNum,succP);
                                single.put("succ_p",valSuccP);
                            }else{
                                single.put("succ_tmp",tmp.get(2).toString());
                            }
                        }
                    }
                }else{
                    // First occurrence in this list for a name with earlier totals, so the
                    // starting point is the value stored in systemHash. That is how totals carry
                    // across calls for names merged by the 卍 rule.
                    if(single.get(tmp.get(1)) == null){
                        //从systemHash拿值,需要处理下(从缓存中拿==我自己，否则直接以自己为准)
                        Map map = systemHash.get(name);
                        // A key missing from the stored map makes toString throw. The catch then
                        // drops this whole list, and the earlier totals stay in place.
                        String tn = map.get(tmp.get(1)).toString();//先找到需要转换的参数
                        String val = MathFormulaUtil.ComputeSting(tn,tmp.get(2).toString());
                        single.put(tmp.get(1).toString(),val);
                        // duration_max and num also continue from the stored map, so num counts
                        // duration_avg rows across every list merged under this name.
                        if(tmp.get(1).equals("duration_avg")){
                            String tmpVal = map.get("duration_max").toString();
                            String maxVal = MathFormulaUtil.CompareString(tmpVal,tmp.get(2).toString());
                            single.put("duration_max",maxVal);
                            String tmpNum = map.get("num").toString();//先取出来后填入
                            String valNum = MathFormulaUtil.ComputeSting(tmpNum,"1");
                            single.put("num",valNum);
                        }
                        //计算昨日的峰值
                        if(tmp.get(1).equals("trans_count_total")){
                            // day_peak continues from the stored peak.
                            String day_peak_tmpVal = map.get("day_peak").toString();
                            String day_peak_maxVal = MathFormulaUtil.CompareString(day_peak_tmpVal,tmp.get(2).toString());
                            single.put("day_peak",day_peak_maxVal);
                            // succ_tmp and trans_tmp are read from single, never from the stored
                            // map, so a pair must form within one list. The ratio is added onto
                            // the stored succ_p, and a missing stored succ_p throws.
                            String s = single.get("succ_tmp");
                            if(s!= null){
                                String t = tmp.get(2).toString();
                                String succP = MathFormulaUtil.DivisionSting(s,t,6);
                                String tmpNum = map.get("succ_p").toString();
                                String valSuccP = MathFormulaUtil.ComputeSting(tmpNum,succP);
                                single.put("succ_p",valSuccP);
                            }else{
                                single.put("trans_tmp",tmp.get(2).toString());
                            }
                        }
                        if(tmp.get(1).equals("succ_count_total")){
                            String t = single.get("trans_tmp");
                            if(t!= null){
                                String s = tmp.get(2).toString();
                                String succP = MathFormulaUtil.DivisionSting(s,t,6);
                                String tmpNum = map.get("succ_p").toString();
                                String valSuccP = MathFormulaUtil.ComputeSting(tmpNum,succP);
                                single.put("succ_p",valSuccP);
                            }else{
                                single.put("succ_tmp",tmp.get(2).toString());
                            }
                        }
                    }else{
                        // Repeat occurrences work as in the new-name case, because single already
                        // holds totals continued from the stored map.
                        String tb = single.get(tmp.get(1));//这个值出现的参数
                        String val = MathFormulaUtil.ComputeSting(tb,tmp.get(2).toString());
                        single.put(tmp.get(1).toString(),val);
                        if(tmp.get(1).equals("duration_avg")){
                            String tmpVal = single.get("duration_max");
                            String maxVal = MathFormulaUtil.CompareString(tmpVal,tmp.get(2).toString());
                            single.put("duration_max",maxVal);
                            String tmpNum = single.get("num");
                            String valNum = MathFormulaUtil.ComputeSting(tmpNum,"1");
                            single.put("num",valNum);
                        }
                        //计算昨日的峰值
                        if(tmp.get(1).equals("trans_count_total")){
                            String day_peak_tmpVal = single.get("day_peak");
                            String day_peak_maxVal = MathFormulaUtil.CompareString(day_peak_tmpVal,tmp.get(2).toString());
                            single.put("day_peak",day_peak_maxVal);
                            String s = single.get("succ_tmp");
                            if(s!= null){
                                String t = tmp.get(2).toString();
                                String succP = MathFormulaUtil.DivisionSting(s,t,6);
                                String tmpNum = single.get("succ_p");
                                String valSuccP = MathFormulaUtil.ComputeSting(tmpNum,succP);
                                single.put("succ_p",valSuccP);
                            }else{
                                single.put("trans_tmp",tmp.get(2).toString());
                            }
                        }
                        if(tmp.get(1).equals("succ_count_total")){
                            String t = single.get("trans_tmp");
                            if(t!= null){
                                String s = tmp.get(2).toString();
                                String succP = MathFormulaUtil.DivisionSting(s,t,6);
                                String tmpNum = single.get("succ_p");
                                String valSuccP = MathFormulaUtil.ComputeSting(tmpNum,succP);
                                single.put("succ_p",valSuccP);
                            }else{
                                single.put("succ_tmp",tmp.get(2).toString());
                            }
                        }
                    }
                }
            }
            // Reached only if every row was processed without an exception.
            systemHash.put(name,single);
        }catch (Exception e){
            System.out.println("交易监控月报明细数据统计-处理方法中存在误值.");
            System.out.println(e);
        }
    }

}
