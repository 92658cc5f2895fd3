package com.calnotor.ocp.common.rest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

import java.lang.reflect.InvocationTargetException;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.springframework.web.context.ContextLoader;

/**
 * Stand-in for the platform's REST entry (the host's part): POST /service?method=bean.method with
 * the JSON parameter as the body calls that method of that Spring bean with a new ServiceSession
 * and answers the ServiceResponse as JSON; a failure answers its message with status 500.
 */
public class ServiceRestReflect {

	@POST
	@Path("/service")
	public Response service(@QueryParam("method") String method, String body) {
		try {
			int dot = method.lastIndexOf('.');
			Object bean = ContextLoader.getCurrentWebApplicationContext().getBean(method.substring(0, dot));
			Object response = bean.getClass().getMethod(method.substring(dot + 1), ServiceSession.class, JSONObject.class)
					.invoke(bean, new ServiceSession(), JSON.parseObject(body));
			return Response.ok(JSON.toJSONString((ServiceResponse) response), "application/json;charset=UTF-8").build();
		} catch (Exception e) {
			Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
			return Response.serverError().entity(String.valueOf(cause.getMessage()))
					.type("text/plain;charset=UTF-8").build();
		}
	}
}
