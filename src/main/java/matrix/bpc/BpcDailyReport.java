/*
 * Computes the same per-system summary as BpcBasicReport, but takes the system names from a file.
 * It reads each system's rows from bpc_report as metric/value pairs and prints the insert
 * statements instead of sending them. startByBpcDailyReport reads and splits the name list,
 * queries each name and calls getM3Sql, which accumulates values per metric into the static
 * systemHash; the print loop then derives averages from that map.
 */
package matrix.bpc;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.commands.ProtocolCommand;
import redis.clients.jedis.util.SafeEncoder;

import utils.FilePath;
import utils.MathFormulaUtil;

public class BpcDailyReport {
	static MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
	static HashMap<Object, Map> systemHash = new HashMap();
	static Integer num = 0;

	public enum M3 implements ProtocolCommand {
		MQL;

		private final byte[] raw = SafeEncoder.encode(name());

		@Override
		public byte[] getRaw() {
			return raw;
		}

	}

	public static void startByBpcDailyReport(String ip, String filePath, String stime, String etime, Integer ms) {
		systemHash.clear();
		num = 0;
		try (Jedis jedis = new Jedis(ip, 11001, ms)) {
			packer.clear();
			packer.packArrayHeader(1);
			packer.packInt(-1);
			packer.close();

			String fileArr = FilePath.readJsonFile(filePath);
			// The file content is split on commas and newlines are removed from each piece, so the
			// text a,\nb\n yields the names a and b.
			String[] system = fileArr.split(",");
			
			for(int j = 0; j < system.length; j++) {
				String n = system[j].replace("\n", "");
				// Each name is matched against the id column, while the map key below comes from
				// the row's name field.
				byte[] result = (byte[]) jedis.sendCommand(M3.MQL,
						("select id, name, bpcprom.time('" + stime + "','" + etime + "') from /matrix/entity/bpc_report where id='" + n + "'").getBytes(), "meta=false,content=json".getBytes(),
						packer.toByteArray());
				String odbValue = new String(result);
				JSONObject jsonData = JSONObject.parseObject(odbValue);
				JSONObject messgae = (JSONObject) jsonData.get("message");
				JSONArray data = messgae.getJSONArray("data");
				List arr;
				for(int i = 0 ; i< data.size(); i++) {
					arr = data.getJSONObject(i).getJSONArray("bpcprom");
					if (arr != null && arr.size() > 0) {
						String name = data.getJSONObject(i).get("name").toString();
						getM3Sql(arr, name);
					}
				}
			}

	 		Iterator iter = systemHash.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				Map value = (Map) entry.getValue();
				// A system with no duration_avg rows has no num entry, so toString on null throws
				// and the catch ends the loop for all remaining systems.
				float durationAvg = Float.parseFloat(value.get("duration_avg").toString()) / Float.parseFloat(value.get("num").toString());
				String succAvg = MathFormulaUtil.formatByString(value.get("succ_count_total").toString(), value.get("trans_count_total").toString());
				Float peakVal = Float.parseFloat(value.get("day_peak").toString()) / 60;

				// The statement has the same shape as BpcBasicReport's insert but is only printed;
				// num counts the printed statements.
				String JedisArgs = "insert into /matrix/devops/report/bpc_daily_report (id, name, trans_count, succ_count, resp_count, duration_max, duration_avg, succ_avg, day_peak, peak, vtime) values (\"bpc:" +
						entry.getKey() + "\", \"" + entry.getKey() + "\", \"" +
						value.get("trans_count_total") + "\", \"" + value.get("succ_count_total") + "\", \"" + value.get("resp_count_total") + "\", \"" + value.get("duration_max") + "\", \"" +
						Math.round(durationAvg * 1000000000d) / 1000000000f + "\", \"" + succAvg  + "\", \"" +
						value.get("day_peak") + "\", \"" + peakVal  + "\", \"" + stime + "\")";
				
				num+=1;
				System.out.println(JedisArgs);
			}
		} catch (Exception e) {
			System.out.println(stime + ": 交易监控月报明细数据统计--数值计算出错,请查询.");
			System.out.println(e);
		} finally {
			System.out.println(stime + ": 交易监控(BPC)月报明细数据统计完成,共有：" + systemHash.size() + " 条,成功：" + num +" 条,失败：" + (systemHash.size()-num) +" 条");
			System.out.println("-------------------- end --------------------");
			System.out.println("\n");
		}
	}

	/**
	 * Each row is a list whose index 1 names a metric and whose index 2 holds its value. The first
	 * value of a metric is stored as it is, and later values are merged into it through
	 * MathFormulaUtil.ComputeSting.
	 */
	public static void getM3Sql(List promedb, String name) {
		try {
			HashMap<String, String> single = new HashMap();
			for (int i = 0; i < promedb.size(); i++) {
				List tmp = (List) promedb.get(i);

				if (single.get(tmp.get(1)) == null) {
					String first = tmp.get(2).toString();
					single.put(tmp.get(1).toString(), first);
					// duration_avg rows also seed duration_max and num, so num counts only
					// duration_avg rows; for example, three duration_avg rows and five
					// trans_count_total rows give a num of 3.
					if(tmp.get(1).equals("duration_avg")) {
						single.put("duration_max", first);
						single.put("num", "1");
					}
					// trans_count_total rows also track day_peak, which starts at the first value
					// and is then passed through CompareString with each later value.
					if(tmp.get(1).equals("trans_count_total")) {
						single.put("day_peak", first);
					}
				} else {
					String tb = single.get(tmp.get(1));
					String val = MathFormulaUtil.ComputeSting(tb, tmp.get(2).toString());
					single.put(tmp.get(1).toString(), val);
					
					if(tmp.get(1).equals("duration_avg")) {
						String tmpVal = single.get("duration_max");
						String maxVal = MathFormulaUtil.CompareString(tmpVal, tmp.get(2).toString());
						single.put("duration_max", maxVal);
						
						String tmpNum = single.get("num");
						String valNum = MathFormulaUtil.ComputeSting(tmpNum, "1");
						single.put("num", valNum);
					}
					if(tmp.get(1).equals("trans_count_total")) {
						String day_peak_tmpVal = single.get("day_peak");
						String day_peak_maxVal = MathFormulaUtil.CompareString(day_peak_tmpVal, tmp.get(2).toString());
						single.put("day_peak", day_peak_maxVal);
					}
				}
			}
			// The map is stored under the row's name, so a later system with the same name
			// replaces the earlier map.
			systemHash.put(name, single);
		} catch (Exception e) {
			// A row that is not a List or has fewer than three entries throws, and this call then
			// stores no map.
			System.out.println("交易监控月报明细数据统计-处理方法中存在误值.");
			System.out.println(e);
		}
	}
}
