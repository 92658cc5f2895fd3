package com.calnotor.ocp.common.entity;

/**
 * Stand-in for the platform's service response: the data a service call answers.
 */
public class ServiceResponse {

	private Object data;

	public static ServiceResponse buildSuccess(Object data) {
		ServiceResponse response = new ServiceResponse();
		response.data = data;
		return response;
	}

	public Object getData() {
		return data;
	}
}
