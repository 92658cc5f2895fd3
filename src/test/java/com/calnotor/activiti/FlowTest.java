/*
 * Walks the bill lifecycle through the service bean on the leave and multi processes: submit,
 * approve, reject, withdraw, parallel vote counts, cc records and the user, group and task
 * lookups. Outcomes are checked in service answers, engine queries and by SQL on the RESULT_
 * column and the task-result and cc tables.
 */
package com.calnotor.activiti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.activiti.engine.HistoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.identity.Group;
import org.activiti.engine.identity.User;
import org.junit.Test;

/** Submit, approve, reject, withdraw, multi-instance counting, cc and the lookups. */
public class FlowTest extends BpmTestBase {

	@Test
	public void submitStartsTheBillOnceAndKnowsOnlyDeployedKeys() throws Exception {
		String bill = submit("leave", "u3");
		// Right after submit, the starter is u3, the result is S and the start node records Y.
		assertEquals("u3", data(srv.getSubmitter(session, json("billno", bill))));
		assertEquals("S", result(bill));
		assertEquals("Y", jdbc.queryForObject("select r.ACT_RESULT_ from ACT_HI_TASKRESULT r join ACT_HI_PROCINST p"
				+ " on p.PROC_INST_ID_ = r.PROC_INST_ID_ where p.BUSINESS_KEY_ = ? and r.ACT_ID_ = 'start'", String.class, bill));
		// A bill with a running process can't be submitted again, and an unknown key is named in
		// the message.
		assertEquals("存在已启动的流程", assertThrows(Exception.class,
				() -> srv.submitSheet(session, json("billno", bill, "processdefkey", "leave", "userid", "u3"))).getMessage());
		assertEquals("未找到key为nokey的审批流程定义", assertThrows(Exception.class,
				() -> submit("nokey", "u3")).getMessage());
	}

	@Test
	public void approvalMovesTheBillOnUntilItEndsAndKeepsTheCc() throws Exception {
		String bill = submit("leave", "u3", "cc", Arrays.asList("u1"));
		// The bill is at Dept, which is u1's, so u2 has no task to approve yet.
		assertEquals("未找到该用户的审批任务", assertThrows(Exception.class, () -> approve(bill, "u2")).getMessage());
		// The cc given here joins the one from submit, and the comment is stored as a process
		// comment. While the bill goes on, islast is N and the result A.
		JSONObject rtn = approve(bill, "u1", "comment", "ok", "cc", Arrays.asList("u2"));
		assertEquals("N", rtn.get("islast"));
		assertEquals("A", result(bill));
		assertEquals("ok", taskService.getProcessInstanceComments(rtn.getString("proc_inst_id_")).get(0).getFullMessage());
		// u4 takes the Managers step and u2 the last one, after which islast is Y and the result
		// Y.
		approve(bill, "u4");
		assertEquals("Y", approve(bill, "u2").get("islast"));
		assertEquals("Y", result(bill));
		// Ordering by CC_ keeps the comparison stable.
		assertEquals(Arrays.asList("u1", "u2"), jdbc.queryForList(
				"select CC_ from ACT_ID_CCUSER where BUSSINESS_KEY_ = ? order by CC_", String.class, bill));
	}

	@Test
	public void rejectionTakesTheRejectBranch() throws Exception {
		String bill = submit("leave", "u3");
		// Rejection ends the bill at once: islast Y, result R and end activity rejected.
		JSONObject rtn = new JSONObject(data(srv.rejectSheet(session, json("billno", bill, "userid", "u1"))));
		assertEquals("Y", rtn.get("islast"));
		assertEquals("R", result(bill));
		assertEquals("rejected", context.getBean(HistoryService.class).createHistoricProcessInstanceQuery()
				.processInstanceBusinessKey(bill).singleResult().getEndActivityId());
	}

