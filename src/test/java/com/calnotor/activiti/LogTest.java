/*
 * Checks the audit and list queries: the sheet audit log, the mobile log that walks both reached
 * and coming nodes, a user's task list, and bills listed by starter, approver, cc user and
 * finished approver, each with its narrowing filter.
 */
package com.calnotor.activiti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Audit logs, the user's task list and the bill lists. */
public class LogTest extends BpmTestBase {

	/**
	 * Accepts either a bare row list or a map holding rows under tasklist. It keeps row order so
	 * tests can assert it.
	 */
	private static List<Object> bills(Object data, String key) {
		List<Object> bills = new ArrayList<Object>();
		for (Map<String, Object> row : (List<Map<String, Object>>) (data instanceof Map ? ((Map<?, ?>) data).get("tasklist") : data)) {
			bills.add(row.get(key));
		}
		return bills;
	}

	@Test
	public void sheetAuditLogShowsSubmitDecisionsAndWhoIsAwaited() throws Exception {
		String bill = submit("leave", "u3");
		approve(bill, "u1", "comment", "fine");
		List<Map<String, Object>> log = data(srv.sheetAuditLog(session, json("billno", bill)));
		// Three rows: the pending Managers step, the submit and u1's Dept decision.
		assertEquals(3, log.size());
		// H2 sorts the pending row (no end time) first, Oracle last
		assertEquals("等待Managers审批", log.get(0).get("auditorname"));
		// The submit row shows the raw user id, while the decision row shows the last name and the
		// comment under MESSAGE_.
		assertEquals("提交", log.get(1).get("aflauditrst"));
		assertEquals("u3", log.get(1).get("auditorname"));
		assertEquals("Dept", log.get(2).get("aflauditrst"));
		assertEquals("Nameu1", log.get(2).get("auditorname"));
		assertEquals("fine", log.get(2).get("MESSAGE_"));
	}

	@Test(timeout = 30000) // the walk ahead stops at Boss, whose flow to the end has no condition
	public void mobileAuditLogWalksReachedAndComingNodes() throws Exception {
		String bill = submit("leave", "u3", "cc", Arrays.asList("u4"));
		approve(bill, "u1");
		JSONObject info = ((JSONObject) data(srv.getMobileAuditLog(session, json("billno", bill)))).getJSONObject("procinfo");
		JSONArray nodes = info.getJSONArray("proclist");
		assertEquals(4, nodes.size());
		assertEquals("发起申请", nodes.getJSONObject(0).get("act_name_"));
		assertEquals("Nameu3", nodes.getJSONObject(0).get("describe_"));
		assertEquals("Y", nodes.getJSONObject(1).get("act_status_"));
		// act_time_ is month-day hour:minute, with no year or seconds.
		assertTrue(nodes.getJSONObject(1).getString("act_time_").matches("\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		// Node 2 is the group step still waiting, and Boss is listed ahead as coming with status
		// M.
		assertEquals("Managers(待审批)", nodes.getJSONObject(2).get("describe_"));
		assertEquals("Boss", nodes.getJSONObject(3).get("act_name_"));
		assertEquals("M", nodes.getJSONObject(3).get("act_status_"));
		// cc entries read [id]name.
		assertEquals(Arrays.asList("[u4]Nameu4"), info.get("cc"));

		String withdrawn = submit("leave", "u3", "cc", Arrays.asList("u4"));
		srv.repealSheet(session, json("billno", withdrawn, "userid", "u3"));
		info = ((JSONObject) data(srv.getMobileAuditLog(session, json("billno", withdrawn)))).getJSONObject("procinfo");
		// A withdrawn bill's log carries no cc key at all.
		assertFalse(info.containsKey("cc"));
	}

	@Test
	public void userTaskListHoldsAssignedAndGroupTasks() throws Exception {
		// assigned waits on u2 directly at Boss, grouped waits on the mgr group that includes u2,
		// and elsewhere is still at u1.
		String assigned = submit("leave", "u3");
		approve(assigned, "u1");
		approve(assigned, "u4");
		String grouped = submit("leave", "u3");
		approve(grouped, "u1");
		String elsewhere = submit("leave", "u3");
		List<Object> bills = bills(data(srv.getUserTaskList(session, json("userid", "u2"))), "billno");
		assertTrue(bills.containsAll(Arrays.asList(assigned, grouped)));
		assertFalse(bills.contains(elsewhere));
	}

	@Test
	public void billsByStarterNarrowByBilltype() throws Exception {
		// billtype travels as a process variable, and st1 is only a starter id, not a seeded user.
		String typed = submit("leave", "st1", "variable", json("billtype", "T1"));
		String other = submit("leave", "st1");
		// The newer bill comes first.
		assertEquals(Arrays.asList(other, typed), bills(data(srv.getTaskByStarter(session, json("userid", "st1"))), "billno"));
		assertEquals(Arrays.asList(typed), bills(data(srv.getTaskByStarter(session,
				json("userid", "st1", "billtype", "T1"))), "billno"));
	}

	@Test
	public void billsAwaitingApproverNarrowByBillno() throws Exception {
		String first = submit("leave", "u3");
		String second = submit("leave", "u3");
		approve(second, "u1");
		assertTrue(bills(data(srv.getTaskByApprover(session, json("userid", "u1"))), "billno").contains(first));
		assertFalse(bills(data(srv.getTaskByApprover(session, json("userid", "u1"))), "billno").contains(second));
		// Once u1 has approved, second is no longer u1's. u4, as a group candidate, sees it,
		// narrowed to that one billno.
		assertEquals(Arrays.asList(second), bills(data(srv.getTaskByApprover(session,
				json("userid", "u4", "billno", second))), "billno"));
	}

	@Test
	public void billsCopiedToUserNarrowByBillstatus() throws Exception {
		String rejected = submit("leave", "u3", "cc", Arrays.asList("cc1"));
		srv.rejectSheet(session, json("billno", rejected, "userid", "u1"));
		// For multi, u1 and u2 finish Sign and u2 then approves Boss, so the bill ends approved.
		String approved = submit("multi", "u3", "cc", Arrays.asList("cc1"));
		approve(approved, "u1");
		approve(approved, "u2");
		approve(approved, "u2");
		List<Object> bills = bills(data(srv.getTaskByCc(session, json("userid", "cc1"))), "billno");
		// The newer bill comes first, and billstatus R keeps only the rejected one.
		assertEquals(Arrays.asList(approved, rejected), bills);
		assertEquals(Arrays.asList(rejected), bills(data(srv.getTaskByCc(session,
				json("userid", "cc1", "billstatus", "R"))), "billno"));
	}

	@Test
	public void billsDoneByApproverNarrowByModule() throws Exception {
		String first = submit("leave", "u3", "variable", json("billmoduleid", "LM1"));
		String second = submit("leave", "u3", "variable", json("billmoduleid", "LM2"));
		String untouched = submit("leave", "u3", "variable", json("billmoduleid", "LM1"));
		approve(first, "u1");
		approve(first, "u4");
		approve(second, "u1");
		List<Object> done = bills(data(srv.getTaskListByApprover(session, json("userid", "u1"))), "billno");
		assertTrue(done.containsAll(Arrays.asList(first, second)));
		assertFalse(done.contains(untouched));
		// first has two finished tasks yet appears once in u1's list.
		assertEquals(1, done.stream().filter(first::equals).count());
		assertEquals(Arrays.asList(first), bills(data(srv.getTaskListByApprover(session,
				json("userid", "u1", "billmoduleid", "LM1"))), "billno"));
	}
}
