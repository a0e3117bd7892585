/*
 * Sends remote-control commands to charge points over their open channels and keeps reservation,
 * configuration and solar settings in the database and Redis hashes in step with what is sent.
 * Each outgoing command is an OCPP-J call frame of the form [2, messageId, action, payload] with a
 * random message id. Start, quota and stop commands first look up the pile record and the live
 * channel. They store pending command info under chargeId_msgId through CommonManager and write
 * the frame only when checkChargeCmd accepts that id. Reservation methods share the ReserveNow
 * table: creating or changing one first cancels and expires the other Accepted reservations on the
 * same connector, and timed G_SetTime windows are checked for overlap. Timestamps are strings in
 * the pattern yyyy-MM-dd'T'HH:mm:ss.SSS'Z', parsed and formatted in the JVM default zone, and
 * results are OCPPEUM strings chosen by a language code.
 */
package com.talvonor.chat.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talvonor.chat.dao.BaseChatDao;
import com.quarano.utils.OCPPEUM;
import com.quarano.utils.OCPPUtils;
import com.pelrolio.constant.ChargeSessionUtil;

import io.netty.channel.Channel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.annotation.Resource;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.BoundHashOperations;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 普通用户管理
 **/
@Service
public class UserManager {
	/**
	 * Holds the Redis hashes used as shared state: pile records, per-connector status and orders,
	 * sent-command and config records, each under a table name built by OCPPUtils.getPrefixTable.
	 */
	@Resource
	private StringRedisTemplate redisTemplate;
	@Resource
	private OrderManager orderManager;
	/**
	 * Supplies the pending-command bookkeeping (addCmdInfo, checkChargeCmd), the transaction id
	 * counter, the config key map and the Calendar used for a charger's current time.
	 */
	@Resource
	private CommonManager commonManager;
	/**
	 * Runs SQL with positional ? arguments; callers treat an executeSql result above 0 as success.
	 */
	@Resource
	private BaseChatDao baseChatDao;
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	/**
	 * 启动充电指令
	 */
	public String startTrasactionCmd(String userId,String chargeId,int connectorId,String type,String cKey,Integer cValue,String lan) throws Exception {
		// The connector is normalized first because the status key, the order key and the payload
		// all use this value.
		connectorId = connectorId == 0 ? 1 : connectorId;//connectorId 为 0 时按 1 处理
		// The channel is checked before the pile record, so an offline charger reports offline
		// even when it has no pile entry.
		Channel session=ChargeSessionUtil.getWebSocket(chargeId);
		if (session == null)
			return OCPPEUM.OCPP_OFFLINE.getResp(lan);
		Object pile = redisTemplate.opsForHash().get(OCPPUtils.getPrefixTable("charge_pile"),chargeId);
		// An empty string stored for the pile counts as missing, the same as null.
		if (pile == null || pile.equals(""))//设备不存在
			return OCPPEUM.OCPP_PILE_NO.getResp(lan);
		// 检测充电状态
		Object statusObj = redisTemplate.opsForHash().get(OCPPUtils.getPrefixTable("charge_status"), chargeId + "_" + connectorId);
		// Only the exact status Charging blocks a start; any other status, or none, lets it
		// through. Status is keyed chargeId_connectorId, e.g. CP01_1.
		if (statusObj != null && statusObj.equals("Charging")) {
			return OCPPEUM.OCPP_IS_CHARGING.getResp(lan);
		}
		// Builds the call frame; serialized it reads like
		// [2,"4821","RemoteStartTransaction",{"connectorId":1,"idTag":"CP01"}], with the id sent
		// as a string.
		JSONArray jsArr = new JSONArray();
		jsArr.add(2);
		// msgId is in 0–9999, and the same number forms keyId, so the stored command info can be
		// found later under chargeId_msgId.
		int msgId=new Random().nextInt(10000);
		jsArr.add(msgId + "");
		jsArr.add("RemoteStartTransaction");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("connectorId", connectorId);
		// idTag carries the charger id, not the user id.
		map.put("idTag", chargeId);
		jsArr.add(map);
		String keyId=chargeId+"_"+msgId;
		JSONObject cmdObj=new JSONObject();
		cmdObj.put("status", "notify");
		cmdObj.put("userId", userId);
		cmdObj.put("connectorId", connectorId);
		cmdObj.put("type", type);
		// Command info (status notify, user, connector, type) is stored before the repeat check
		// runs.
		commonManager.addCmdInfo(keyId, cmdObj.toJSONString());
		//添加充电指令订单
		JSONObject jsOrder=new JSONObject();
		jsOrder.put("userId", userId);
		jsOrder.put("type", type);
		jsOrder.put("cKey", cKey);
		jsOrder.put("cValue", cValue);
		// The order is kept per connector, so a new start overwrites any earlier order stored for
		// the same chargeId_connectorId.
		redisTemplate.opsForHash().put(OCPPUtils.getPrefixTable("charge_charging_order"), chargeId + "_" + connectorId, jsOrder.toJSONString());
		logger.info("=======发送充电指令======="+jsArr.toJSONString());
		// When checkChargeCmd rejects this chargeId and msgId pair, nothing is written to the
		// channel, and the entries stored above are left in place.
		if(!commonManager.checkChargeCmd(chargeId,msgId+"")){
			return OCPPEUM.OCPP_REPEAT_SEND.getResp(lan);
		}
		session.writeAndFlush(jsArr.toJSONString());
		return OCPPEUM.OCPP_CMD_SEND_SUCCESS.getResp(lan);
	}
	/**
	 * cKey:         类型控制
	 * cValue:       相关数值
	 */
	public String transactionBySome(String userId,String chargeId,String ckey,String cValue,int connectorId,String lan) throws Exception {
		connectorId = connectorId == 0 ? 1 : connectorId;//connectorId 为 0 时按 1 处理
		Object pile = redisTemplate.opsForHash().get(OCPPUtils.getPrefixTable("charge_pile"),chargeId);
		if (pile == null || pile.equals(""))
			return OCPPEUM.OCPP_PILE_NO.getResp(lan);
		// cValue is only tested for parsing as an integer: "32" passes, while "3.2" returns the
		// data-error response. A null skips the test and is sent as null data.
		if(cValue!=null){
			try{
				Integer.valueOf(cValue);
			}catch(Exception e){
				return OCPPEUM.OCPP_DATA_ERROR.getResp(lan);
			}
		}
		// Here the pile is checked before the channel, the reverse of the start path.
		Channel session=ChargeSessionUtil.getWebSocket(chargeId);
		if (session == null)
			return OCPPEUM.OCPP_OFFLINE.getResp(lan);
		JSONArray jsArr = new JSONArray();
		jsArr.add(2);
		int msgId=new Random().nextInt(10000);
		jsArr.add(msgId + "");
		// The DataTransfer uses cKey as its messageId and the raw cValue string as its data; the
		// vendorId is fixed.
		jsArr.add("DataTransfer");
		Map<String, Object> cmd = new HashMap<String, Object>();
		cmd.put("vendorId", "Growatt");
		cmd.put("connectorId", connectorId);
		cmd.put("messageId", ckey);
		cmd.put("data", cValue);
		jsArr.add(cmd);
		String keyId=chargeId+"_"+msgId;
		JSONObject cmdObj=new JSONObject();
		// Status quota tells this pending command apart from the notify ones, and the full payload
		// is kept under cmd.
		cmdObj.put("status", "quota");
		cmdObj.put("type", ckey);
		cmdObj.put("userId", userId);
		cmdObj.put("connectorId", connectorId);
		cmdObj.put("cKey", ckey);
		cmdObj.put("cValue", cValue);
		cmdObj.put("cmd", cmd);
		commonManager.addCmdInfo(keyId, cmdObj.toJSONString());
		logger.info("======发送定额请求=========="+jsArr.toJSONString());
		if(!commonManager.checkChargeCmd(chargeId,msgId+"")){
			return OCPPEUM.OCPP_REPEAT_SEND.getResp(lan);
		}
		session.writeAndFlush(jsArr.toJSONString());
		// A sent quota command returns OCPP_SUCCESS, while a sent start returns
		// OCPP_CMD_SEND_SUCCESS.
		return OCPPEUM.OCPP_SUCCESS.getResp(lan);
	}
	/**
	 * Sends RemoteStopTransaction for a transaction id. Unlike the start path, msgId is drawn from
	 * 0–999 and the command info is stored only after the frame has been written.
	 */
	public String stopTrasactionCmd(String chargeId,int transactionId,String userId,String lan) throws Exception{
		Object pile = redisTemplate.opsForHash().get(OCPPUtils.getPrefixTable("charge_pile"),chargeId);
		if (pile == null || pile.equals(""))//设备不存在
			return OCPPEUM.OCPP_PILE_NO.getResp(lan);
		Channel session=ChargeSessionUtil.getWebSocket(chargeId);
		if (session == null)
			return OCPPEUM.OCPP_OFFLINE.getResp(lan);
		int msgId=new Random().nextInt(1000);
		JSONArray jsArr = new JSONArray();
		jsArr.add(2);
		jsArr.add(msgId+"");
		jsArr.add("RemoteStopTransaction");
		Map<String, Integer> cmap=new HashMap<String, Integer>();
		cmap.put("transactionId", transactionId);
		jsArr.add(cmap);
		logger.info(jsArr.toJSONString());
		if(!commonManager.checkChargeCmd(chargeId,msgId+"")){
			return OCPPEUM.OCPP_REPEAT_SEND.getResp(lan);
		}
		session.writeAndFlush(jsArr.toJSONString());
		String keyId=chargeId+"_"+msgId;
		JSONObject cmdObj=new JSONObject();
		cmdObj.put("status", "notify");
		cmdObj.put("type", "stopTransaction");
		cmdObj.put("userId", userId);
		// In the stored info, connectorId holds the transaction id.
		cmdObj.put("connectorId", transactionId);
		cmdObj.put("cmd", "RemoteStopTransaction");
		commonManager.addCmdInfo(keyId, cmdObj.toJSONString());
		return OCPPEUM.OCPP_CMD_SEND_SUCCESS.getResp(lan);
	}
	/**
	 * Looks up cmd_send by the given id. A stored value is wrapped with getSucess; when there is
	 * none, it returns CMD_NONE in the requested language.
	 */
	public String cmdRespose(String cmdId,String lan){
		Object rep=redisTemplate.opsForHash().get(OCPPUtils.getPrefixTable("cmd_send"), cmdId);
		if(rep!=null){
			return OCPPEUM.OCPP_SUCCESS.getSucess(String.valueOf(rep));
		}else{
			logger.info("指令信息:"+cmdId);
			return OCPPEUM.CMD_NONE.getResp(lan);
		}
	}
	
