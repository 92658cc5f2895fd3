/*
 * Tests adding signers to a running bill. On a plain task, srv.addTask is expected to move the
 * instance to a redeployed definition with a numbered key and an inserted copy of the task. A
 * multi-instance node refuses that call. Run as an engine command, AddTaskService instead grows
 * that node's signer list in place. Variant processes are made by text replacement of the bundled
 * BPMN files.
 */
package com.calnotor.activiti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.calnotor.activiti.bpm.component.AddTaskService;
import com.calnotor.activiti.utils.ActivitiBpmData;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.activiti.engine.ManagementService;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.junit.Test;
import org.springframework.util.StreamUtils;

/** Adding signers: a new definition after a plain task, in place on a multi-instance task. */
public class AddTaskTest extends BpmTestBase {

	/**
	 * Static, so every test reuses the single context built in the base class.
	 */
	private static final RuntimeService runtime = context.getBean(RuntimeService.class);

	/**
	 * Expects at most one running instance per bill: singleResult returns null for none and throws
	 * for more than one.
	 */
	private static ProcessInstance instance(String bill) {
		return runtime.createProcessInstanceQuery().processInstanceBusinessKey(bill).singleResult();
	}

	/**
	 * Runs AddTaskService through ManagementService.executeCommand, so it executes inside an
	 * engine command context rather than through srv.
	 */
	private static void addSigners(String bill, String user, String type, String... signers) {
		ActivitiBpmData data = new ActivitiBpmData();
		data.setBillno(bill);
		data.setUserid(user);
		context.getBean(ManagementService.class).executeCommand(new AddTaskService(Arrays.asList(signers), type, data));
	}

	/** Deploys a test process with the given text replacements, e.g. another process id. */
	private static void deployVariant(String file, String... replacements) throws Exception {
		// Replacements come in old/new pairs applied in order to the whole XML text, so an odd
		// count fails on the missing partner.
		String xml = StreamUtils.copyToString(AddTaskTest.class.getResourceAsStream("/processes/" + file), StandardCharsets.UTF_8);
		for (int i = 0; i < replacements.length; i += 2) {
			xml = xml.replace(replacements[i], replacements[i + 1]);
		}
		// The deployed key comes from the replaced process id, so the variant sits beside the
		// original definition instead of versioning it.
		context.getBean(RepositoryService.class).createDeployment().addString("variant-" + file, xml).deploy();
	}

	@Test
	public void addTaskDeploysACopyOfTheTaskAfterTheCurrentOne() throws Exception {
		String bill = submit("leave", "u3");
		// u1, who holds the Dept task, adds u3. The bill moves to key leave_1, and its only open
		// task is a suffixed copy of Dept assigned to u3.
		srv.addTask(session, json("billno", bill, "userid", "u1", "addTaskInfo", json("list", Arrays.asList("u3"), "type", "USER")));
		assertEquals("leave_1", context.getBean(RepositoryService.class).getProcessDefinition(
				instance(bill).getProcessDefinitionId()).getKey());
		Task added = taskService.createTaskQuery().processInstanceBusinessKey(bill).singleResult();
		assertEquals("Dept(加签)", added.getName());
		assertEquals("u3", added.getAssignee());
		// The added signer adds again, and the key counts up to leave_2, not leave_1_1.
		srv.addTask(session, json("billno", bill, "userid", "u3", "addTaskInfo", json("list", Arrays.asList("u1", "u2"), "type", "USER")));
		assertEquals("leave_2", context.getBean(RepositoryService.class).getProcessDefinition(
				instance(bill).getProcessDefinitionId()).getKey());
		// Once u2 approves, the bill reaches Mgr, the step that follows Dept in leave.
		approve(bill, "u2");
		assertEquals("Mgr", taskService.createTaskQuery().processInstanceBusinessKey(bill).singleResult().getName());
		// another bill of the first definition is not touched by the copies made for this one
		String other = submit("leave", "u3");
		srv.addTask(session, json("billno", other, "userid", "u1", "addTaskInfo", json("list", Arrays.asList("u4"), "type", "USER")));
		approve(other, "u4");
		assertEquals("Mgr", taskService.createTaskQuery().processInstanceBusinessKey(other).singleResult().getName());
	}

	@Test
	public void addTaskNumbersAfterTheLastUnderscoreAndPassesOverSuspendedBills() throws Exception {
		// The quoted id "leave" becomes "leave_form", so the key already contains an underscore
		// before any numbering.
		deployVariant("leave.bpmn", "\"leave\"", "\"leave_form\"");
		// u1 also has an open task in this suspended bill, and the add must act on the new bill's
		// task, not that one.
		runtime.suspendProcessInstanceById(instance(submit("leave", "u3")).getId());
		String bill = submit("leave_form", "u3");
		srv.addTask(session, json("billno", bill, "userid", "u1", "addTaskInfo", json("list", Arrays.asList("u3"), "type", "USER")));
		assertEquals("leave_form_1", context.getBean(RepositoryService.class).getProcessDefinition(
				instance(bill).getProcessDefinitionId()).getKey());
		// From leave_form_1 the count goes to leave_form_2, so only the part after the last
		// underscore counts.
		srv.addTask(session, json("billno", bill, "userid", "u3", "addTaskInfo", json("list", Arrays.asList("u4"), "type", "USER")));
		assertEquals("leave_form_2", context.getBean(RepositoryService.class).getProcessDefinition(
				instance(bill).getProcessDefinitionId()).getKey());
	}

