/*
 * Shared fixture: a static block builds one Spring context on an in-memory H2 database in Oracle
 * mode and seeds the identities. The helpers then submit and approve bills through the service
 * bean, each under a fresh bill number. Because all of this is static, tests in one JVM share the
 * engine and its data, so they tell their bills apart by number rather than cleaning up.
 */
package com.calnotor.activiti;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.activiti.bpm.intf.ActivitiSrvIntf;
import com.calnotor.ocp.common.entity.ServiceSession;

import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.activiti.engine.IdentityService;
import org.activiti.engine.TaskService;
import org.activiti.engine.identity.Group;
import org.activiti.engine.identity.User;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/** One Spring context, users u1..u4 and group mgr (u4, u2) for all tests. */
public abstract class BpmTestBase {

	protected static final ClassPathXmlApplicationContext context;
	protected static final ActivitiSrvIntf srv;
	protected static final ServiceSession session = new ServiceSession();
	protected static final JdbcTemplate jdbc;
	protected static final TaskService taskService;
	private static final AtomicInteger bills = new AtomicInteger();

	static {
		// Set before the context is built. DB_CLOSE_DELAY=-1 keeps the in-memory database for the
		// life of the JVM, and the escaped semicolon keeps both schema statements inside INIT.
		System.setProperty("calnotor.jdbc.url",
				"jdbc:h2:mem:bpm;DB_CLOSE_DELAY=-1;MODE=Oracle;INIT=CREATE SCHEMA IF NOT EXISTS DBUSRSYS\\;SET SCHEMA DBUSRSYS");
		context = new ClassPathXmlApplicationContext("applicationContext.xml");
		srv = context.getBean("mall.activiti.service", ActivitiSrvIntf.class);
		jdbc = new JdbcTemplate(context.getBean(DataSource.class));
		taskService = context.getBean(TaskService.class);
		IdentityService ids = context.getBean(IdentityService.class);
		for (String id : new String[] { "u1", "u2", "u3", "u4" }) {
			User user = ids.newUser(id);
			user.setLastName("Name" + id);
			user.setEmail(id + "@test.local");
			ids.saveUser(user);
		}
		Group group = ids.newGroup("mgr");
		group.setName("Managers");
		ids.saveGroup(group);
		ids.createMembership("u4", "mgr");
		ids.createMembership("u2", "mgr");
	}

	protected static String newBill() {
		// Gives B1, B2 and so on, unique within one JVM run, so no two tests share a business key.
		return "B" + bills.incrementAndGet();
	}

	/** A JSON parameter from key, value pairs. */
	protected static JSONObject json(Object... pairs) {
		JSONObject json = new JSONObject();
		// Values keep their types, and a key that isn't a String fails the cast.
		for (int i = 0; i < pairs.length; i += 2) {
			json.put((String) pairs[i], pairs[i + 1]);
		}
		return json;
	}

	protected static String submit(String key, String user, Object... more) throws Exception {
		String bill = newBill();
		// The extra pairs go in first, so billno, processdefkey and userid override any same keys
		// in them.
		JSONObject param = json(more).fluentPut("billno", bill).fluentPut("processdefkey", key).fluentPut("userid", user);
		srv.submitSheet(session, param);
		return bill;
	}

	@SuppressWarnings("unchecked")
	protected static <T> T data(Object response) {
		// The cast to T is unchecked, so a wrong expected type only fails where the value is used.
		return (T) ((com.calnotor.ocp.common.entity.ServiceResponse) response).getData();
	}

	protected static JSONObject approve(String bill, String user, Object... more) throws Exception {
		return new JSONObject(data(srv.approvalSheet(session, json(more).fluentPut("billno", bill).fluentPut("userid", user))));
	}

	protected static String result(String bill) {
		// The descending start time with limit 1 reads RESULT_ of the bill's newest instance.
		return jdbc.queryForObject("select RESULT_ from ACT_HI_PROCINST where BUSINESS_KEY_ = ? order by START_TIME_ desc limit 1",
				String.class, bill);
	}
}
