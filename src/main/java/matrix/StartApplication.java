/*
 * Reads the command-line arguments and starts one of three jobs. -bpc and -pcl fetch a list of
 * names through ClassTableByID.getById and pass it, with a one-day time window, to BpcBasicReport
 * or PclMonthlyReportV. -crontab gets a session id, runs a server-side script through
 * BpcSystemInsert and inserts the names that the script returns. The second argument is the target
 * IP and the third a timeout in milliseconds; any other input prints the usage text.
 */
package matrix;

import com.alibaba.fastjson.JSONArray;

import java.util.List;
import java.util.Map;

import matrix.bpc.BpcBasicReport;
import matrix.crontab.BpcSystemInsert;
import matrix.pcl.PclMonthlyReportV;
import matrix.systemName.ClassTableByID;

import org.json.JSONObject;

import utils.DateUtil;
import utils.FilePath;

public class StartApplication {
	public static void main(String[] args) {
		// The length check runs first, so an empty argument array prints the help text instead of
		// failing on args[0].
		if(args.length == 0 || args[0].equals("-help")) {
			System.out.println("综合批处理程序参数：");
	  		System.out.println("  -- 按当前时间统计: 1、运行统计程序的指令: -pcl, 2、目标IP, 3、超时时间：单位/ms");
			System.out.println("  -- 按指定时间统计: 1、运行统计程序的指令: -pcl, 2、目标IP, 3、超时时间：单位/ms, 4、自定义时间：yyyy-MM-dd");

			System.out.println("交易监控程序参数：");
	  		System.out.println("  -- 按当前时间统计: 1、运行统计程序的指令: -bpc, 2、目标IP, 3、超时时间：单位/ms");
			System.out.println("  -- 按指定时间统计: 1、运行统计程序的指令: -bpc, 2、目标IP, 3、超时时间：单位/ms, 4、自定义时间：yyyy-MM-dd");
		} else if(args[0].equals("-bpc") && args.length > 2) {
			// A third argument that is not an integer makes Integer.parseInt throw
			// NumberFormatException, and this branch does not catch it.
			List bpcNames = ClassTableByID.getById(args[1], "/matrix/devops/report/bpc_basic", Integer.parseInt(args[2]));
			// With exactly four arguments, the fourth is a yyyy-MM-dd day and the window runs from
			// its 00:00:00 to its 23:59:59. With three, or more than four, arguments the window
			// comes from the startTime and endTime entries of DateUtil.getYesterdayTime().
			if(args.length == 4) {
				BpcBasicReport.startByBpcDailyReport(args[1], bpcNames, args[3] + " 00:00:00", args[3] + " 23:59:59", Integer.parseInt(args[2]));
			} else {
				Map map = DateUtil.getYesterdayTime();
				BpcBasicReport.startByBpcDailyReport(args[1], bpcNames, map.get("startTime").toString(), map.get("endTime").toString(), Integer.parseInt(args[2]));
			}
		} else if(args[0].equals("-pcl") && args.length > 2) {
			List pclNames = ClassTableByID.getById(args[1], "/matrix/devops/report/pcl_report", Integer.parseInt(args[2]));
			/** 按指定时间统计 */
			if(args.length == 4) {
				PclMonthlyReportV.startByPclMonthlyReport(args[1], pclNames, args[3] + " 00:00:00", args[3] + " 23:59:59", Integer.parseInt(args[2]));
			} 
			/** 按当前时间统计 */
			else {
				Map map = DateUtil.getYesterdayTime();
				PclMonthlyReportV.startByPclMonthlyReport(args[1], pclNames, map.get("startTime").toString(), map.get("endTime").toString(), Integer.parseInt(args[2]));
			}
		} else if(args[0].equals("-crontab") && args.length > 2) {
			try {
				FilePath fPath = new FilePath();
				// The url, loginurl and loginparam entries of this map drive both the session
				// request and the script call below.
				Map<String, String> use = fPath.conTransformMap();

				BpcSystemInsert bps = new BpcSystemInsert();
				String key = bps.getSessionid(use.get("url"), use.get("loginurl"), use.get("loginparam"));
				
				BpcSystemInsert bpl = new BpcSystemInsert();
				// The session id from getSessionid is passed as the sessionid query parameter of
				// the script request.
				String result = bpl.doGetData(use.get("url") + "/script/exec/js?&issys=true&filepath=/klb/crontabSystem.js&sessionid=" + key);

				JSONObject res = new JSONObject(result);
				// The reply's message field is itself JSON text, parsed here as an array; an empty
				// array means nothing is inserted.
				JSONArray arrNames = JSONArray.parseArray(res.get("message").toString());
				if(arrNames.size() > 0) {
					ClassTableByID.setClassNameByInsert(args[1], arrNames, Integer.parseInt(args[2]));
				}
			} catch (Exception e) {
				// Any failure in the session request, the script call or the parsing ends up here,
				// and the message asks for the user.properties settings to be updated.
				System.out.println("需更新user.properties配置信息");
				System.out.println(e);
			}
		} else {
			// Unknown commands, and -bpc, -pcl or -crontab with fewer than three arguments, all
			// fall through to the same usage text as -help.
			System.out.println("综合批处理程序参数：");
	  		System.out.println("  -- 按当前时间统计: 1、运行统计程序的指令: -pcl, 2、目标IP, 3、超时时间：单位/ms");
			System.out.println("  -- 按指定时间统计: 1、运行统计程序的指令: -pcl, 2、目标IP, 3、超时时间：单位/ms, 4、自定义时间：yyyy-MM-dd");

			System.out.println("交易监控程序参数：");
	  		System.out.println("  -- 按当前时间统计: 1、运行统计程序的指令: -bpc, 2、目标IP, 3、超时时间：单位/ms");
			System.out.println("  -- 按指定时间统计: 1、运行统计程序的指令: -bpc, 2、目标IP, 3、超时时间：单位/ms, 4、自定义时间：yyyy-MM-dd");
		}
	}
}