	@Test
	public void addTaskIsRefusedOnMultiInstanceNodesAndToUsersWithoutTask() throws Exception {
		String bill = submit("multi", "u3");
		String info = json("list", Arrays.asList("u3"), "type", "USER").toString();
		// The messages are compared exactly. u1 holds a task on the multi-instance node, while u4
		// has no task in the bill at all.
		assertEquals("该会签节点不允许加签", assertThrows(Exception.class,
				() -> srv.addTask(session, json("billno", bill, "userid", "u1", "addTaskInfo", info))).getMessage());
		assertEquals("未找到该用户的审批任务", assertThrows(Exception.class,
				() -> srv.addTask(session, json("billno", bill, "userid", "u4", "addTaskInfo", info))).getMessage());
	}

	@Test
	public void parallelSigningGetsATaskPerAddedSigner() throws Exception {
		// Three pairs: the id becomes multi_g, assignee becomes candidateGroups, and the literal
		// u1,u2 becomes mgr, so this node signs by group.
		deployVariant("multi.bpmn", "\"multi\"", "\"multi_g\"", "assignee", "candidateGroups", "u1,u2", "mgr");
		String byGroup = submit("multi_g", "u3");
		// Adding by USER on a group-signed node is refused before anything changes.
		assertEquals("当前会签设置按用户组会签，加签时不允许选择按用户加签", assertThrows(Exception.class,
				() -> addSigners(byGroup, "u4", "USER", "u3")).getMessage());
		String bill = submit("multi", "u3");
		addSigners(bill, "u1", "USER", "u3", "u4");
		String instance = instance(bill).getId();
		List<Task> tasks = taskService.createTaskQuery().processInstanceId(instance).list();
		// Four tasks means u1 and u2 plus one for each added signer.
		assertEquals(4, tasks.size());
		// The multi-instance counters are local variables on the parent of the task executions,
		// and both must include the added signers.
		String root = runtime.createExecutionQuery().executionId(tasks.get(0).getExecutionId()).singleResult().getParentId();
		assertEquals(4, runtime.getVariableLocal(root, "nrOfInstances"));
		assertEquals(4, runtime.getVariableLocal(root, "nrOfActiveInstances"));
		// The signers are inserted right after the acting user u1, ahead of u2.
		assertEquals(Arrays.asList("u1", "u3", "u4", "u2"), runtime.getVariable(instance, "users"));
		approve(bill, "u1");
		approve(bill, "u2");
		approve(bill, "u3");
		// After three of the four approvals the node is still Sign, and only the fourth moves the
		// bill to Boss.
		assertEquals("Sign", taskService.createTaskQuery().processInstanceId(instance).singleResult().getName());
		approve(bill, "u4");
		assertEquals("Boss", taskService.createTaskQuery().processInstanceId(instance).singleResult().getName());
	}

	@Test
	public void sequentialSigningInsertsSignersAfterTheActingUser() throws Exception {
		// Turns the sequential node's assignee into candidateUsers, so it signs by user.
		deployVariant("seq.bpmn", "\"seq\"", "\"seq_u\"", "assignee", "candidateUsers");
		String byUser = submit("seq_u", "u3");
		assertEquals("当前会签设置按用户会签，加签时不允许选择按用户组加签", assertThrows(Exception.class,
				() -> addSigners(byUser, "u1", "GROUP", "mgr")).getMessage());
		String bill = submit("seq", "u3");
		addSigners(bill, "u1", "USER", "u3", "u4");
		assertEquals(Arrays.asList("u1", "u3", "u4", "u2"), runtime.getVariable(instance(bill).getId(), "users"));
		// A signer already in the list is refused with a message that names them.
		assertEquals("加签人u2是已存在会签列表中", assertThrows(Exception.class, () -> addSigners(bill, "u1", "USER", "u2")).getMessage());
		// Sequential signing opens one task at a time in list order, so each user in turn must be
		// the sole assignee.
		for (String user : new String[] { "u1", "u3", "u4", "u2" }) {
			assertEquals(user, taskService.createTaskQuery().processInstanceBusinessKey(bill).singleResult().getAssignee());
			approve(bill, user);
		}
		assertEquals("Boss", taskService.createTaskQuery().processInstanceBusinessKey(bill).singleResult().getName());
	}
}
