/*
 * Defines response codes and builds the JSON strings sent back to clients by joining plain
 * strings. The "code" field is the constant's ordinal, so inserting or reordering constants
 * changes the numbers clients receive. The getResp variants look up localized text through
 * APIConfigUtils with a "<language>.<key>" property key. The remaining builders use "type" values
 * 0 to 4 to tell kinds of message apart.
 */
package com.quarano.utils;

public enum OCPPEUM {

    OCPP_SUCCESS("OCPP_SUCCESS"), // OCPP服务器处理成功
    OCPP_FAIL("OCPP_FAIL"),// OCPP服务器未知原因处理失败
    OCPP_EXIST("OCPP_EXIST"),// 重复注册
    OCPP_PASSWORD_EMPTY("OCPP_PASSWORD_EMPTY"),//密码为空
    OCPP_ID_EMPTY("OCPP_ID_EMPTY"),//用户编号为空
    OCPP_USERID_EMPTY("OCPP_USERID_EMPTY"),//用户id为空
    OCPP_PILE_NO("OCPP_PILE_NO"),//无桩
    OCPP_PILE_UNAVAILABLE("OCPP_PILE_UNAVAILABLE"), // 桩不可用
    OCPP_DATA_EMPTY("OCPP_DATA_EMPTY"), // 数据为空
    OCPP_IS_CHARGING("OCPP_IS_CHARGING"), // 正在充电中无法进行
    OCPP_OFFLINE("OCPP_OFFLINE"),//桩不在线
    OCPP_PARAMETER_NO("OCPP_PARAMETER_NO"),//请求参数不完整
    OCPP_TRANSACTIONID_NO("OCPP_TRANSACTIONID_NO"),// 系统返回 充电订单号为空
    CMD_NONE("CMD_NONE"), // 无此命令
    OCPP_CHARGE_FINISHED("OCPP_CHARGE_FINISHED"), // 充电完成
    OCPP_NO_STOP("OCPP_NO_STOP"), // 停止失败
    OCPP_CMD_SEND_SUCCESS("OCPP_CMD_SEND_SUCCESS"), // OCPP命令发送成功
    OCPP_NO_CHARGIN("OCPP_NO_CHARGIN"), //没有正在充电
    OCPP_PILE_BOUND("OCPP_PILE_BOUND"), // 绑定
    OCPP_NO_OWNER("OCPP_NO_OWNER"), // 解绑
    OCPP_NO_AUTHOR("OCPP_NO_AUTHOR"), // 无卡号
    OCPP_REPEAT_AUTHOR("OCPP_REPEAT_AUTHOR"), // 卡号已经获取
    OCPP_NO_AUTHOR_STOP("OCPP_NO_AUTHOR_STOP"),  // 无卡号在充电中
    OCPP_REPEAT_TIME("OCPP_REPEAT_TIME"),  // 心跳间隔设置不宜过短
    OCPP_DATA_ERROR("OCPP_DATA_ERROR"),  // 请求数据非法
    OCPP_LACK_CONNECTORID("OCPP_LACK_CONNECTORID"), // 缺少枪口编号
    OCPP_LACK_CHARGEID("OCPP_LACK_CHARGEID"), // 缺少充电桩编号
    OCPP_LACK_RESERVERID("OCPP_LACK_RESERVERID"), // 缺少预约编号
    OCPP_ERROR_TIME("OCPP_ERROR_TIME"), // 错误的预约时间
    OCPP_LOOP_NOTIME("OCPP_LOOP_NOTIME"), // 周期预约没有时间
    OCPP_REPEAT_SEND("OCPP_REPEAT_SEND"),  // 已经下发了该命令，请稍后
    OCPP_CODE_ERROR("OCPP_CODE_ERROR"),  // 验证码错误
    OCPP_NO_USER("OCPP_NO_USER");  // 用户不存在


    /**
     * Every constant passes its own identifier, so lookup keys read like "1.OCPP_SUCCESS".
     */
    private String name;

    OCPPEUM(String name) {
        this.name = name;
    }

    /**
     * A null language falls back to "1". For example, OCPP_FAIL (ordinal 1) with lan "2" reads
     * property "2.OCPP_FAIL" and returns {"code":1,"type":0,"data":"<text>"}.
     */
    public String getResp(String lan) {
        if (lan == null)
            lan = "1";

        String value = APIConfigUtils.getPropertyByKey(lan + "." + this.name);

        return "{\"code\":" + this.ordinal() + ",\"type\":0,\"data\":\"" + value + "\"}";
    }
    
    /**
     * Looks up val instead of this constant's name and has no default, so a null lan builds the
     * key "null.<val>".
     */
    public String getResp(String val,String lan) {
        String value = APIConfigUtils.getPropertyByKey(lan + "." + val);
        return "{\"code\":" + this.ordinal() + ",\"type\":0,\"data\":\"" + value + "\"}";
    }

    /**
     * Puts val into data as given, with no property lookup.
     */
    public String getSucess(String val) {
        return "{\"code\":" + this.ordinal() + ",\"type\":0,\"data\":\"" + val + "\"}";
    }
    
    /**
     * The code is fixed at 0 whatever the constant, and val goes in without quotes, so it must
     * already be a JSON value.
     */
    public String getResponseEle(String val) {
        return "{\"code\":" + 0 + ",\"type\":1,\"data\":" + val + "}";
    }
    
    /**
     * A type 2 status message: code is always 0 and all three arguments are written as quoted
     * strings.
     */
    public String getStatus(String chargeId,String cKey,String cValue) {
        String value =  "{\"code\":" + 0 + ",\"type\":2,\"cKey\":\"" + cKey;
        	   value += "\",\"cValue\":\"" + cValue + "\",\"chargeId\":\"" + chargeId + "\"}";
        return value;
    }
    
    public String getOnline(String chargeId) {
        return "{\"code\":0,\"type\":3,\"status\":\"boot\",\"chargeId\":\"" + chargeId + "\"}";
    }
    
    
    /**
     * userRelateId goes under "orderId" as a string and the int orderId under "transactionId" as a
     * number, e.g. ("u1", 42) gives {"code":0,"type":4,"orderId":"u1","transactionId":42}.
     */
    public String getUserOrderId(String userRelateId,int  orderId) {
    	String value =  "{\"code\":" + 0 + ",\"type\":4,\"orderId\":\"" + userRelateId;
		   value += "\",\"transactionId\":" + orderId + "}";
    	return value;
    }

}
