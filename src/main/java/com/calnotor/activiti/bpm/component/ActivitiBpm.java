/*
 * Drives an approval workflow on the Activiti engine, keyed by a business key. It starts an
 * instance, completes, withdraws or adds approvers to a user's current task, and builds desktop
 * and mobile audit logs. Starting and completing both write result flags through custom mapper
 * calls run by ManagementService: per-node results through instaskresult and upttaskresult, and an
 * instance status through uptprocresult. Both then try to mail the next approvers.
 * FinishTaskByTaskid is the shared completion path, and RepealTaskByTaskid and addTask both end by
 * calling it. The log builders combine engine history with the stored result flags (Y, R, N, A, M,
 * Q) to label each node.
 */
package com.calnotor.activiti.bpm.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.activiti.mapper.MyCustomMapper;
import com.calnotor.activiti.utils.ActivitiBpmData;
import com.calnotor.activiti.utils.MailWrapper;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.util.EnvironmentParaUtils;
import com.calnotor.omd.storage.FMybatisTemplate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.FlowNode;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.bpmn.model.UserTask;
import org.activiti.engine.ActivitiException;
import org.activiti.engine.HistoryService;
import org.activiti.engine.IdentityService;
import org.activiti.engine.ManagementService;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.history.HistoricActivityInstance;
import org.activiti.engine.history.HistoricIdentityLink;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricVariableInstance;
import org.activiti.engine.identity.Group;
import org.activiti.engine.identity.User;
import org.activiti.engine.impl.bpmn.behavior.MultiInstanceActivityBehavior;
import org.activiti.engine.impl.bpmn.behavior.NoneEndEventActivityBehavior;
import org.activiti.engine.impl.bpmn.behavior.ParallelMultiInstanceBehavior;
import org.activiti.engine.impl.bpmn.behavior.SequentialMultiInstanceBehavior;
import org.activiti.engine.impl.cmd.AbstractCustomSqlExecution;
import org.activiti.engine.impl.persistence.entity.CommentEntityImpl;
import org.activiti.engine.repository.Deployment;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.runtime.Execution;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Comment;
import org.activiti.engine.task.Task;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Inherits getStorageOperations from BasicComponent, which supplies the MyBatis template used for
 * the named statements in the audit-log and mail code.
 */
public class ActivitiBpm extends BasicComponent {

	/**
	 * Engine services are field-injected, and the methods below assume they are set before any
	 * call.
	 */
	@Autowired
	RuntimeService runtimeService;

	@Autowired
	RepositoryService repositoryService;

	@Autowired
	IdentityService identityService;

	@Autowired
	TaskService taskService;

	@Autowired
	HistoryService historyService;

	@Autowired
	ManagementService managementService;

