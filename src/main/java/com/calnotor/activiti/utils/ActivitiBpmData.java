/*
 * Carries the fields of the JSON parameter bound by the approval service calls: bill number,
 * process key, acting user, process variables, cc list, comment and add-signer info, each with a
 * plain getter and setter.
 */
package com.calnotor.activiti.utils;

import java.util.List;
import java.util.Map;

/**
 * The JSON parameter of the approval service calls.
 */
public class ActivitiBpmData {

	/**
	 * The tests query instances by business key with this same bill number.
	 */
	private String billno;
	private String processdefkey;
	private String userid;
	private Map<String, Object> variable;
	private List<String> cc;
	private String comment;
	/**
	 * The tests send this as a JSON object or as its text, holding a signer list and a USER or
	 * GROUP type.
	 */
	private String addTaskInfo;

	public String getBillno() {
		return billno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	public String getProcessdefkey() {
		return processdefkey;
	}

	public void setProcessdefkey(String processdefkey) {
		this.processdefkey = processdefkey;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public Map<String, Object> getVariable() {
		return variable;
	}

	public void setVariable(Map<String, Object> variable) {
		this.variable = variable;
	}

	public List<String> getCc() {
		return cc;
	}

	public void setCc(List<String> cc) {
		this.cc = cc;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getAddTaskInfo() {
		return addTaskInfo;
	}

	public void setAddTaskInfo(String addTaskInfo) {
		this.addTaskInfo = addTaskInfo;
	}
}
