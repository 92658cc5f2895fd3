/*
 * Each sendRequest rereads the master-data file, takes the entry for the request's code and wraps
 * it, under the table's name, in a success response; a missing entry throws.
 */
package com.calnotor.ocp.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the platform's client of the master-data service "mall.master". It answers
 * mall.master.getSendMailConfig and mall.master.getModuleURL from the master-data JSON file named
 * by the setting calnotor.mall.masterdata (default masterdata.json):
 * {"sendmailconfig": {subcode: {...}}, "moduleurl": {modulecode: url}}.
 */
public class RestClientUtils {

	public static RestClientUtils getRestUtils() {
		return new RestClientUtils();
	}

	public ServiceResponse sendRequest(ServiceSession session, String method, String json) throws Exception {
		String file = EnvironmentParaUtils.getEnvPra("calnotor.mall.masterdata", "masterdata.json");
		JSONObject master = JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
		JSONObject para = JSON.parseObject(json);
		JSONObject data = new JSONObject();
		if ("mall.master.getSendMailConfig".equals(method)) {
			data.put("sendmailconfig", lookup(master, "sendmailconfig", para.getString("subcode")));
		} else if ("mall.master.getModuleURL".equals(method)) {
			data.put("moduleurl", lookup(master, "moduleurl", para.getString("modulecode")));
		} else {
			throw new Exception("unknown master-data method " + method);
		}
		return ServiceResponse.buildSuccess(data);
	}

	private Object lookup(JSONObject master, String table, String code) throws Exception {
		JSONObject rows = master.getJSONObject(table);
		if (rows == null || code == null || rows.get(code) == null) {
			throw new Exception("no " + table + " for code " + code);
		}
		return rows.get(code);
	}
}