	/**
	 * SimpleDateFormat keeps mutable state, so each thread gets its own instance. It formats node
	 * end times for the mobile log as month-day hour:minute.
	 */
	ThreadLocal<SimpleDateFormat> sdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("MM-dd HH:mm"));

	/**
	 * Looks up each user id and keeps each non-empty e-mail address once. Unknown ids and users
	 * without an e-mail are skipped, so the result can be shorter than the input. A null list
	 * throws.
	 */
	public List<String> getEmailAddress(List<String> users) {
		List<String> list = new ArrayList<String>();
		for (String s : users) {
			User user = identityService.createUserQuery().userId(s).singleResult();
			if (user != null && !StringUtils.isEmpty(user.getEmail()) && !list.contains(user.getEmail())) {
				list.add(user.getEmail());
			}
		}
		return list;

	}

	/**
	 * Scans every task the user may act on, as assignee or candidate, and returns the first one
	 * whose active instance carries the given business key. Suspended or ended instances give a
	 * null key and are skipped. Returns null when nothing matches.
	 */
	public String getTaskid(String userid, String businesskey) {
		String proc_inst_id_ = null;
		List<Task> tasks = taskService.createTaskQuery().taskCandidateOrAssigned(userid).list();
		for (Task task : tasks) {
			proc_inst_id_ = task.getProcessInstanceId();
			ProcessInstance processInstance = runtimeService.createProcessInstanceQuery()
					.processInstanceId(proc_inst_id_).active().singleResult();
			String businessKey = processInstance == null ? null : processInstance.getBusinessKey();
			if (!StringUtils.isEmpty(businessKey) && businessKey.equals(businesskey)) {
				return task.getId();
			}
		}
		return null;
	}

	/**
	 * Same search as getTaskid, but returns the Task object instead of its id.
	 */
	public Task getTask(String userid, String businesskey) {
		String proc_inst_id_ = null;
		List<Task> tasks = taskService.createTaskQuery().taskCandidateOrAssigned(userid).list();
		for (Task task : tasks) {
			proc_inst_id_ = task.getProcessInstanceId();
			ProcessInstance processInstance = runtimeService.createProcessInstanceQuery()
					.processInstanceId(proc_inst_id_).active().singleResult();
			String businessKey = processInstance == null ? null : processInstance.getBusinessKey();
			if (!StringUtils.isEmpty(businessKey) && businessKey.equals(businesskey)) {
				return task;
			}
		}
		return null;
	}

	/**
	 * Reads from history rather than runtime, so it also works after the instance has ended.
	 * Filtering the execution id by the instance id keeps only instance-level variables, not
	 * copies set on child executions such as multi-instance loops.
	 */
	public Object getVariable(String processInstanceId, String variableName) {
		List<HistoricVariableInstance> list = historyService.createHistoricVariableInstanceQuery()
				// 使用流程实例ID查询
				.processInstanceId(processInstanceId)
				// 只取流程实例级别的变量
				.executionId(processInstanceId)
				.variableName(variableName).list();

		// StringUtils.isEmpty only tests a list for null, so the size check handles the empty
		// case, which yields null. When several rows match, the first returned value wins.
		if (!StringUtils.isEmpty(list) && list.size() > 0) {
			return list.get(0).getValue();
		}
		return null;

	}

	/**
	 * Returns task ids each followed by a comma, e.g. "101,102,". sheetAuditLog searches for the id
	 * between commas, and sendMail strips the last character.
	 */
	public String getTasks(String proc_inst_id) {
		StringBuffer tasks = new StringBuffer();
		List<Task> tasklist = taskService.createTaskQuery().processInstanceId(proc_inst_id).list();
		for (Task task : tasklist) {
			// An instance with no open tasks yields an empty string, which sendMail treats as
			// having no earlier tasks to check.
			tasks.append(task.getId() + ",");
		}
		return tasks.toString();
	}

	/**
	 * Resolves an id to a display name: a user's last name for USER, a group's name for GROUP. The
	 * id itself is returned for any other type, an unknown id or an empty name, so an expression
	 * such as ${initiator} comes back unchanged for callers to replace. A null assigneetype
	 * throws.
	 */
	public String getAssigneeName(String id, String assigneetype) {
		if (assigneetype.equals("USER")) {
			User user = identityService.createUserQuery().userId(id).singleResult();
			if (!StringUtils.isEmpty(user) && !StringUtils.isEmpty(user.getLastName())) {
				return user.getLastName();
			} else {
				return id;
			}

		} else if (assigneetype.equals("GROUP")) {
			Group group = identityService.createGroupQuery().groupId(id).singleResult();
			if (!StringUtils.isEmpty(group) && !StringUtils.isEmpty(group.getName())) {
				return group.getName();
			} else {
				return id;
			}
		} else {
			return id;
		}

	}

	/**
	 * Returns the id of the first start event found in the main process, or null if there is none.
	 * StartPIByPDKEY uses this id as the node key for the submit result.
	 */
	public String getStartEventid(BpmnModel model) {

		Collection<FlowElement> flowElements = model.getMainProcess().getFlowElements();
		for (FlowElement e : flowElements) {
			if (e instanceof StartEvent) {
				return e.getId();
			}
		}
		return null;
	}

	/**
	 * Runs the custom seltaskresult query inside the engine's command context and returns its
	 * rows. Callers read ACT_RESULT_ and MESSAGE_ from the first row. The mapper takes the
	 * assignee first, which differs from this method's parameter order.
	 */
	public List<Map<String, Object>> getstatus(String proc_inst_id_, String assignee_, String act_id_,
			String assigneetype_) {
		AbstractCustomSqlExecution<MyCustomMapper, List<Map<String, Object>>> customSqlExecution = new AbstractCustomSqlExecution<MyCustomMapper, List<Map<String, Object>>>(
				MyCustomMapper.class) {
			public List<Map<String, Object>> execute(MyCustomMapper customMapper) {
				return customMapper.seltaskresult(assignee_, proc_inst_id_, act_id_, assigneetype_);
			}
		};
		return managementService.executeCustomSql(customSqlExecution);

	}

	/**
	 * Finds the task's BPMN element through the current activity id of its execution, and casts
	 * that element to UserTask. Must be called while the task is still open: after completion the
	 * execution has moved on or is gone.
	 */
	public UserTask getUsertask(Task task) {
		BpmnModel bpmnModel = repositoryService.getBpmnModel(task.getProcessDefinitionId());
		Execution ee = runtimeService.createExecutionQuery().executionId(task.getExecutionId())
				.singleResult();
		String currentActivityId = ee.getActivityId();
		return (UserTask) bpmnModel.getFlowElement(currentActivityId);
	}

	/**
	 * Takes the first historic instance for the key in descending instance-id order and returns
	 * its start user. Returns an empty string when the key has no instances.
	 */
	public String getSubmitter(String businesskey) throws Exception {
		String submitter = "";
		List<HistoricProcessInstance> procinstlist = historyService.createHistoricProcessInstanceQuery()
				.processInstanceBusinessKey(businesskey).orderByProcessInstanceId().desc().list();

		if (!StringUtils.isEmpty(procinstlist) && procinstlist.size() > 0 && !StringUtils.isEmpty(procinstlist.get(0))) {
			submitter = procinstlist.get(0).getStartUserId();
		}

		return submitter;
	}

	/**
	 * Starts a new approval instance for a business key. It refuses to start when a running
	 * instance already has that key. It then sets the authenticated user so the engine records the
	 * starter, and loads the newest definition version's model. It prepares the variables, starts
	 * the instance, writes a Y result for the start event and status S for the instance, and
	 * finally tries to send mail.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void StartPIByPDKEY(String bussinesskey, String processkey, String assignee, Map<String, Object> variables,
			List<String> cc) throws Exception {
		boolean existsflag = hasSameBillIdProcess(bussinesskey);
		if (existsflag) {// 流程重复启动
			throw new ActivitiException("存在已启动的流程");
		}
		// 1 设置流程启动发起人
		try {
			identityService.setAuthenticatedUserId(assignee);
			// 2、查询流程定义
			List<ProcessDefinition> procdef = repositoryService.createProcessDefinitionQuery()
					.processDefinitionKey(processkey).orderByProcessDefinitionVersion().desc().list();
			// The definition list is used only to check that the key exists and to load the model.
			// The instance is started by key, and the engine also resolves that to the latest
			// version.
			if (StringUtils.isEmpty(procdef) || procdef.size() == 0) {
				throw new ActivitiException("未找到key为" + processkey + "的审批流程定义");
			}
			String proc_def_id = procdef.get(0).getId();
			// 处理多值
			variables = handlevar(variables);
			// handlevar returns the map it was given, so a null input map is still null here and
			// is replaced by a new one.
			if (StringUtils.isEmpty(variables)) {
				variables = new HashMap<String, Object>();
			}
			// 设置变量
			BpmnModel model = repositoryService.getBpmnModel(proc_def_id);
			// setMultiCollection overwrites any caller-supplied value stored under a
			// multi-instance collection variable name.
			variables = setMultiCollection(model, variables);
			if (!StringUtils.isEmpty(cc) && cc.size() > 0) {
				variables.put("cc", cc);
			}
			// 3、启动流程实例
			ProcessInstance processInstance = runtimeService.startProcessInstanceByKey(processkey, bussinesskey,
					variables);
			// 4、记录启动节点
			instaskresult("Y", processInstance.getProcessInstanceId(), getStartEventid(model));
			// 更新主表审批结果
			uptprocresult("S", processInstance.getProcessInstanceId());
			try {
				// A missing billmoduleid variable makes toString throw. The inner catch only
				// prints it, so the instance still starts, just without mail.
				String modeid = variables.get("billmoduleid").toString();
				sendMail(processInstance.getProcessInstanceId(), bussinesskey, null, modeid);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (ActivitiException e) {

			// Known engine messages are matched by their leading and trailing text and replaced
			// with messages that point at the diagram's flow conditions. Any other
			// ActivitiException is rethrown as a new exception carrying only its message.
			if (e.getMessage().startsWith("Unknown property used in expression")) {
				throw new ActivitiException("流程启动的流向条件属性不存在，请检查流程图设置");
			}
			if (e.getMessage().startsWith("No outgoing sequence flow of element")
					&& e.getMessage().endsWith("could be selected for continuing the process")) {
				throw new ActivitiException("流程未找到分支的流向条件，请检查流程图启动项的分支条件是否完整");
			}
			throw new ActivitiException(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Completes the user's task for the business key with flag bpmflag, records the results, and
	 * returns a map with ismulti, billstatus, islast and proc_inst_id_. Order matters here.
	 * getUsertask and getTasks must run before complete, because afterwards the execution has
	 * moved on and the open task list has changed. The task-id snapshot taken beforehand is what
	 * sendMail later compares against.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public Map<String, String> FinishTaskByTaskid(String assignee, String bussinesskey, Map<String, Object> variables,
			String comment, final String bpmflag, List<String> cclist) throws Exception {
		String taskid = getTaskid(assignee, bussinesskey);
		if (StringUtils.isEmpty(taskid)) {
			throw new ActivitiException("未找到该用户的审批任务");
		}
		Task task = taskService.createTaskQuery().taskId(taskid).singleResult();
		// 获取任务节点
		UserTask usertask = getUsertask(task);
		String tasks = getTasks(task.getProcessInstanceId());
		if (StringUtils.isEmpty(variables)) {
			variables = new HashMap<String, Object>();
		}
		// Stored as a process variable so that gateway conditions such as ${billflag=='Y'} can
		// branch on the flag during complete.
		variables.put("billflag", bpmflag);
		// Sets the authenticated user so the comment added next is attributed to the assignee.
		identityService.setAuthenticatedUserId(assignee);
		// 2、填写意见
		if (!StringUtils.isEmpty(comment)) {
			taskService.addComment(task.getId(), task.getProcessInstanceId(), comment);
		}
		// 3、完成任务
		taskService.claim(task.getId(), assignee);
		// The counters are incremented only when the instance already defines them. For example, a
		// stored passCount of 2 with bpmflag Y is completed with passCount 3. The cast assumes an
		// Integer value.
		if (!StringUtils.isEmpty(getVariable(task.getProcessInstanceId(), "passCount"))) {
			if (("Y").equals(bpmflag)) {
				int passCount = (int) getVariable(task.getProcessInstanceId(), "passCount");
				variables.put("passCount", passCount + 1);
			}

		}
		if (!StringUtils.isEmpty(getVariable(task.getProcessInstanceId(), "noPassCount"))) {
			if (("R").equals(bpmflag)) {
				int noPassCount = (int) getVariable(task.getProcessInstanceId(), "noPassCount");
				variables.put("noPassCount", noPassCount + 1);
			}
		}
		// The extra cc users are appended to the stored list, and duplicates are kept.
		if (!StringUtils.isEmpty(cclist) && cclist.size() > 0) {
			List<String> cc = new ArrayList<String>();
			if (!StringUtils.isEmpty(getVariable(task.getProcessInstanceId(), "cc"))) {
				cc = (List<String>) getVariable(task.getProcessInstanceId(), "cc");
			}
			for (String s : cclist) {
				cc.add(s);
			}
			variables.put("cc", cc);
		}

		taskService.complete(task.getId(), variables);
		Map<String, String> rtn = new HashMap<String, String>();

		// 完成的任务处理业务处理
		String billflag = null;
		String billstatus = null;
		// Read back from history after complete, so it holds the billflag value just set.
		if (!StringUtils.isEmpty(getVariable(task.getProcessInstanceId(), "billflag"))) {
			billflag = getVariable(task.getProcessInstanceId(), "billflag").toString();
		}
		String multiflag = null;
		// Multi-instance node: if tasks of the same definition key are still open, the node is
		// still running (A). Once none remain, R reports a rejection and anything else reports A.
		if (usertask.getBehavior() instanceof MultiInstanceActivityBehavior) {// 会签节点
			rtn.put("ismulti", "Y");
			List<Task> checklist = taskService.createTaskQuery().processInstanceId(task.getProcessInstanceId())
					.taskDefinitionKey(task.getTaskDefinitionKey()).list();
			if (!StringUtils.isEmpty(checklist) && checklist.size() != 0) {// step=获取会签结果，A：审批中，R：驳回
				rtn.put("billstatus", "A");
				multiflag = "A";
			} else {
				multiflag = billflag;
				if ("R".equals(billflag)) {
					rtn.put("billstatus", billflag);
				} else {
					rtn.put("billstatus", "A");
				}
			}
		}
		// 交易数据处理
		handle(billflag, task.getProcessInstanceId(), task.getId(), task.getTaskDefinitionKey());
		// Writes or updates the node-level result row. ismulti is passed as an empty string for
		// single nodes.
		handleresult(billflag, task.getProcessInstanceId(), task.getTaskDefinitionKey(),
				StringUtils.isEmpty(rtn.get("ismulti")) ? "" : rtn.get("ismulti"), multiflag);
		// True when no running instance carries the key. Because it is checked after complete, it
		// tells whether this completion ended the process.
		boolean endflag = isEnd(bussinesskey);// 流程是否结束，结束为true
		// Final status rules: an ended instance takes bpmflag; a running multi-instance node takes
		// the value chosen above; a running single node takes R, otherwise A. For example, Y on a
		// middle single node gives A.
		if (endflag) {
			billstatus = bpmflag;
		} else {
			if (!StringUtils.isEmpty(rtn.get("ismulti")) && "Y".equals(rtn.get("ismulti"))) {
				billstatus = rtn.get("billstatus");
			} else {
				if ("R".equals(bpmflag)) {
					billstatus = bpmflag;
				} else {
					billstatus = "A";
				}
			}
		}
		uptprocresult(billstatus, task.getProcessInstanceId());
		rtn.put("islast", "N");
		rtn.put("proc_inst_id_", task.getProcessInstanceId());
		// On end, a cc record is inserted for each stored cc user unless bpmflag is N. An ended
		// instance never reaches the mail branch.
		if (endflag) {// 流程结束是否插入抄送记录
			rtn.put("islast", "Y");
			List<String> ccs = (List<String>) getVariable(task.getProcessInstanceId(), "cc");
			if (!StringUtils.isEmpty(ccs) && ccs.size() > 0 && !"N".equals(bpmflag)) {
				for (String cc : ccs) {
					AbstractCustomSqlExecution<MyCustomMapper, List<Map<String, Object>>> customSqlExecution = new AbstractCustomSqlExecution<MyCustomMapper, List<Map<String, Object>>>(
							MyCustomMapper.class) {
						public List<Map<String, Object>> execute(MyCustomMapper customMapper) {
							customMapper.inscctask(bussinesskey, task.getProcessInstanceId(), cc);
							return null;
						}
					};
					managementService.executeCustomSql(customSqlExecution);
				}
				return rtn;
			}
		} else {// 发送邮件
			// Mail failures, including a missing billmoduleid, are only printed, so the completion
			// still commits.
			try {
				String modeid = getVariable(task.getProcessInstanceId(), "billmoduleid").toString();
				sendMail(task.getProcessInstanceId(), bussinesskey, tasks, modeid);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return rtn;
	}

	/**
	 * Withdraws by business key. If any user task of the instance has already finished, the
	 * current task is completed through FinishTaskByTaskid with the given flag and a default
	 * comment. In that case the assignee must hold or be a candidate for that task. If no user
	 * task has finished yet, the instance is deleted with a reason, which the mobile log then
	 * shows as N. Always returns null.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public Map<String, String> RepealTaskByTaskid(String assignee, String bussinesskey, Map<String, Object> variables,
			String comment, String bpmflag) throws Exception {
		List<Task> tasklist = taskService.createTaskQuery().processInstanceBusinessKey(bussinesskey).list();
		if (!StringUtils.isEmpty(tasklist) && tasklist.size() != 0) {
			List<HistoricActivityInstance> hisList = historyService.createHistoricActivityInstanceQuery()
					.processInstanceId(tasklist.get(0).getProcessInstanceId()).activityType("userTask").finished()
					.list();
			if (!StringUtils.isEmpty(hisList) && hisList.size() != 0) {
				if (StringUtils.isEmpty(comment)) {
					comment = "【撤回】";
				}
				FinishTaskByTaskid(assignee, bussinesskey, variables, comment, bpmflag, null);
			} else {
				identityService.setAuthenticatedUserId(assignee);
				runtimeService.deleteProcessInstance(tasklist.get(0).getProcessInstanceId(), "撤回");
			}
		} else {
			throw new ActivitiException("没有可撤回的任务");
		}
		return null;
	}

	/**
	 * Adds approvers to the current task's process. It parses the user list and type from the
	 * AddTaskInfo JSON and deploys a changed definition through the AddTaskService command. It
	 * then re-points the running instance's records to that new definition and approves the
	 * current task with Y.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void addTask(final ActivitiBpmData activiti) throws Exception {
		// 1、传入加签参数
		JSONObject addtaskinfo = JSONObject.parseObject(activiti.getAddTaskInfo());
		JSONArray array = (JSONArray) addtaskinfo.get("list");
		List<String> userList = JSONObject.parseArray(array.toJSONString(), String.class);
		// 2、根据用户id和单号查询当前任务
		String taskId = getTaskid(activiti.getUserid(), activiti.getBillno());
		if (StringUtils.isEmpty(taskId)) {
			throw new ActivitiException("未找到该用户的审批任务");
		}
		final Task task = taskService.createTaskQuery().taskId(taskId).singleResult();
		// 3、获取当前任务节点id，以及activitiiID
		// 获取任务节点
		UserTask usertask = getUsertask(task);
		// Multi-instance nodes are refused before anything is deployed.
		if (usertask.getBehavior() instanceof MultiInstanceActivityBehavior) {
			throw new ActivitiException("该会签节点不允许加签");
		}

		// 4、生成userTask节点xml
		Deployment deployment = managementService
				.executeCommand(new AddTaskService(userList, addtaskinfo.get("type").toString(), activiti));
		// singleResult assumes the new deployment holds exactly one process definition.
		ProcessDefinition define = repositoryService.createProcessDefinitionQuery()
				.deploymentId(deployment.getId()).singleResult();
		// 5、将当前流程实例的相关记录切换到新的流程定义
		AbstractCustomSqlExecution<MyCustomMapper, List<Map<String, Object>>> customSqlExecution = new AbstractCustomSqlExecution<MyCustomMapper, List<Map<String, Object>>>(
				MyCustomMapper.class) {
			// The five mapper updates run inside one command, so the instance's records switch to
			// the new definition together.
			public List<Map<String, Object>> execute(MyCustomMapper customMapper) {
				customMapper.uptprocinst(define.getId(), task.getProcessInstanceId());
				customMapper.upttaskinst(define.getId(), task.getProcessInstanceId());
				customMapper.uptruexe(define.getId(), task.getProcessInstanceId());
				customMapper.uptrutask(define.getId(), task.getProcessInstanceId());
				customMapper.uptactinst(define.getId(), task.getProcessInstanceId());
				return null;
			}
		};
		managementService.executeCustomSql(customSqlExecution);
		// 调用审批流程通过方法
		FinishTaskByTaskid(activiti.getUserid(), activiti.getBillno(), activiti.getVariable(), activiti.getComment(),
				"Y",null);
	}

	/**
	 * A null or empty code lists every user. Otherwise the list holds at most the one matching
	 * user.
	 */
	public List<User> getUserList(String usercode) throws Exception {
		List<User> userList = null;
		if (!StringUtils.isEmpty(usercode)) {
			userList = identityService.createUserQuery().userId(usercode).list();
		} else {
			userList = identityService.createUserQuery().list();
		}
		return userList;
	}

	/**
	 * A null or empty code lists every group. Otherwise the list holds at most the one matching
	 * group.
	 */
	public List<Group> getUserGroupList(String groupcode) throws Exception {
		List<Group> groupList = null;
		if (!StringUtils.isEmpty(groupcode)) {
			groupList = identityService.createGroupQuery().groupId(groupcode).list();
		} else {
			groupList = identityService.createGroupQuery().list();
		}
		return groupList;
	}

	/**
	 * Builds the desktop audit log for every instance of the key, in the order
	 * select_procinst_list returns them. Each instance's history activities, sorted by start and
	 * then end time, become rows. The start event gives a submit row, an open task gives a waiting
	 * row, and a finished assigned task gives a result row with its first comment. Other activity
	 * types give no row. Any exception is printed, and the rows built so far are returned.
	 */
	public List<Map<String, Object>> sheetAuditLog(String bussinesskey) throws Exception {
		FMybatisTemplate storage = null;
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			storage = (FMybatisTemplate) this.getStorageOperations();
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("business_key_", bussinesskey);
			List<Map<String, Object>> procinstlist = storage.getSqlSessionTemplate().selectList("select_procinst_list",
					param);
			String assignee = "";
			for (int i = 0; i < procinstlist.size(); i++) {
				String proc_inst_id_ = procinstlist.get(i).get("proc_inst_id_").toString();
				// The current open task ids, comma-terminated, decide which history tasks are
				// still pending.
				String tasks = this.getTasks(procinstlist.get(i).get("proc_inst_id_").toString());
				List<HistoricActivityInstance> hisactivity = historyService.createHistoricActivityInstanceQuery()
						.processInstanceId(proc_inst_id_).orderByHistoricActivityInstanceStartTime()
						.orderByHistoricActivityInstanceEndTime().asc().list();
				for (HistoricActivityInstance histask : hisactivity) {
					assignee = "";
					if ("startEvent".equals(histask.getActivityType())) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("auditorname", procinstlist.get(i).get("start_user_id_").toString());
						map.put("aflauditrst", "提交");
						map.put("aflauditdate", histask.getEndTime());
						list.add(map);
						continue;
					}
					// A history task counts as pending when its id, between commas, appears in the
					// current task list.
					if (("," + tasks).indexOf("," + histask.getTaskId() + ",") >= 0) {// 待审批节点
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("aflauditrst", histask.getActivityName());
						// Unclaimed open task: names come from its identity links. The first link
						// decides the reading: if it has a user id, every link is read as a user,
						// otherwise as a group. An empty link list throws.
						if (StringUtils.isEmpty(histask.getAssignee())) {
							List<HistoricIdentityLink> identity = historyService
									.getHistoricIdentityLinksForTask(histask.getTaskId());
							if (!StringUtils.isEmpty(identity.get(0).getUserId())) {
								for (HistoricIdentityLink hisid : identity) {
									assignee += getAssigneeName(hisid.getUserId(), "USER") + ",";
								}
							} else {
								for (HistoricIdentityLink hisid : identity) {
									assignee += getAssigneeName(hisid.getGroupId(), "GROUP") + ",";
								}
							}
						} else {
							assignee = getAssigneeName(histask.getAssignee(), "USER") + ",";
						}

						// Drops the trailing comma; for example "Li,Wang," becomes "Li,Wang".
						map.put("auditorname", "等待" + assignee.substring(0, assignee.length() - 1) + "审批");

						list.add(map);
						continue;
					} else {
						// Finished tasks with no assignee, such as auto-completed ones, produce no
						// row.
						if (!StringUtils.isEmpty(histask.getAssignee())) {
							if (!StringUtils.isEmpty(histask.getEndTime())) {
								Map<String, Object> map = new HashMap<String, Object>();
								List<Comment> comments = taskService.getTaskComments(histask.getTaskId());
								CommentEntityImpl comment = null;
								if (!StringUtils.isEmpty(comments) && comments.size() > 0) {
									// Only the first comment is shown, and the cast assumes the
									// engine's comment entity class.
									comment = (CommentEntityImpl) comments.get(0);
								}
								map.put("MESSAGE_", (StringUtils.isEmpty(comment) ? "" : comment.getMessage()));
								map.put("aflauditrst", histask.getActivityName());
								map.put("auditorname", getAssigneeName(histask.getAssignee(), "USER"));
								map.put("aflauditdate", histask.getEndTime());
								list.add(map);
							}

						}
					}

				}
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Builds the mobile log as {procinfo:{proclist, cc}}. There is one entry for each recorded
	 * activity of each instance, followed by projected pending nodes after the last one. Any
	 * exception is printed, and an empty object is returned, because procinfo is only added at the
	 * end.
	 */
	public JSONObject getMobileAuditLog(String bussinesskey) throws Exception {
		FMybatisTemplate storage = null;
		JSONObject rtn = new JSONObject();
		try {
			storage = (FMybatisTemplate) this.getStorageOperations();
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("business_key_", bussinesskey);
			List<Map<String, Object>> procinstlist = storage.getSqlSessionTemplate().selectList("select_procinst_list",
					param);// 查询审批流程instid
			String proc_inst_id_ = null;// 审批流程id
			String proc_def_id_ = null;// 审批流程定义id
			String proc_status_ = null;// 审批流程状态

			String act_id_ = null;// 审批节点id
			String act_type_ = null;// 审批节点类型
			String act_status_ = null;// 审批节点状态

			JSONArray rtnarray = new JSONArray();
			BpmnModel bpmnModel = null;
			FlowNode flowNode = null;
			for (int i = 0; i < procinstlist.size(); i++) {
				proc_status_ = "M";
				proc_inst_id_ = procinstlist.get(i).get("proc_inst_id_").toString();
				proc_def_id_ = procinstlist.get(i).get("proc_def_id_").toString();
				// Instance status: "M" running, "N" deleted, "Y" ended. A deleted instance has an
				// end_time_ too, so it stays "N".
				if (!StringUtils.isEmpty(procinstlist.get(i).get("delete_reason_"))) {
					proc_status_ = "N";// 撤回
				}
				else if (!StringUtils.isEmpty(procinstlist.get(i).get("end_time_"))) {
					proc_status_ = "Y";// 同意
				}

				// param is reused across instances, so the instance id is overwritten on each
				// pass.
				param.put("proc_inst_id_", proc_inst_id_);

				// 获取xml
				bpmnModel = repositoryService.getBpmnModel(proc_def_id_);

				List<Map<String, Object>> actinstlist = storage.getSqlSessionTemplate()
						.selectList("select_actinst_list", param);

				for (int j = 0; j < actinstlist.size(); j++) {
					JSONObject json = new JSONObject();
					act_id_ = actinstlist.get(j).get("act_id_").toString();
					act_type_ = actinstlist.get(j).get("act_type_").toString();
					// A blank act_result_ means the node is not yet decided and is shown as M.
					act_status_ = (StringUtils.isEmpty(actinstlist.get(j).get("act_result_")) ? "M"
							: actinstlist.get(j).get("act_result_").toString());
					flowNode = (FlowNode) bpmnModel.getFlowElement(act_id_);
					JSONArray array = new JSONArray();
					// The start entry uses the instance variable initiator. If that variable is
					// missing, toString throws, and the whole log falls to the catch.
					if (act_type_.equals("startEvent")) {// 发起申请
						JSONObject assignee = new JSONObject();
						assignee.put("usercode", getVariable(proc_inst_id_, "initiator").toString());
						assignee.put("username",
								getAssigneeName(getVariable(proc_inst_id_, "initiator").toString(), "USER"));
						assignee.put("status", "Y");
						array.add(assignee);
						json.put("act_name_", "发起申请");
						json.put("describe_",
								getAssigneeName(getVariable(proc_inst_id_, "initiator").toString(), "USER"));
						json.put("tasklist", array);
					}
					// Other activity types, such as gateways and end events, get an entry holding
					// only act_status_.
					if (act_type_.equals("userTask")) {
						json = getUserTaskNodeInfo(flowNode, proc_inst_id_, act_status_);
					}

					json.put("act_status_", act_status_);
					// For the finished statuses Y, Q and N, the latest end time of that activity
					// is added in month-day hour:minute form.
					if (!StringUtils.isEmpty(json.get("act_status_")) && "YQN".indexOf(json.get("act_status_").toString()) >= 0) {
						List<HistoricActivityInstance> activityInstanceList = historyService
								.createHistoricActivityInstanceQuery().processInstanceId(proc_inst_id_)
								.activityId(act_id_).orderByHistoricActivityInstanceEndTime().desc().list();
						json.put("act_time_", sdf.get().format(activityInstanceList.get(0).getEndTime()));
					}

					rtnarray.add(json);
				}
			}
			// After listing the reached nodes, this walks forward from the last node of the last
			// instance. It follows flows whose condition is billflag=='Y' (either spacing), or any
			// flow when that node's assignee is ${initiator}. Each node passed is appended as
			// pending ("M") until a none end event is reached, or until no such flow leaves a node.
			if (!StringUtils.isEmpty(bpmnModel)) {
				Collection<FlowElement> list = bpmnModel.getMainProcess().getFlowElements();
				FlowNode from = null;
				// act_type_ and flowNode carry over from the last listed activity. The loop stops
				// at an end event, or when a full scan finds no qualifying flow and flowNode is
				// still the node the scan started from.
				while (!act_type_.equals("endEvent") && from != flowNode) {
					from = flowNode;
					for (Object obj : list) {
						if (obj instanceof SequenceFlow) {
							SequenceFlow flw = (SequenceFlow) obj;
							if (("${billflag=='Y'}".equals(flw.getConditionExpression())
									|| "${billflag== 'Y'}".equals(flw.getConditionExpression())
									|| "${initiator}".equals(((UserTask) flowNode).getAssignee()))
									&& flw.getSourceRef().equals(flowNode.getId())) {
								// Moves to the target node and breaks, so the next scan starts
								// from the new node.
								flowNode = (FlowNode) flw.getTargetFlowElement();
								if (flowNode.getBehavior() instanceof NoneEndEventActivityBehavior) {// 是否是结束节点
									act_type_ = "endEvent";
									break;
								} else {
									JSONObject noarrived = getUserTaskNodeInfo(flowNode, proc_inst_id_, "M");
									rtnarray.add(noarrived);
									break;
								}
							}
						}
					}

				}
			}

			JSONObject json = new JSONObject();
			json.put("proclist", rtnarray);
			// cc names are added only when the last instance was not withdrawn and has a cc
			// variable.
			if (!StringUtils.isEmpty(proc_inst_id_) && !"N".equals(proc_status_)
					&& !StringUtils.isEmpty(getVariable(proc_inst_id_, "cc"))) {
				json.put("cc", getCclist(getVariable(proc_inst_id_, "cc")));
			}
			rtn.put("procinfo", json);
			return rtn;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return rtn;
	}

	/**
	 * Formats each cc user id as [id]lastName. An id with no matching user throws, which ends the
	 * mobile log in its catch.
	 */
	public List<String> getCclist(Object cc) {
		List<String> list = (List<String>) cc;
		List<String> ccname = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++) {
			User user = identityService.createUserQuery().userId(list.get(i)).singleResult();
			ccname.add("[" + user.getId() + "]" + user.getLastName());
		}
		return ccname;

	}

	/**
	 * Describes a user task node for the mobile log. It builds a status label from the code, a
	 * tasklist of approvers each with a status, and a describe_ summary. Multi-instance nodes take
	 * their approvers from the instance's collection variable. Otherwise the assignee, candidate
	 * groups and candidate users are each listed, and a later kind overwrites describe_.
	 */
	public JSONObject getUserTaskNodeInfo(FlowNode flowNode, String proc_inst_id_, String act_status_) {
		JSONObject json = new JSONObject();
		String act_status_name = null;
		String describe_ = null;
		// Status codes: A in progress, Y approved, R rejected, N withdrawn, M or empty pending.
		// Any other code leaves the label null.
		if ("A".equals(act_status_)) {
			act_status_name = "(审批中)";
		} else if ("Y".equals(act_status_)) {
			act_status_name = "(已同意)";
		} else if ("R".equals(act_status_)) {
			act_status_name = "(已驳回)";
		} else if ("N".equals(act_status_)) {
			act_status_name = "(已撤回)";
		} else if (StringUtils.isEmpty(act_status_) || "M".equals(act_status_)) {
			act_status_name = "(待审批)";
		}
		JSONArray array = new JSONArray();
		UserTask usertask = (UserTask) flowNode;
		String assigneetype = "USER";
		String assigneetypename = "人";
		// Any candidate group makes the node group-based, which switches the multi-instance
		// entries to group lookups.
		if (!StringUtils.isEmpty(usertask.getCandidateGroups()) && usertask.getCandidateGroups().size() > 0) {
			assigneetype = "GROUP";
			assigneetypename = "组";
		}
		if (usertask.getBehavior() instanceof MultiInstanceActivityBehavior) {
			List<String> assigneeList = new ArrayList<String>();
			if (usertask.getBehavior() instanceof ParallelMultiInstanceBehavior) {
				ParallelMultiInstanceBehavior parallel = (ParallelMultiInstanceBehavior) usertask.getBehavior();
				assigneeList = (List<String>) getVariable(proc_inst_id_, parallel.getCollectionVariable());
				describe_ = "并行会签";
			} else if (usertask.getBehavior() instanceof SequentialMultiInstanceBehavior) {
				SequentialMultiInstanceBehavior sequential = (SequentialMultiInstanceBehavior) usertask.getBehavior();
				assigneeList = (List<String>) getVariable(proc_inst_id_, sequential.getCollectionVariable());
				describe_ = "串行会签";
			}
			for (int i = 0; i < assigneeList.size(); i++) {
				JSONObject assignee = gettaskinfo(flowNode, proc_inst_id_, assigneeList.get(i), assigneetype,
						assigneeList, i, act_status_, flowNode.getId());
				array.add(assignee);
			}
			// The summary is count, kind word, mode and label. For example, three users in a
			// pending parallel node give the number 3, the word for people, the parallel wording
			// and the pending label.
			describe_ = String.valueOf(assigneeList.size()) + assigneetypename + describe_ + act_status_name;
		} else {
			if (!StringUtils.isEmpty(usertask.getAssignee())) {
				JSONObject assignee = new JSONObject();
				// ${initiator} is shown as a submitter label instead of the raw expression.
				assignee.put("usercode", usertask.getAssignee().replace("${initiator}", "提交人"));
				assignee.put("username",
						getAssigneeName(usertask.getAssignee(), "USER").replace("${initiator}", "提交人"));
				assignee.put("status", act_status_);
				array.add(assignee);
				describe_ = getAssigneeName(usertask.getAssignee(), "USER") + act_status_name;
			}
			if (!StringUtils.isEmpty(usertask.getCandidateGroups()) && usertask.getCandidateGroups().size() > 0) {
				for (String str : usertask.getCandidateGroups()) {
					JSONObject assignee = new JSONObject();
					assignee.put("usercode", str);
					assignee.put("username", getAssigneeName(str, "GROUP"));
					// Pending nodes skip the lookup. Otherwise each group's result comes from
					// getstatus, and no status key is set when it returns no row.
					if ("M".equals(act_status_)) {
						assignee.put("status", act_status_);
					} else {
						List<Map<String, Object>> statuslist = getstatus(proc_inst_id_, str, flowNode.getId(),
								assigneetype);
						if (!StringUtils.isEmpty(statuslist) && statuslist.size() > 0
								&& !StringUtils.isEmpty(statuslist.get(0))) {
							assignee.put("status", statuslist.get(0).get("ACT_RESULT_"));
						}
					}
					array.add(assignee);
				}
				// More than one group is summarised as an any-of-N node; a single group is shown
				// by its name.
				if (usertask.getCandidateGroups().size() > 1) {
					describe_ = String.valueOf(usertask.getCandidateGroups().size()) + "组或签" + act_status_name;
				} else {
					describe_ = getAssigneeName(usertask.getCandidateGroups().get(0), "GROUP") + act_status_name;
				}

			}
			if (!StringUtils.isEmpty(usertask.getCandidateUsers()) && usertask.getCandidateUsers().size() > 0) {
				for (String str : usertask.getCandidateUsers()) {
					JSONObject assignee = new JSONObject();
					assignee.put("usercode", str);
					assignee.put("username", getAssigneeName(str, "USER"));
					if ("M".equals(act_status_)) {
						assignee.put("status", act_status_);
					} else {
						List<Map<String, Object>> statuslist = getstatus(proc_inst_id_, str, flowNode.getId(),
								"USER");
						if (!StringUtils.isEmpty(statuslist) && statuslist.size() > 0
								&& !StringUtils.isEmpty(statuslist.get(0))) {
							assignee.put("status", statuslist.get(0).get("ACT_RESULT_"));
						}
					}
					array.add(assignee);
				}
				// More than one candidate user is summarised as an any-of-N node; a single user is
				// shown by their name.
				if (usertask.getCandidateUsers().size() > 1) {
					describe_ = String.valueOf(usertask.getCandidateUsers().size()) + "人或签" + act_status_name;
				} else {
					describe_ = getAssigneeName(usertask.getCandidateUsers().get(0), "USER") + act_status_name;
				}

			}
		}
		json.put("act_name_", usertask.getName());
		// Replaces ${initiator}, which getAssigneeName passes through unchanged.
		json.put("describe_", describe_.replace("${initiator}", "提交人"));
		json.put("act_status_", act_status_);
		json.put("tasklist", array);
		return json;
	}

	/**
	 * Builds one approver entry for a multi-instance node. For node status Y or R, the approver's
	 * own stored result replaces it, or an empty string when there is none. For A, a missing
	 * result means M, not yet acted on. For example, node A with a stored R row gives R, and with
	 * no row gives M. Other statuses pass through unchanged.
	 */
	public JSONObject gettaskinfo(FlowNode flowNode, String proc_inst_id_, String id, String assigneetype,
			List<String> assigneeList, int index, String status, String act_id_) {
		JSONObject json = new JSONObject();
		json.put("usercode", id);
		json.put("username", getAssigneeName(id, assigneetype));
		json.put("status", status);
		if ("YR".indexOf(status) >= 0) {
			List<Map<String, Object>> list = getstatus(proc_inst_id_, id, flowNode.getId(), assigneetype);
			if (!StringUtils.isEmpty(list) && list.size() > 0 && !StringUtils.isEmpty(list.get(0))
					&& !StringUtils.isEmpty(list.get(0).get("ACT_RESULT_"))) {
				json.put("status", list.get(0).get("ACT_RESULT_"));
				if (!StringUtils.isEmpty(list.get(0).get("MESSAGE_"))) {
					json.put("message", list.get(0).get("MESSAGE_"));
				}
			} else {
				json.put("status", "");
			}
		}

		if ("A".equals(status)) {
			List<Map<String, Object>> list = getstatus(proc_inst_id_, id, flowNode.getId(), assigneetype);
			if (!StringUtils.isEmpty(list) && list.size() > 0 && !StringUtils.isEmpty(list.get(0))
					&& !StringUtils.isEmpty(list.get(0).get("ACT_RESULT_"))) {
				json.put("status", list.get(0).get("ACT_RESULT_"));
				if (!StringUtils.isEmpty(list.get(0).get("MESSAGE_"))) {
					json.put("message", list.get(0).get("MESSAGE_"));
				}
			} else {
				json.put("status", "M");
			}
		}
		return json;
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public void handle(final String billflag, final String proc_inst_id_, final String task_id_,
			final String act_id_) {
		// Nothing is written when billflag is empty. Otherwise the flag is stamped on this task's
		// activity and task records in one command.
		if (!StringUtils.isEmpty(billflag)) {
			AbstractCustomSqlExecution<MyCustomMapper, List<Map<String, Object>>> customSqlExecution = new AbstractCustomSqlExecution<MyCustomMapper, List<Map<String, Object>>>(
					MyCustomMapper.class) {
				public List<Map<String, Object>> execute(MyCustomMapper customMapper) {
					customMapper.uptresult_actinst(billflag, proc_inst_id_, task_id_);
					customMapper.uptresult_taskinst(billflag, proc_inst_id_, task_id_);
					return null;
				}
			};
			managementService.executeCustomSql(customSqlExecution);
		}

	}

	/**
	 * Results for single nodes are always inserted. A multi-instance node keeps one row, inserted
	 * by the first approver and updated by later ones. For example, with three approvers the first
	 * inserts A, and the last updates it to the final flag.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void handleresult(String billflag, String proc_inst_id_, String act_id_, String ismulti, String multiflag) {
		if (!StringUtils.isEmpty(ismulti) && "Y".equals(ismulti)) {
			List<Map<String, Object>> list = selectexist(proc_inst_id_, act_id_);
			if (!StringUtils.isEmpty(list) && list.size() > 0 && !StringUtils.isEmpty(list.get(0))) {
				upttaskresult(multiflag, proc_inst_id_, act_id_);
			} else {
				instaskresult(multiflag, proc_inst_id_, act_id_);
			}
		} else {
			instaskresult(billflag, proc_inst_id_, act_id_);
		}
	}

	/**
	 * Returns the stored result row for this node of the instance, if one exists. handleresult
	 * uses it to choose between insert and update.
	 */
	public List<Map<String, Object>> selectexist(String proc_inst_id_, String act_id_) {
		AbstractCustomSqlExecution<MyCustomMapper, List<Map<String, Object>>> customSqlExecution = new AbstractCustomSqlExecution<MyCustomMapper, List<Map<String, Object>>>(
				MyCustomMapper.class) {
			public List<Map<String, Object>> execute(MyCustomMapper customMapper) {
				return customMapper.seltasksingle(proc_inst_id_, act_id_);
			}
		};
		return managementService.executeCustomSql(customSqlExecution);
	}

	/**
	 * Inserts a node result row with the given flag, running the custom SQL inside the engine's
	 * command context.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void instaskresult(String billflag, String proc_inst_id_, String act_id_) {
		AbstractCustomSqlExecution<MyCustomMapper, List<Map<String, Object>>> customSqlExecution = new AbstractCustomSqlExecution<MyCustomMapper, List<Map<String, Object>>>(
				MyCustomMapper.class) {
			public List<Map<String, Object>> execute(MyCustomMapper customMapper) {
				customMapper.instaskresult(proc_inst_id_, act_id_, billflag);
				return null;
			}
		};
		managementService.executeCustomSql(customSqlExecution);
	}

	/**
	 * Updates the existing result row for this node to the given flag.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void upttaskresult(String billflag, String proc_inst_id_, String act_id_) {
		AbstractCustomSqlExecution<MyCustomMapper, List<Map<String, Object>>> customSqlExecution = new AbstractCustomSqlExecution<MyCustomMapper, List<Map<String, Object>>>(
				MyCustomMapper.class) {
			public List<Map<String, Object>> execute(MyCustomMapper customMapper) {
				customMapper.upttaskresult(billflag, proc_inst_id_, act_id_);
				return null;
			}
		};
		managementService.executeCustomSql(customSqlExecution);
	}

	/**
	 * Sets the instance-level status, such as S on start or the final billstatus after each
	 * completion.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void uptprocresult(String billflag, String proc_inst_id_) {
		AbstractCustomSqlExecution<MyCustomMapper, List<Map<String, Object>>> customSqlExecution = new AbstractCustomSqlExecution<MyCustomMapper, List<Map<String, Object>>>(
				MyCustomMapper.class) {
			public List<Map<String, Object>> execute(MyCustomMapper customMapper) {
				customMapper.uptprocresult(billflag, proc_inst_id_);
				return null;
			}
		};
		managementService.executeCustomSql(customSqlExecution);
	}

	/**
	 * True when no running instance carries the key, which covers both normal completion and a
	 * deleted instance.
	 */
	public boolean isEnd(String bussinesskey) {
		boolean flag = false;
		if (!hasSameBillIdProcess(bussinesskey)) {
			flag = true;
		}
		return flag;
	}

	/**
	 * Counts running instances only, so ended or withdrawn instances do not block a restart under
	 * the same key.
	 */
	public boolean hasSameBillIdProcess(String Bussinesskey) {
		List<ProcessInstance> processInstanceList = runtimeService.createProcessInstanceQuery()
				.processInstanceBusinessKey(Bussinesskey).list();
		if (processInstanceList != null && processInstanceList.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Prepares request variables for the engine. Empty JSONArrays are removed, and non-empty ones
	 * are replaced by their JSON text; for example ["a","b"] becomes the string ["a","b"]. Removal
	 * is deferred until after the loop so the map is not changed structurally while it is being
	 * iterated. Replacing the value of an existing key does not count as such a change. The same
	 * map is modified and returned.
	 */
	public Map<String, Object> handlevar(Map<String, Object> variables) {
		List<String> keys = new ArrayList<String>();
		if (!StringUtils.isEmpty(variables)) {
			for (Map.Entry entry : variables.entrySet()) {
				if (entry.getValue() instanceof JSONArray) {
					if (((JSONArray) entry.getValue()).size() == 0) {
						keys.add((String) entry.getKey());
					} else {
						variables.put((String) entry.getKey(), entry.getValue().toString());
					}
				}
			}
		}
		for (String key : keys) {
			variables.remove(key);
		}
		return variables;
	}

	/**
	 * For each multi-instance user task in the main process, splits the variable of its first form
	 * property on commas. The resulting list is stored under that node's collection variable; for
	 * example "u1,u2" becomes [u1, u2]. A multi-instance task without form properties throws.
	 */
	public Map<String, Object> setMultiCollection(BpmnModel model, Map<String, Object> variables) {
		if (model != null) {
			Collection<FlowElement> flowElements = model.getMainProcess().getFlowElements();
			for (FlowElement e : flowElements) {

				if (e instanceof UserTask) {
					UserTask usertask = (UserTask) e;
					if (usertask.getBehavior() instanceof ParallelMultiInstanceBehavior) {
						// 并行会签
						ParallelMultiInstanceBehavior parallel = (ParallelMultiInstanceBehavior) usertask.getBehavior();
						List<String> listUser = new ArrayList<String>();
						for (String s : usertask.getFormProperties().get(0).getVariable().split(",")) {
							listUser.add(s);
						}
						variables.put(parallel.getCollectionVariable(), listUser);
					}
					if (usertask.getBehavior() instanceof SequentialMultiInstanceBehavior) {
						// 串行会签
						SequentialMultiInstanceBehavior sequential = (SequentialMultiInstanceBehavior) usertask
								.getBehavior();
						List<String> listUser = new ArrayList<String>();
						for (String s : usertask.getFormProperties().get(0).getVariable().split(",")) {
							listUser.add(s);
						}
						variables.put(sequential.getCollectionVariable(), listUser);
					}
				}
			}
			return variables;
		}

		return variables;
	}

	/**
	 * Runs only when calnotor.mall.sendmail is "true", default "false". When select_taskexist
	 * returns "1" for the earlier task ids, no mail is sent. Errors are only printed.
	 */
	public void sendMail(String proc_inst_id_, String bussinesskey, String tasks, String modeid) {
		String flag = EnvironmentParaUtils.getEnvPra("calnotor.mall.sendmail", "false");
		if ("true".equals(flag)) {
			FMybatisTemplate storage = null;
			try {
				storage = (FMybatisTemplate) this.getStorageOperations();
				Map<String, Object> param = new HashMap<String, Object>();
				boolean existsflag = false;
				param.put("proc_inst_id_", proc_inst_id_);
				if (!StringUtils.isEmpty(tasks)) {
					// Strips the trailing comma from getTasks; for example "101,102," becomes
					// "101,102".
					param.put("tasks", tasks.substring(0, tasks.length() - 1));
					String exists = storage.getSqlSessionTemplate().selectOne("select_taskexist", param);
					if (!StringUtils.isEmpty(exists) && exists.equals("1")) {
						existsflag = true;
					}
				}
				if (!existsflag) {
					// Recipients come from select_taskuserslist for the instance. getEmailAddress
					// drops duplicates and ids that have no e-mail address.
					List<String> userlist = storage.getSqlSessionTemplate().selectList("select_taskuserslist", param);
					List<String> toEmailAddress = getEmailAddress(userlist);
					if (!StringUtils.isEmpty(toEmailAddress) && toEmailAddress.size() > 0) {
						// This is a runtime query, so an instance that has already ended gives
						// null, and the resulting error is only printed.
						ProcessInstance processInstance = runtimeService.createProcessInstanceQuery()
								.processInstanceId(proc_inst_id_).singleResult();
						String submitter = processInstance.getStartUserId();
						User user = identityService.createUserQuery().userId(submitter).singleResult();
						String procdefname = processInstance.getProcessDefinitionName();
						// The sender is shown as [id]lastName of the instance's start user.
						MailWrapper.sendTaskMail("[" + user.getId() + "]" + user.getLastName(), null, toEmailAddress,
								bussinesskey, procdefname, modeid);
						System.out.println("邮件发送成功，单号：" + bussinesskey);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

}