	@Test
	public void withdrawDeletesAnUntouchedBillElseCompletesTheTaskWithN() throws Exception {
		HistoryService history = context.getBean(HistoryService.class);
		// Withdrawing before anyone has acted deletes the instance with the withdraw reason, and
		// the second try finds nothing to withdraw.
		String fresh = submit("leave", "u3");
		srv.repealSheet(session, json("billno", fresh, "userid", "u3"));
		assertEquals("撤回", history.createHistoricProcessInstanceQuery().processInstanceBusinessKey(fresh)
				.singleResult().getDeleteReason());
		assertEquals("没有可撤回的任务", assertThrows(Exception.class,
				() -> srv.repealSheet(session, json("billno", fresh, "userid", "u3"))).getMessage());

		String started = submit("leave", "u3");
		String instance = approve(started, "u1").getString("proc_inst_id_");
		// Once u1 has acted, u4, a candidate of the current Managers task, withdraws. This
		// completes that task with billflag N and a withdraw comment instead of deleting the
		// instance.
		srv.repealSheet(session, json("billno", started, "userid", "u4"));
		assertEquals("N", history.createHistoricVariableInstanceQuery().processInstanceId(instance)
				.variableName("billflag").singleResult().getValue());
		assertEquals("【撤回】", taskService.getProcessInstanceComments(instance).get(0).getFullMessage());
	}

	@Test
	public void parallelSigningStaysInProgressAndCountsVotes() throws Exception {
		String bill = submit("multi", "u3");
		JSONObject task = new JSONObject(data(srv.getUserSheetTask(session, json("billno", bill, "userid", "u1"))));
		assertEquals("Y", task.get("ismulti"));
		JSONObject rtn = approve(bill, "u1");
		assertEquals("Y", rtn.get("ismulti"));
		// One approval keeps the bill at A and sets passCount to 1.
		assertEquals("A", rtn.get("billstatus"));
		assertEquals("A", result(bill));
		String instance = rtn.getString("proc_inst_id_");
		assertEquals(1, context.getBean(RuntimeService.class).getVariable(instance, "passCount"));
		// A single rejection in parallel signing ends the bill as R, so noPassCount is read from
		// history.
		srv.rejectSheet(session, json("billno", bill, "userid", "u2"));
		assertEquals(1, context.getBean(HistoryService.class).createHistoricVariableInstanceQuery()
				.processInstanceId(instance).variableName("noPassCount").singleResult().getValue());
		assertEquals("R", result(bill));
	}

	@Test
	public void lookupsAnswerTasksUsersAndGroups() throws Exception {
		String suspended = submit("leave", "u3"); // u1's task in a suspended bill is passed over
		context.getBean(RuntimeService.class).suspendProcessInstanceById(
				taskService.createTaskQuery().processInstanceBusinessKey(suspended).singleResult().getProcessInstanceId());
		String bill = submit("leave", "u3");
		// taskid is the bill's open task for u1, and ismulti is N on a plain node.
		Map<String, Object> task = data(srv.getUserSheetTask(session, json("billno", bill, "userid", "u1")));
		assertEquals(taskService.createTaskQuery().processInstanceBusinessKey(bill).singleResult().getId(), task.get("taskid"));
		assertEquals("N", task.get("ismulti"));
		assertNull(((Map<?, ?>) data(srv.getUserSheetTask(session, json("billno", bill, "userid", "u2")))).get("taskid"));
		// With no usercode all four seeded users come back, and with one just that user. The group
		// list holds only mgr.
		List<User> all = (List<User>) ((Map<?, ?>) data(srv.getUserList(session, json()))).get("userList");
		assertEquals(4, all.size());
		List<User> one = (List<User>) ((Map<?, ?>) data(srv.getUserList(session, json("usercode", "u2")))).get("userList");
		assertEquals("Nameu2", one.get(0).getLastName());
		List<Group> groups = (List<Group>) ((Map<?, ?>) data(srv.getUserGroupList(session, json("groupcode", "mgr")))).get("groupList");
		assertEquals("Managers", groups.get(0).getName());
		assertEquals(1, ((List<?>) ((Map<?, ?>) data(srv.getUserGroupList(session, json()))).get("groupList")).size());
		// u1's approval of this bill still goes through and leaves the bill open.
		assertEquals("N", approve(bill, "u1").get("islast"));
	}
}