	/**
	 * Creates a reservation. It checks the pile and the owner, takes a new counter value as
	 * reservationId and saves the row through addReserveNow. It then stores command info and sends
	 * ReserveNow by charger id, without checking whether the charger is online.
	 */
	public String reserveNow(String userId,String chargeId,String expiryDate,int connectorId,String cKey,String cValue,Integer loopType,String loopValue,String lan) throws Exception{
		connectorId = connectorId == 0 ? 1 : connectorId;//connectorId 为 0 时按 1 处理
		Object pile = redisTemplate.opsForHash().get(OCPPUtils.getPrefixTable("charge_pile"),chargeId);
		if(pile == null || pile.equals("")){//设备不存在
			return OCPPEUM.OCPP_PILE_NO.getResp(lan);
		}
		// 检查是否充电桩持有者
		if (!checkChargeOwner(chargeId, userId)) {
			return OCPPEUM.OCPP_NO_OWNER.getResp(lan);
		}
		String resp=OCPPEUM.OCPP_FAIL.getResp(lan);
		JSONArray jsArr = new JSONArray();
		jsArr.add(2);
		// msgId here is drawn from 0–99999.
		int msgId=new Random().nextInt(100000);
		jsArr.add(msgId + "");
		jsArr.add("ReserveNow");
		// This counter value becomes reservationId in both the frame and the ReserveNow row, and
		// later updates and CancelReservation refer to the reservation by it.
		int transactionId=commonManager.incrTrancection();//获取充电transactionId
		Map<String, Object> cmd = new HashMap<String, Object>();
		cmd.put("connectorId", connectorId);
		cmd.put("expiryDate", expiryDate);
		cmd.put("reservationId", transactionId);
		cmd.put("idTag", chargeId);
		jsArr.add(cmd);
		logger.info(jsArr.toJSONString());
		String keyId=chargeId+"_"+msgId;
		//插入数据库
		resp=addReserveNow(chargeId,connectorId,userId,msgId+"",transactionId,expiryDate,cKey,cValue,loopType,loopValue,lan);				
		if(!resp.equals(OCPPEUM.OCPP_SUCCESS.getResp(lan))){
			return resp;
		}
		JSONObject cmdObj=new JSONObject();
		cmdObj.put("status", "notify");
		cmdObj.put("type", "ReserveNow");
		cmdObj.put("userId", userId);
		cmdObj.put("connectorId", connectorId);
		cmdObj.put("cmd", cmd);
		commonManager.addCmdInfo(keyId, cmdObj.toJSONString());
		if(!commonManager.checkChargeCmd(chargeId,msgId+"")){
			return OCPPEUM.OCPP_REPEAT_SEND.getResp(lan);
		}
		ChargeSessionUtil.send(chargeId, jsArr.toJSONString());
		return resp;
	}
	/**
	 * Re-sends ReserveNow for an existing reservation id during updates. It stores no command info
	 * and just returns when checkChargeCmd rejects the id.
	 */
	private void sendReserverNowCmd(String chargeId,int connectorId,String expiryDate,int transactionId){
		JSONArray jsArr = new JSONArray();
		jsArr.add(2);
		int msgId=new Random().nextInt(100000);
		jsArr.add(msgId + "");
		jsArr.add("ReserveNow");
		Map<String, Object> cmd = new HashMap<String, Object>();
		cmd.put("connectorId", connectorId);
		cmd.put("expiryDate", expiryDate);
		cmd.put("reservationId", transactionId);
		cmd.put("idTag", chargeId);
		jsArr.add(cmd);
		logger.info("============设置 预约单=========="+jsArr.toJSONString());
		if(!commonManager.checkChargeCmd(chargeId,msgId+"")){//重复发送机制
			return;
		}
		ChargeSessionUtil.send(chargeId, jsArr.toJSONString());
	}
	/**
	 * Checks ownership in the database: true only when user_charge_relate has a type 0 row for
	 * this user and charger, and false when the count is null. The methods here call
	 * checkChargeOwner instead, which reads Redis.
	 */
	public boolean checkIsChargeOwner(String chargeId,String userId){
		String sql="select count(*) from user_charge_relate where  type=0 and userId=? and chargeId=?";
		Integer n=baseChatDao.selectCountSql(sql,userId,chargeId);
		if(n != null && n>0){//所有者权限
			return true;
		}
		return false;
	}
	/**
	 * Inserts one Accepted ReserveNow row. A null cKey becomes empty and a null cValue becomes
	 * "0", so a plain reservation stores cKey '' and an endDate equal to its start. For G_SetTime,
	 * Integer.valueOf(cValue) must parse, or it throws. The method runs as a Spring transaction
	 * only when it is called through the bean.
	 */
	@Transactional
	public String addReserveNow(String chargeId,int connectorId,String userId,String msgId,int reservationId,String expiryDate,String cKey,String cValue,Integer loopType,String loopValue,String lan){
		cKey=cKey!=null ? cKey : "";
		cValue=cValue!=null ? cValue : "0";
		String resp=OCPPEUM.OCPP_FAIL.getResp(lan);
		//周期类型
		if(loopType !=null && loopType >-1){//-1 表示非循环预约
			expiryDate=getStartDate(loopValue,chargeId);
		}
		//定时充电 结束时间 根据 开始时间 计算
		String endDate=null;
		if(cKey.equals("G_SetTime")){//定时充电
			// End is the start plus cValue minutes: a start at 08:00 with cValue 90 ends at 09:30.
			// An empty start gives null, which is stored as "".
			endDate=getEndTime(expiryDate,Integer.valueOf(cValue));
		}else{
			endDate=expiryDate;
		}
		expiryDate=expiryDate==null?"":expiryDate;
		endDate=endDate==null?"":endDate;
		loopType=loopType==null?-1:loopType;
		loopValue=loopValue==null?"":loopValue;
		StringBuilder sb=new StringBuilder();
		sb.append("insert into ReserveNow (chargeId,connectorId,cKey,cValue,userId,msgId,reservationId,expiryDate,endDate,status,loopType,loopValue) values (");
		sb.append("?,?,?,?,?,?,?,?,?,'Accepted',?,?)");
		// A clash with another Accepted G_SetTime row on this connector returns OCPP_REPEAT_TIME
		// before any row is changed.
		if(cKey.equals("G_SetTime")){//检测时间是否空闲
			boolean flag=false;
			flag=checkTimeOut(chargeId,connectorId,expiryDate,endDate,reservationId);
			if(!flag){
				return OCPPEUM.OCPP_REPEAT_TIME.getResp(lan);
			}
		}
		// Existing reservations are expired before the insert, so the new Accepted row is not
		// itself expired. For G_SetTime, only rows with another cKey are touched.
		expiryByType(chargeId,connectorId,cKey);
		int n=baseChatDao.executeSql(sb.toString(),chargeId,connectorId,cKey,cValue,userId,msgId,reservationId,expiryDate,endDate,loopType,loopValue);
		if(n>0){
			resp=OCPPEUM.OCPP_SUCCESS.getResp(lan);
		}
		return resp;
	}
	/**
	 * Turns loop text like "07:30" into a timestamp at 07:30 on the Calendar from
	 * commonManager.getSysTimeByChargeId; seconds and milliseconds keep that Calendar's values.
	 * Returns "" when either part is missing or not a number.
	 */
	private String getStartDate(String loopVale,String chargeId){
		Calendar ca=commonManager.getSysTimeByChargeId(chargeId);
		Integer hour=getOneTime(loopVale, 0);
		if(hour==null){
			return "";
		}
		Integer minute=getOneTime(loopVale, 1);
		if(minute==null){
			return "";
		}
		ca.set(Calendar.HOUR_OF_DAY, hour);
		ca.set(Calendar.MINUTE, minute);
		// The trailing Z is a literal, so the time is written in the JVM default zone and is not
		// converted to UTC.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");//设置日期格式 
		String  startDate=df.format(ca.getTime());
		return startDate;
	}
	/**
	 * Returns one part of a colon-separated time, 0 for the hour and 1 for the minute: "7:05"
	 * gives 7 and 5. Null input, empty input, a missing part or non-numeric text gives null, and
	 * exceptions are printed. Values are not range-checked, and the default lenient Calendar rolls
	 * an hour of 25 into the next day.
	 */
	private Integer getOneTime(String times,int type){
		try{
			if(times==null || "".equals(times)){
				return null;
			}
			String[] strs=times.split(":");
			return Integer.valueOf(strs[type]);
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Reads rate from the pile JSON. It falls back to 1.5 when there is no pile, no rate key, or a
	 * rate of zero or below.
	 */
	public float getRateByCharge(String chargeId){
		Object obj=redisTemplate.opsForHash().get(OCPPUtils.getPrefixTable("charge_pile"), chargeId);
		float rate=1.5f;
		if(obj !=null){
			JSONObject jsObj=JSONObject.parseObject((String)obj);
			if(jsObj.containsKey("rate")){
				float rate1=jsObj.getFloat("rate");
				if(rate1>0){
					rate=rate1;
				}
			}
		}
		return rate;
	}
	/**
	 * Applies a settings object to a charger. Mapped keys are pushed to the device, every field
	 * except chargeId and userId is written to ocpp_charge and the cached pile JSON, and a site
	 * may be created. A known pile must be online; an unknown pile skips that check and starts
	 * from an empty JSON.
	 */
	public String config(JSONObject obj){
		logger.info(obj.getString("chargeId")+"------config------"+obj.toJSONString());
		String lan=obj.getString("lan");
		// The language defaults to 1 when it is absent or empty.
		lan=lan==null || lan.equals("")?"1":lan;
		String resp=OCPPEUM.OCPP_PARAMETER_NO.getResp(lan);
		if(!obj.containsKey("chargeId") || !obj.containsKey("userId")){
			return resp;
		}
		BoundHashOperations<String, String, String> bop=redisTemplate.boundHashOps(OCPPUtils.getPrefixTable("charge_pile"));
		Object pileObj=bop.get(obj.getString("chargeId"));
		JSONObject jsPile=null;
		if(pileObj !=null){//是否连接 远程配置
			if(!ChargeSessionUtil.hasWebSocket(obj.getString("chargeId"))){
				return OCPPEUM.OCPP_OFFLINE.getResp(lan);
			}
			jsPile=JSONObject.parseObject((String)pileObj);
		}else{
			jsPile=new JSONObject();
		}
		// The device push runs before the database update, so mapped fields reach the charger
		// whatever the SQL outcome.
		doCofigeDevice(obj,jsPile);
		if(obj==null){
			return resp;
		}
		try{
			StringBuilder sb=new StringBuilder();
			List<Object> args=new ArrayList<Object>();
			sb.append("update ocpp_charge set ");
			// Each remaining key becomes a quoted column. For example, {chargeId, userId,
			// G_MaxCurrent:16} gives update ocpp_charge set `G_MaxCurrent`=?,lan=1  where
			// chargeId=? and userId=?, and the closing lan=1 takes up the last comma. Keys such as
			// site and siteId are written as columns too.
			for(String ckey : obj.keySet()){
				if(ckey.equals("chargeId") || ckey.equals("userId")){
					continue;
				}
				sb.append(column(ckey));
				sb.append("=?,");
				args.add(obj.getString(ckey));
				jsPile.put(ckey, obj.get(ckey));
			}
			sb.append("lan=1 ");
			sb.append(" where chargeId=? and userId=?");
			args.add(obj.get("chargeId"));
			args.add(obj.get("userId"));
			// The Redis pile entry is replaced before the SQL runs, whatever its row count turns
			// out to be.
			bop.put(obj.getString("chargeId"), jsPile.toJSONString());
			Integer n=baseChatDao.executeSql(sb.toString(),args.toArray());
			// addUserSite runs even when the update matched no row.
			this.addUserSite(obj.getString("site"), obj.getString("siteId"), obj.getString("userId"),obj.getString("chargeId"));
			if(n!=null && n>0){
				resp=OCPPEUM.OCPP_SUCCESS.getResp(lan);
			}else{
				resp=OCPPEUM.OCPP_FAIL.getResp(lan);
			}
		}catch(Exception e){
			e.printStackTrace();
			return OCPPEUM.OCPP_DATA_ERROR.getResp(lan);
		}
		return resp;
	}
	/**
	 * Puts a charger into solar mode for its owner. It saves G_MaxCurrent and power into
	 * OldCurrent and OldPower, sets solar=1, adds an ocpp_solar row with current 8 and copies
	 * G_MaxCurrent into it. Between 09:00 and 19:59 server time it also pushes G_MaxCurrent 5 to
	 * the device. The result reflects only the first update's row count.
	 */
	@Transactional
	public String updateSolar(JSONObject obj){
		// lan is not defaulted here, so a missing value is passed to getResp as null.
		String lan=obj.getString("lan");
		String resp=OCPPEUM.OCPP_PARAMETER_NO.getResp(lan);
		String chargeId = obj.getString("chargeId");
		String userId = obj.getString("userId");
		if (chargeId == null || userId == null) 
			return resp;
		// Ownership is the Redis check: the charge_pile_users entry for chargeId_userId must be
		// "0".
		boolean flag = checkChargeOwner(chargeId, userId);
		if (!flag) {
			resp = OCPPEUM.OCPP_NO_AUTHOR.getResp(lan);
			return resp;
		}
		if (obj != null) {
			try {
				StringBuilder sb = new StringBuilder();
				sb.append("update ocpp_charge set OldCurrent=G_MaxCurrent,OldPower=power,solar=1 ");
				sb.append(" where chargeId='");
				sb.append(chargeId);
				sb.append("'");
				Integer n = baseChatDao.executeSql(sb.toString());
				// 插入solar表
				String str = "insert into ocpp_solar(chargeId,userId,current) values(?,?,8)";
				baseChatDao.executeSql(str,chargeId,userId);
				String usql="update ocpp_solar as os,ocpp_charge as oc set os.oldCurrent=oc.G_MaxCurrent where os.chargeId=oc.chargeId and os.chargeId='"+chargeId+"'";
				baseChatDao.executeSql(usql);
				//更新G_MaxCurrent
				Calendar ca=Calendar.getInstance();
				int hour=ca.get(Calendar.HOUR_OF_DAY);
				// hour comes from the JVM default Calendar: at 08:30 it is 8 and nothing is sent,
				// at 19:59 it is 19 and the command goes out.
				if(hour>8 && hour<20){
					logger.info("=========向电桩发送设置 solar 值 请求=========");
					configCharge(chargeId, "G_MaxCurrent", 5);
				}
				if (n != null && n > 0) {
					resp = OCPPEUM.OCPP_SUCCESS.getResp(lan);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return OCPPEUM.OCPP_DATA_ERROR.getResp(lan);
			}
		}
		return resp;
	}
	/**
	 * Takes a charger out of solar mode for its owner: sets solar=0 and deletes its ocpp_solar
	 * rows. Success depends on the delete count, so a charger with no solar rows gets the fail
	 * response even though solar=0 was written. No device command is sent from here.
	 */
	@Transactional
	public String deleteSolar(JSONObject obj){
		String lan=obj.getString("lan");
		String resp=OCPPEUM.OCPP_PARAMETER_NO.getResp(lan);
		String chargeId = obj.getString("chargeId");
		String userId = obj.getString("userId");
		if (chargeId == null || userId == null)
			return resp;
		boolean flag = checkChargeOwner(chargeId, userId);
		if (!flag) {
			resp = OCPPEUM.OCPP_NO_AUTHOR.getResp(lan);
			return resp;
		}
		if (obj != null) {
			try {
				StringBuilder sb = new StringBuilder();
				sb.append("update ocpp_charge set solar=0 ");
				sb.append(" where chargeId='");
				sb.append(chargeId);
				sb.append("'");
				baseChatDao.executeSql(sb.toString());
				// 删除solar表记录
				String sql="delete from  ocpp_solar where chargeId='"+chargeId+"' ";
				Integer n = baseChatDao.executeSql(sql);
				if (n != null && n > 0) {
					resp = OCPPEUM.OCPP_SUCCESS.getResp(lan);
				}
			} catch (Exception e) {
				return OCPPEUM.OCPP_DATA_ERROR.getResp(lan);
			}
		}
		return resp;
	}
	/**
	 * Acts only when no siteId is given and the site name is non-empty. It replaces into
	 * ocpp_site, takes the highest cid as the site id and sets that id on the charger. When a
	 * siteId is supplied, nothing happens.
	 */
	private void addUserSite(String siteName,String siteId,String userId,String chargeId){
		logger.info("--------config site---------");
		if(siteId==null && siteName !=null && !siteName.equals("")){
			String sql="replace into ocpp_site (name,userId) values(?,?)";
			baseChatDao.executeSql(sql,siteName,userId);
			String sql1="select max(cid) from ocpp_site";
			Integer cid=baseChatDao.selectCountSql(sql1);
			String usql="update ocpp_charge set siteId=? where chargeId=?";
			baseChatDao.executeSql(usql,cid,chargeId);
		}
	}
	/**
	 * For an online charger, stores the whole request under send_config_data and sets the static
	 * OCPPUtils.D_CONFIG_PROJECT flag. It then sends one ChangeConfiguration for each request key
	 * that getConfigKeys maps to a device key. Unmapped keys and null values are skipped.
	 */
	private void doCofigeDevice(JSONObject obj,JSONObject pile){
		logger.info(obj.getString("chargeId")+"------config2222------"+obj.toJSONString());
		String chargeId=obj.getString("chargeId");
		if(chargeId==null ||  !ChargeSessionUtil.hasWebSocket(chargeId)){//还未连接远程配置
			return;
		}
		redisTemplate.opsForHash().put(OCPPUtils.getPrefixTable("send_config_data"), chargeId, obj.toJSONString());
		OCPPUtils.D_CONFIG_PROJECT=true;
		Map<String ,String> cMap=commonManager.getConfigKeys();
		for(String ckey : obj.keySet()){
			String dKey=cMap.get(ckey);
			Object value=obj.get(ckey);
			if(dKey==null || value ==null)
				continue;
			try {
				logger.info("========配置电桩属性========="+dKey+"===="+value);
				configCharge(chargeId, dKey, value);
				// Pauses 60 ms between commands, so ten mapped keys hold the calling thread for
				// about 600 ms. An interruption is printed and the loop goes on.
				Thread.sleep(60);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends one ChangeConfiguration with the value turned into a string, e.g. 5 becomes "5". The
	 * device key is recorded under send_config as chargeId_msgId before the repeat check.
	 */
	private boolean configCharge(String chargeId,String key,Object value){
		JSONArray jsArr = new JSONArray();
		jsArr.add(2);
		int msgId=new Random().nextInt(10000);
		jsArr.add(msgId + "");
		jsArr.add("ChangeConfiguration");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("key", key);
		map.put("value", value+"");
		jsArr.add(map);
		redisTemplate.opsForHash().put(OCPPUtils.getPrefixTable("send_config"), chargeId+"_"+msgId, key);
		if(!commonManager.checkChargeCmd(chargeId,msgId+"")){
			return false;
		}
		logger.info(jsArr.toJSONString());
		ChargeSessionUtil.send(chargeId, jsArr.toJSONString());
		return false;
	}
	/**
	 * Writes a boot payload into ocpp_charge. ctime, userId and chargeId are first removed from
	 * the caller's object, and every other key becomes a quoted column set to its string value.
	 * For example, {model, serial} gives update ocpp_charge set `model`=?,`serial`=? where
	 * chargeId=?. Responses use language 1.
	 */
	public String updateChargeByBoot(JSONObject obj,String chargeId){
		String resp=OCPPEUM.OCPP_FAIL.getResp("1");
		if(obj ==null){
			return resp;
		}
		obj.remove("ctime");
		obj.remove("userId");
		obj.remove("chargeId");
		StringBuilder  sb=new StringBuilder();
		List<Object> args=new ArrayList<Object>();
		sb.append("update ocpp_charge set ");
		for(String ckey : obj.keySet()){
			sb.append(column(ckey));
			sb.append("=?,");
			args.add(obj.getString(ckey));
		}
		// Drops the comma after the last assignment.
		sb.deleteCharAt(sb.length()-1);
		sb.append(" where chargeId=?");
		args.add(chargeId);
		Integer n =baseChatDao.executeSql(sb.toString(),args.toArray());
		if(n !=null && n >0){
			resp=OCPPEUM.OCPP_SUCCESS.getResp("1");
		}
		return resp;
	}
	/**
	 * Records a status report in charge_error_status only when errorCode is present and is not
	 * NoError. Every key becomes a column with chargeId added last, e.g. (`errorCode`,`status`,
	 * chargeId) values (?,?,?). Failures are printed and swallowed, so the caller carries on.
	 */
	public void insertIntoStatus(JSONObject obj,String chargeId){
		try{
			if(obj.get("errorCode")==null || "NoError".equals(obj.get("errorCode"))){
				return;
			}
			String keyStr="insert into charge_error_status  (";
			String valueStr="values (";
			List<Object> args=new ArrayList<Object>();
			for(String ckey : obj.keySet()){
				keyStr+=column(ckey)+",";
				valueStr+="?,";
				args.add(obj.getString(ckey));
			}
			keyStr+=" chargeId)";
			valueStr+="?)";
			args.add(chargeId);
			this.baseChatDao.executeSql(keyStr+valueStr,args.toArray());
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Wraps a key in backticks and doubles any backtick inside it, so a`b becomes `a``b` and stays
	 * a single identifier.
	 */
	private static String column(String key){
		return "`"+key.replace("`", "``")+"`";
	}
	/** 检测是否充电桩所有者*/
	public boolean checkChargeOwner(String chargeId,String userId){
		// Reads charge_pile_users under chargeId_userId. Only the stored string "0" means owner;
		// any other value or a missing entry gives false.
		Object Obj=redisTemplate.opsForHash().get(OCPPUtils.getPrefixTable("charge_pile_users"), chargeId+"_"+userId);
		if(Obj==null){
			return false;
		}
		String auth=(String)Obj;
		System.out.println(auth);
		if(auth.equals("0")){//所有者权限
			return true;
		}
		return false;
	}
	/** 查询充电桩信息 */
	public Map<String,Object> selectConfigInfo(String chargeId){
		
		// Returns the first ocpp_charge row for the charger as a column-to-value map, or null when
		// there is none.
		String sql="select * from ocpp_charge where chargeId='"+chargeId+"' limit 1";
		List<?> list=this.baseChatDao.selectAllSql(sql);
		if(list !=null && list.size()>0){
			return (Map<String,Object>)list.get(0);
		}
		return null;
	}
	
	/**
	 * Entry point for reservation changes. The charger id comes from sn, falling back to chargeId.
	 * A loopType of -1 or more goes to updateLoopReserve. Otherwise ctype 2 expires and ctype 3
	 * deletes, and any other ctype updates, taking the timed or the normal path from cKey or from
	 * the stored cKey.
	 */
	public String updateReserve(JSONObject jsObj){
		logger.info("====预约更新发送数据====："+jsObj.toJSONString());
		String lan=jsObj.getString("lan");
		lan=lan==null||lan.equals("")?"1":lan;
		String chargeId=jsObj.getString("sn");
		if(chargeId==null){
			chargeId=jsObj.getString("chargeId");
		}
		String userId=jsObj.getString("userId");
		if(userId==null){
			return OCPPEUM.OCPP_USERID_EMPTY.getResp(lan);
		}
		if(chargeId==null){
			return OCPPEUM.OCPP_ID_EMPTY.getResp(lan);
		}
		String cKey=jsObj.getString("cKey");
		String cValue=jsObj.getString("cValue");
		// This only checks that cValue parses; the update helpers read it again with getIntValue,
		// where a missing value becomes 0.
		if(cValue !=null){
			try{
				Integer.valueOf(cValue);
			}catch(Exception e){
				return OCPPEUM.OCPP_DATA_ERROR.getResp(lan);
			}
		}
		Integer loopType=jsObj.getInteger("loopType");
		if(loopType !=null && (loopType >-1 || loopType==-1)){//循环
			return updateLoopReserve(jsObj,chargeId);
		}
		int reservationId=jsObj.getIntValue("reservationId");
		int connectorId=jsObj.getIntValue("connectorId");
		int action=jsObj.getIntValue("ctype");
		String resp=OCPPEUM.OCPP_FAIL.getResp(lan);
		// With reservationId 0 or missing, the cancel hits every Accepted row of this user on the
		// connector; a missing connectorId reads as 0, so only connector-0 rows match.
		if(action==2){//取消
			String sql="update ReserveNow set status='expiry' where reservationId="+reservationId;
			if(reservationId<1){//取消终端的一个预约单
				sql="update ReserveNow set status='expiry' where status='Accepted' "
						+ " and  chargeId=?"
						+" and connectorId="+connectorId+" and userId=?";
			}
			Integer n=reservationId<1 ? baseChatDao.executeSql(sql,chargeId,userId) : baseChatDao.executeSql(sql);
			// Zero rows changed returns the fail response.
			if(n.intValue()>0){
				return OCPPEUM.OCPP_SUCCESS.getResp(lan);
			}
			return resp;
		}
		// With reservationId below 1, every row of this user on that connector is deleted,
		// whatever its status.
		if(action==3){//删除
			String  sql="delete from  ReserveNow  where reservationId="+reservationId;
			if(reservationId<1){//取消终端的一个预约单
				sql="delete from  ReserveNow  where  chargeId=?"
						+" and connectorId="+connectorId+" and userId=?";
			}
			Integer n=reservationId<1 ? baseChatDao.executeSql(sql,chargeId,userId) : baseChatDao.executeSql(sql);
			if(n.intValue()>0){
				return OCPPEUM.OCPP_SUCCESS.getResp(lan);
			}
			return resp;
		}
		//更新操作
		if(connectorId<1){//缺少 connectorId
			return OCPPEUM.OCPP_LACK_CONNECTORID.getResp(lan);
		}
		if(reservationId<1){//缺失预约id
			return OCPPEUM.OCPP_LACK_RESERVERID.getResp(lan);
		}
		// An empty cKey falls back to the stored one; when no row exists either, the normal path
		// runs.
		if(cKey==null || cKey.equals("")){//查询原始
			cKey=selectReserveCkeyByID(reservationId);
		}
		if(cKey != null && cKey.equals("G_SetTime")){//定时充电预约
			resp=updateTimesReserve(jsObj,chargeId);
		}else{
			resp=updateNormolReserver(jsObj,chargeId);
		}
		return resp;
	}
	/**
	 * Returns the cKey of the first row with this reservationId, or null.
	 */
	private String selectReserveCkeyByID(int reserveId){
		String sql="select cKey from ReserveNow where reservationId="+reserveId;
		List<String> list=baseChatDao.selectListSql(sql);
		if(list!=null && list.size()>0){
			return list.get(0);
		}
		return null;
	}
	/**
	 * Updates a non-timed reservation to Accepted with a new or re-dated start. It re-sends
	 * ReserveNow, expires other reservations on the connector and then writes the row.
	 */
	@Transactional
	private String updateNormolReserver(JSONObject jsObj,String chargeId){
		String lan=jsObj.getString("lan");
		lan=lan==null||lan.equals("")?"1":lan;
		int reservationId=jsObj.getIntValue("reservationId");
		int connectorId=jsObj.getIntValue("connectorId");
		String cKey=jsObj.getString("cKey");
		int cValue=jsObj.getIntValue("cValue");
		String expiryDate=jsObj.getString("expiryDate");
		if(expiryDate != null){
			try{
				Calendar ca=Calendar.getInstance();
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");//设置日期格式
				Date etime=df.parse(expiryDate);
				// Whole minutes until expiryDate, truncated toward zero: a start 4 min 59 s ahead
				// gives 4 and is rejected, and a past time gives a negative number and is rejected
				// too.
				Long mlen=(etime.getTime()-ca.getTimeInMillis())/1000/60;//距当前不足5分钟则报错
				if(mlen<5){
					return OCPPEUM.OCPP_ERROR_TIME.getResp(lan);
				}
			}catch(Exception e){
				e.printStackTrace();
				return OCPPEUM.OCPP_ERROR_TIME.getResp(lan);
			}
		}
		StringBuilder sb=new StringBuilder();
		List<Object> args=new ArrayList<Object>();
		sb.append(" update ReserveNow set ");
		sb.append(" status='Accepted'");
		if(expiryDate!=null && !"".equals(expiryDate)){
			sb.append(", expiryDate=?");
			args.add(expiryDate);
		}else{//根据 ID 查询时间
			// Without a new date, the stored time of day is moved to today; a null result is
			// rejected further down.
			expiryDate=getExpireDateById(reservationId);
			sb.append(", expiryDate='");
			sb.append(expiryDate);
			sb.append("'");
		}
		// cKey and cValue change only when both are present and cValue is positive. A missing
		// cValue reads as 0 and leaves both as they are.
		if(cKey !=null && cValue >0){
			sb.append(", cKey=?");
			args.add(cKey);
			sb.append(", cValue='");
			sb.append(cValue);
			sb.append("'");
		}
		if(expiryDate==null){
			return OCPPEUM.OCPP_ERROR_TIME.getResp(lan);
		}
		sb.append(" where reservationId=");
		sb.append(reservationId);
		System.out.println(sb.toString());
		// The order is: send ReserveNow, expire the connector's Accepted rows, then write this row
		// as Accepted, so it ends up Accepted even if expiryByType had just expired it.
		sendReserverNowCmd(chargeId, connectorId, expiryDate, reservationId);
		expiryByType(chargeId,connectorId,cKey);
		baseChatDao.executeSql(sb.toString(),args.toArray());
		return OCPPEUM.OCPP_SUCCESS.getResp(lan);
	}
	/**
	 * Updates a G_SetTime reservation. The end is the start plus cValue minutes and is checked for
	 * overlap against other timed reservations on the connector. ReserveNow is then re-sent, and
	 * the row is written as Accepted with cKey G_SetTime.
	 */
	@Transactional
	private String updateTimesReserve(JSONObject jsObj,String chargeId){
		String lan=jsObj.getString("lan");
		lan=lan==null||lan.equals("")?"1":lan;
		int reservationId=jsObj.getIntValue("reservationId");
		int connectorId=jsObj.getIntValue("connectorId");
		String expiryDate=jsObj.getString("expiryDate");
		if(expiryDate != null){
			try{
				Calendar ca=Calendar.getInstance();
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");//设置日期格式
				Date etime=df.parse(expiryDate);
				Long mlen=(etime.getTime()-ca.getTimeInMillis())/1000/60;//距当前不足5分钟则报错
				if(mlen<5){
					return OCPPEUM.OCPP_ERROR_TIME.getResp(lan);
				}
			}catch(Exception e){
				e.printStackTrace();
				return OCPPEUM.OCPP_ERROR_TIME.getResp(lan);
			}
		}
		int cValue=jsObj.getIntValue("cValue");
		StringBuilder sb=new StringBuilder();
		List<Object> args=new ArrayList<Object>();
		sb.append(" update ReserveNow set ");
		// A new start is used only with a positive cValue. Otherwise the stored time, re-dated to
		// today, is used with the given cValue; a value of 0 makes the end equal to the start.
		if(expiryDate!=null && cValue >0){
			//时间重叠
			String endDate=getEndTime(expiryDate,cValue);
			boolean flag=checkTimeOut(chargeId,connectorId,expiryDate,endDate,reservationId);
			if(!flag){
				return OCPPEUM.OCPP_REPEAT_TIME.getResp(lan);
			}
			// checkTimeOut runs first. With a null end its parsing throws, which it catches for
			// each row, so the null check here is what rejects a bad start.
			if(endDate==null){
				return OCPPEUM.OCPP_ERROR_TIME.getResp(lan);
			}
			sb.append(" expiryDate=?, cKey='");
			args.add(expiryDate);
			sb.append("G_SetTime");
			sb.append("',");
			sb.append(" cValue='");
			sb.append(cValue);
			sb.append("',endDate='");
			sb.append(endDate);
			sb.append("',");
			sendReserverNowCmd(chargeId, connectorId, expiryDate, reservationId);
		}else{
			String expirDate1=this.getExpireDateById(reservationId);
			if(expirDate1 ==null){
				return OCPPEUM.OCPP_ERROR_TIME.getResp(lan);
			}
			//时间重叠
			String endDate1=getEndTime(expirDate1,cValue);
			boolean flag=checkTimeOut(chargeId,connectorId,expirDate1,endDate1,reservationId);
			if(!flag){
				return OCPPEUM.OCPP_REPEAT_TIME.getResp(lan);
			}
			if(endDate1==null){
				return OCPPEUM.OCPP_ERROR_TIME.getResp(lan);
			}
			sb.append(" expiryDate='");
			sb.append(expirDate1);
			sb.append("', cKey='");
			sb.append("G_SetTime");
			sb.append("',");
			sb.append(" cValue='");
			sb.append(cValue);
			sb.append("',endDate='");
			sb.append(endDate1);
			sb.append("',");
			sendReserverNowCmd(chargeId, connectorId, expirDate1, reservationId);
		}
		sb.append(" status='Accepted'");
		sb.append(" where reservationId=");
		sb.append(reservationId);
		logger.info("=====预约更新接口:===="+sb.toString());
		// Only non-timed reservations are expired, so other timed windows that passed the overlap
		// check stay Accepted.
		expiryByType(chargeId,connectorId,"G_SetTime");
		baseChatDao.executeSql(sb.toString(),args.toArray());
		return OCPPEUM.OCPP_SUCCESS.getResp(lan);
	}
	/**
	 * Reads the stored start, keeps its time of day and moves it to today's date: a start stored
	 * for an earlier day at 07:30 becomes today at 07:30. Returns null when there is no row or the
	 * text does not parse.
	 */
	private String getExpireDateById(int reservationId){
		String sql="select expiryDate from ReserveNow where reservationId="+reservationId+" LIMIT 1";
		List<String> list=baseChatDao.selectListSql(sql);
		try{
			if(list !=null&& list.size()>0){
				Calendar ca=Calendar.getInstance();
				int today=ca.get(Calendar.DATE);
				int month=ca.get(Calendar.MONTH);
				int year=ca.get(Calendar.YEAR);
				String expiryDate=list.get(0);
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");//设置日期格式
				Date etime=df.parse(expiryDate);
				ca.setTime(etime);
				ca.set(Calendar.YEAR, year);
				ca.set(Calendar.MONTH, month);
				ca.set(Calendar.DATE, today);
				return df.format(ca.getTime());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Adds minite minutes to a start in the shared pattern: 08:00 plus 90 gives 09:30, crossing
	 * midnight when needed. Null, empty or unparsable input gives null. minite*60*1000 is int
	 * arithmetic and overflows above 35791 minutes.
	 */
	public String getEndTime(String startTime,int minite){
		if(startTime ==null || "".equals(startTime)){
			return null;
		}
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");//设置日期格式
		try {
			Date etime=df.parse(startTime);
			Long now=etime.getTime()+minite*60*1000;
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(now);
			String endTime=df.format(calendar.getTime());
			return endTime;
		} catch (Exception e) {
			System.out.println(startTime);
			e.printStackTrace();
		}
		return null;
	}
    /**
     * Clears the connector for a new or changed reservation. It first sends CancelReservation for
     * each matching Accepted reservation, then marks those rows expiry. For G_SetTime only rows
     * with another cKey match; otherwise every Accepted row on the connector does.
     */
    private void expiryByType(String chargeId,int connectorId,String cKey){
    	cancellReserveToCharge(chargeId,connectorId,cKey);//取消预约单
		//将其他预约单 在此桩上面的都返回超时状态
    	String sql="update ReserveNow  set status='expiry' where   status='Accepted' "
				+ " and  chargeId=?"
				+" and connectorId="+connectorId;
    	if(cKey !=null && cKey.equals("G_SetTime")){//定时充电只让非定时预约单超时
    		sql="update ReserveNow  set status='expiry' where  cKey<>'"+cKey+"' and status='Accepted' "
    				+ " and  chargeId=?"
    				+" and connectorId="+connectorId;
    	}
    	System.out.println(sql);
		baseChatDao.executeSql(sql,chargeId);
    }
    /**
     * concat makes the database return each id as text, matching the List<String> read here. One
     * CancelReservation is sent per non-empty id.
     */
    private void cancellReserveToCharge(String chargeId,int connectorId,String cKey){
    	String sql="select concat(reservationId,'')  from  ReserveNow where   status='Accepted' "
				+ " and  chargeId=?"
				+" and connectorId="+connectorId;
    	if(cKey !=null && cKey.equals("G_SetTime")){//定时充电只取消非定时预约单
    		sql="select concat(reservationId,'')  from  ReserveNow  where  cKey<>'"+cKey+"' and status='Accepted' "
    				+ " and  chargeId=?"
    				+" and connectorId="+connectorId;
    	}
		List<String> list=baseChatDao.selectListSql(sql,chargeId);
		for(int i=0;i<list.size();i++){
			String iu=list.get(i);
			if(iu==null || "".equals(iu)){
				continue ;
			}
			cancelReserverNow(chargeId,Integer.valueOf(iu));
		}
    }
	/**
	 * Returns false when the new window overlaps another Accepted G_SetTime reservation on the
	 * connector. A row that ends at or before the new start is skipped; otherwise a row that
	 * starts before the new end is a clash. Existing 08:00–09:00 against new 09:00–10:00 passes,
	 * while new 08:30–09:30 clashes. Rows that fail to parse are printed and skipped.
	 */
	private boolean checkTimeOut(String chargeId,int connectorId,String startTime,String endTime,int reservationId){
		String sql="select expiryDate,endDate from ReserveNow where cKey='G_SetTime' and status='Accepted'"
				+ " and reservationId<>"+reservationId +" and  chargeId=?"
				+" and connectorId="+connectorId;
		List<?> list=baseChatDao.selectAllSql(sql,chargeId);
		for(int i=0;i<list.size();i++){
			Map<String,Object> map=(Map<String,Object>)list.get(i);
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");//设置日期格式
			try {
				Object endDateObj = map.get("endDate");
				if(endDateObj !=null && !"".equals(endDateObj)){
					String endDate=(String)endDateObj;
					Long end=df.parse(endDate).getTime();
					Long start=df.parse(startTime).getTime();
					if(end<=start){
						continue;
					}
				}
				Object expiryDateObj=map.get("expiryDate");
				if(expiryDateObj ==null || "".equals(expiryDateObj)){
					continue;
				}
				String expiryDate=(String)expiryDateObj;
				Long start=df.parse(expiryDate).getTime();
				Long end=df.parse(endTime).getTime();
				if(start<end){
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}
	/**
	 * Lists the five newest ReserveNow rows (highest cid first) that match the given user, charger
	 * (sn or chargeId), positive connector and cKey; absent filters are left out. A cKey of "0"
	 * matches the empty cKey that addReserveNow stores for plain reservations.
	 */
	public List<?> selectReserveList(JSONObject jsObj){
		String chargeId=jsObj.getString("sn");
		if(chargeId==null){
			chargeId=jsObj.getString("chargeId");
		}
		int connectorId=jsObj.getIntValue("connectorId");
		String userId=jsObj.getString("userId");
		String cKey=jsObj.getString("cKey");
		jsObj.getString("status");
		StringBuilder sb=new StringBuilder();
		List<Object> args=new ArrayList<Object>();
		sb.append("select * from ReserveNow where 1=1 ");
		if(userId !=null){
			sb.append(" and userId=?");
			args.add(userId);
		}
		if(chargeId!=null){
			sb.append(" and chargeId=?");
			args.add(chargeId);
		}
		if(connectorId>0){
			sb.append(" and connectorId=");
			sb.append(connectorId);
		}
		if(cKey !=null){
			if(cKey.equals("0")){
				cKey="";
			}
			sb.append(" and cKey=?");
			args.add(cKey);
		}
		sb.append(" order by cid desc limit 5");
		System.out.println(sb.toString());
		return this.baseChatDao.selectAllSql(sb.toString(),args.toArray());
		
	}
	/**
	 * Handles looped reservations. The start is always rebuilt from loopValue and, for G_SetTime,
	 * the end from cValue minutes. ctype 3 deletes and ctype 2 expires by reservationId alone.
	 * ctype 1 reactivates the row, re-sends ReserveNow and expires other reservations on the
	 * connector before writing. There is no overlap check on this path.
	 */
	private String updateLoopReserve(JSONObject jsObj,String chargeId){
		String lan=jsObj.getString("lan");
		lan=lan==null||lan.equals("")?"1":lan;
		int reservationId=jsObj.getIntValue("reservationId");
		int connectorId=jsObj.getIntValue("connectorId");
		String expiryDate=jsObj.getString("expiryDate");
		String cKey=jsObj.getString("cKey");
		int cValue=jsObj.getIntValue("cValue");
		int loopType =jsObj.getIntValue("loopType");
		String loopValue =jsObj.getString("loopValue");
		int action=jsObj.getIntValue("ctype");
		// Any expiryDate in the request is replaced; an empty loopValue gives an empty start,
		// which ctype 1 rejects with the time error.
		expiryDate=getStartDate(loopValue, chargeId);//固定周期时间
		String endDate=null;
		if("G_SetTime".equals(cKey)){
			endDate=getEndTime(expiryDate,cValue);
		}
		if(action==3){//删除
			String 	dSql="delete from ReserveNow where reservationId="+reservationId;
			baseChatDao.executeSql(dSql);
			return OCPPEUM.OCPP_SUCCESS.getResp(lan);
		}
		if(action==2){//取消
			String 	dSql="update  ReserveNow set status='expiry' where reservationId="+reservationId;
			baseChatDao.executeSql(dSql);
			return OCPPEUM.OCPP_SUCCESS.getResp(lan);
		}
		if(action==1){//恢复使用
			StringBuilder sb=new StringBuilder();
			List<Object> args=new ArrayList<Object>();
			sb.append("update  ReserveNow set status='Accepted' ");
			if(cKey !=null && cValue >0){
				sb.append(", cKey=?");
				args.add(cKey);
				sb.append(", cValue='");
				sb.append(cValue);
				sb.append("'");
			}
			sb.append(", loopType='");
			sb.append(loopType);
			sb.append("'");
			if(loopValue != null && !loopValue.equals("")){
				sb.append(", loopValue=?");
				args.add(loopValue);
			}
			if(expiryDate!=null && !"".equals(expiryDate)){
				sb.append(", expiryDate='");
				sb.append(expiryDate);
				sb.append("'");
			}
			if(endDate !=null && ! "".equals(endDate)){
				sb.append(", endDate='");
				sb.append(endDate);
				sb.append("'");
			}
			sb.append(" where reservationId=");
			sb.append(reservationId);
			System.out.println(sb.toString());
			// The time check comes after the SQL is built but before anything is sent or written.
			if(expiryDate==null || "".equals(expiryDate)){
				return OCPPEUM.OCPP_ERROR_TIME.getResp(lan);
			}
			sendReserverNowCmd(chargeId, connectorId, expiryDate, reservationId);
			expiryByType(chargeId,connectorId,cKey);
			logger.info("====更新的是循环预约单========"+sb.toString());
			baseChatDao.executeSql(sb.toString(),args.toArray());
			return OCPPEUM.OCPP_SUCCESS.getResp(lan);
		}
		return OCPPEUM.OCPP_FAIL.getResp(lan);
	}
	/** 执行任意SQL  */
	public void excuteMySql (String sql){
		baseChatDao.executeSql(sql);
	}
	/**
	 * Sends CancelReservation for one reservation id with msgId in 0–99999. It stores no command
	 * info and makes no repeat check.
	 */
	private void cancelReserverNow(String chargeId,int reserverId){
		JSONArray jsArr = new JSONArray();
		jsArr.add(2);
		int msgId=new Random().nextInt(100000);
		jsArr.add(msgId + "");
		jsArr.add("CancelReservation");
		Map<String, Object> cmd = new HashMap<String, Object>();
		cmd.put("reservationId", reserverId);
		jsArr.add(cmd);
		logger.info("========取消说约单======="+jsArr.toJSONString());
		ChargeSessionUtil.send(chargeId, jsArr.toJSONString());
	}
	/**
	 * Asks an online charger for its full configuration with an empty GetConfiguration payload.
	 * The msgId (0–5999) is mapped to the charger in getConfig_request, keyed by the id alone
	 * rather than by chargeId_msgId.
	 */
	public String updateChargeConfig(String chargeId,String lan){
		if(chargeId==null){
			return OCPPEUM.OCPP_PARAMETER_NO.getResp(lan);
		}
		if(!ChargeSessionUtil.hasWebSocket(chargeId)){
			return OCPPEUM.OCPP_OFFLINE.getResp(lan);
		}
		JSONArray jsCmd=new JSONArray();
		jsCmd.add(2);
		String msgId=new Random().nextInt(6000)+"";
		jsCmd.add(msgId);
    	redisTemplate.opsForHash().put(OCPPUtils.getPrefixTable("getConfig_request"),msgId,chargeId);
		jsCmd.add("GetConfiguration");
		jsCmd.add(new HashMap<String,String>());
		if(!commonManager.checkChargeCmd(chargeId,msgId+"")){
			return OCPPEUM.OCPP_REPEAT_SEND.getResp(lan);
		}
		ChargeSessionUtil.send(chargeId, jsCmd.toJSONString());
		return OCPPEUM.OCPP_SUCCESS.getResp(lan);
	}
	public boolean sendEmailExcel(){
		return false;
	}
	private ByteArrayInputStream gerneraterExcelFile() throws Exception{
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet("testxx");
		sheet.setDefaultColumnWidth(15);
		HSSFCellStyle style = wb.createCellStyle();
		HSSFRow row = sheet.createRow(0);
		style.setAlignment(HSSFCellStyle.ALIGN_LEFT);
		String[] headers={"Charging event","Chargepoint ID","Plug in Date","Plug in Time","Unplug Date","Charge start Date",
				"Charge start Date","Charge start Time","Charge end Date","Charge end Time","Total kWh"};
		int hlen=headers.length;
		for (int i = 0; i < hlen; i++) {
            HSSFCell headerCell = row.createCell(i);
            headerCell.setCellValue(headers[i]);
            headerCell.setCellStyle(style);
		}
		int rowIndex=0;
		String sql="select * from transaction_record_2019_03 ";
		List<?> lists=baseChatDao.selectAllSql(sql);
		int size =lists.size();
		for(int n=0;n<size;n++){
			rowIndex++;
			Map<String , Object> map=(Map<String , Object>)lists.get(n);
			row=sheet.createRow(rowIndex);
			row.createCell(0).setCellValue(n);
			row.createCell(1).setCellValue("sdfsdf");
		}
		row=sheet.createRow(rowIndex+1);
		String fileName="testxx.xls";//设置要导出的文件的名字
	    fileName = URLEncoder.encode(fileName, "UTF-8");
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    wb.write(out);
	    byte[] data = out.toByteArray();
	    ByteArrayInputStream in = new ByteArrayInputStream(data);   
	    out.close();
	    return in;
	}
}
