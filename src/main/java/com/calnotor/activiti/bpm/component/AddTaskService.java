/*
 * Adds extra assignees to the task that a user currently holds in the process instance found by a
 * business key. It runs as an Activiti command, so execute receives the engine's CommandContext.
 * execute resolves the engine services, finds the user's task and branches on the task's behavior.
 * For a parallel multi-instance task it creates new child executions and tasks. For a sequential
 * one it inserts new entries into the collection variable. For a plain user task it deploys an
 * edited copy of the process with an added task after the current one. The add methods read the
 * task, model, node and execution id that execute stores in fields, so they depend on execute
 * having run first.
 */
package com.calnotor.activiti.bpm.component;

import com.calnotor.activiti.utils.ActivitiBpmData;
import com.fasterxml.uuid.EthernetAddress;
import com.fasterxml.uuid.Generators;
import com.fasterxml.uuid.impl.TimeBasedGenerator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.activiti.bpmn.converter.BpmnXMLConverter;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.FlowNode;
import org.activiti.bpmn.model.GraphicInfo;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.UserTask;
import org.activiti.engine.ActivitiException;
import org.activiti.engine.HistoryService;
import org.activiti.engine.ManagementService;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.impl.bpmn.behavior.ParallelMultiInstanceBehavior;
import org.activiti.engine.impl.bpmn.behavior.SequentialMultiInstanceBehavior;
import org.activiti.engine.impl.cfg.IdGenerator;
import org.activiti.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.activiti.engine.impl.interceptor.Command;
import org.activiti.engine.impl.interceptor.CommandContext;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.impl.persistence.entity.ExecutionEntityManager;
import org.activiti.engine.impl.persistence.entity.TaskEntity;
import org.activiti.engine.impl.persistence.entity.TaskEntityImpl;
import org.activiti.engine.impl.util.io.BytesStreamSource;
import org.activiti.engine.repository.Deployment;
import org.activiti.engine.repository.DeploymentBuilder;
import org.activiti.engine.runtime.Execution;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Each instance carries one request (userList, assigneetype, bpmData) plus working state that
 * execute overwrites. The returned Deployment is either the running instance's existing deployment
 * or a newly deployed one.
 */
public class AddTaskService implements Command<Deployment>,Serializable {
	
	private static final long serialVersionUID = 6789682828421923570L;
	/**
	 * Read as user ids when assigneetype is "USER" and as group ids otherwise; each entry becomes
	 * one new instance, task or candidate.
	 */
	protected List<String> userList;
	/**
	 * Compared with "USER" and "GROUP"; the normal and parallel paths call equals on it, so it
	 * must not be null there.
	 */
	protected String assigneetype;
	/**
	 * Supplies the business key (getBillno) that finds the process instance, and the requesting
	 * user id (getUserid) that finds the task and the insert position.
	 */
	protected ActivitiBpmData bpmData;
	protected BpmnModel bpmnModel;
	/**
	 * After execute this holds the same object as targetNode, cast to UserTask; if the current
	 * activity is not a user task, that cast throws ClassCastException.
	 */
	protected UserTask usertask;
	protected Task task;
	/**
	 * Set only on the multi-instance paths, to the current task's execution id.
	 */
	protected String executionId;
	protected FlowNode targetNode;
	protected RepositoryService repositoryService;
	protected RuntimeService runtimeService;
	protected TaskService taskService;
	protected HistoryService historyService;
	protected ManagementService managementService;
	protected ExecutionEntityManager executionEntityManager;
	protected ProcessEngineConfigurationImpl processEngineConfigurationImpl;

	public AddTaskService(List<String> userList, String assigneetype, ActivitiBpmData bpmData) {
		super();
		this.userList = userList;
		this.assigneetype = assigneetype;
		this.bpmData = bpmData;
	}

	public UserTask getUsertask() {
		return usertask;
	}

	public void setUsertask(UserTask usertask) {
		this.usertask = usertask;
	}

	public BpmnModel getBpmnModel() {
		return bpmnModel;
	}

	public void setBpmnModel(BpmnModel bpmnModel) {
		this.bpmnModel = bpmnModel;
	}

	public String getExecutionId() {
		return executionId;
	}

	public void setExecutionId(String executionId) {
		this.executionId = executionId;
	}

	public FlowNode getTargetNode() {
		return targetNode;
	}

	public void setTargetNode(FlowNode targetNode) {
		this.targetNode = targetNode;
	}

	public Task getTask() {
		return task;
	}

	public void setTask(Task task) {
		this.task = task;
	}

	public RepositoryService getRepositoryService() {
		return repositoryService;
	}

	public void setRepositoryService(RepositoryService repositoryService) {
		this.repositoryService = repositoryService;
	}

	public RuntimeService getRuntimeService() {
		return runtimeService;
	}

	public void setRuntimeService(RuntimeService runtimeService) {
		this.runtimeService = runtimeService;
	}

	public TaskService getTaskService() {
		return taskService;
	}

	public void setTaskService(TaskService taskService) {
		this.taskService = taskService;
	}

	public HistoryService getHistoryService() {
		return historyService;
	}

	public void setHistoryService(HistoryService historyService) {
		this.historyService = historyService;
	}

	public ManagementService getManagementService() {
		return managementService;
	}

	public void setManagementService(ManagementService managementService) {
		this.managementService = managementService;
	}

	public ExecutionEntityManager getExecutionEntityManager() {
		return executionEntityManager;
	}

	public void setExecutionEntityManager(ExecutionEntityManager executionEntityManager) {
		this.executionEntityManager = executionEntityManager;
	}

	public ProcessEngineConfigurationImpl getProcessEngineConfigurationImpl() {
		return processEngineConfigurationImpl;
	}

	public void setProcessEngineConfigurationImpl(ProcessEngineConfigurationImpl processEngineConfigurationImpl) {
		this.processEngineConfigurationImpl = processEngineConfigurationImpl;
	}


	/**
	 * Fills the service fields from the command context, then finds the current task in three
	 * steps: the user's task for the bill, then its definition model, then the activity that the
	 * task's execution is on. Multi-instance paths change runtime state only and return the
	 * existing deployment; the normal path returns a new deployment.
	 */
	public Deployment execute(CommandContext commandContext) {
		this.repositoryService = commandContext.getProcessEngineConfiguration().getRepositoryService();
		this.runtimeService = commandContext.getProcessEngineConfiguration().getRuntimeService();
		this.taskService = commandContext.getProcessEngineConfiguration().getTaskService();
		this.historyService = commandContext.getProcessEngineConfiguration().getHistoryService();
		this.managementService = commandContext.getProcessEngineConfiguration().getManagementService();
		this.executionEntityManager = commandContext.getExecutionEntityManager();
		this.processEngineConfigurationImpl = commandContext.getProcessEngineConfiguration();
		ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceBusinessKey(bpmData.getBillno()).singleResult();
		Deployment deployment = repositoryService.createDeploymentQuery().deploymentId(processInstance.getDeploymentId()).singleResult();
		DeploymentBuilder deploymentBuilder = repositoryService.createDeployment();
		deploymentBuilder.category("");
		deploymentBuilder.key(deployment.getKey());
		deploymentBuilder.name(deployment.getName());
		// getTaskid returns null when the user holds no task in an active instance with this
		// business key; the lines after it assume a task was found.
		String taskid = getTaskid(taskService,runtimeService,bpmData.getUserid(),bpmData.getBillno());
	    task = taskService.createTaskQuery().taskId(taskid).singleResult();
	    bpmnModel = repositoryService.getBpmnModel(task.getProcessDefinitionId());
	    Execution ee = runtimeService.createExecutionQuery().executionId(task.getExecutionId()).singleResult();
		String currentActivityId = ee.getActivityId();
		targetNode = (FlowNode) bpmnModel.getFlowElement(currentActivityId);
		usertask = (UserTask) targetNode;
		// The multi-instance behavior on the element decides the path; anything else, including a
		// plain user task, goes to normaladdtask.
		if (usertask.getBehavior() instanceof ParallelMultiInstanceBehavior) {
			executionId = task.getExecutionId();
			paralleladdtask();
			return deployment;
		} else if (usertask.getBehavior() instanceof SequentialMultiInstanceBehavior) {
			executionId = task.getExecutionId();
			sequentialaddtask();
			return deployment;
		} 		
		return normaladdtask();
	}
	public void sequentialaddtask() {
		// The requested assignee type must match how the task was configured: groups are rejected
		// when candidate users are set, and users are rejected when candidate groups are set.
		if (!CollectionUtils.isEmpty(usertask.getCandidateUsers())
				&& "GROUP".equals(assigneetype)) {
			throw new ActivitiException("当前会签设置按用户会签，加签时不允许选择按用户组加签");
		}
		if (!CollectionUtils.isEmpty(usertask.getCandidateGroups())
				&& "USER".equals(assigneetype)) {
			throw new ActivitiException("当前会签设置按用户组会签，加签时不允许选择按用户加签");
		}

		SequentialMultiInstanceBehavior sequential = (SequentialMultiInstanceBehavior)usertask.getBehavior() ;
		// The collection variable is the list the loop walks, so inserting into it changes who
		// gets the later instances. Example: with list [a, b, c], requester b at index 1 and
		// userList [x, y], x goes to 2 and y to 3, giving [a, b, x, y, c]. If the requester is
		// absent, index is -1 and the new users go to the front.
		List<String> assigneeList = (List<String>) runtimeService.getVariable(executionId,sequential.getCollectionVariable());
		int index = assigneeList.indexOf(bpmData.getUserid());
		for (int i = 0; i < userList.size(); i++) {
			// Checked against the list as it grows, so a name repeated within userList also
			// throws.
			if (assigneeList.contains(userList.get(i))) {
				throw new ActivitiException("加签人" + userList.get(i)
						+ "是已存在会签列表中");
			}
			assigneeList.add(index + 1 + i, userList.get(i));
			// Read and written once per added user, so each addition raises nrOfInstances and
			// nrOfActiveInstances by exactly one.
			int nrOfInstances = (Integer) runtimeService.getVariable(executionId,"nrOfInstances");
			int nrOfActiveInstances = (Integer) runtimeService.getVariable(executionId,"nrOfActiveInstances");
			runtimeService.setVariable(executionId, "nrOfInstances", nrOfInstances + 1);
			runtimeService.setVariable(executionId, "nrOfActiveInstances", nrOfActiveInstances + 1);
		}
		// Written back after the loop so the execution stores the changed list.
		runtimeService.setVariable(executionId,sequential.getCollectionVariable(), assigneeList);
	}
	public void paralleladdtask() {
		// Same assignee-type checks as the sequential path.
		if (!CollectionUtils.isEmpty(usertask.getCandidateUsers())
				&& "GROUP".equals(assigneetype)) {
			throw new ActivitiException("当前会签设置按用户会签，加签时不允许选择按用户组加签");
		}
		if (!CollectionUtils.isEmpty(usertask.getCandidateGroups())
				&& "USER".equals(assigneetype)) {
			throw new ActivitiException("当前会签设置按用户组会签，加签时不允许选择按用户加签");
		}
		ParallelMultiInstanceBehavior parallel = (ParallelMultiInstanceBehavior)usertask.getBehavior() ;
		Execution execution = runtimeService.createExecutionQuery().executionId(executionId).singleResult();
		List<String> assigneeList = (List<String>) runtimeService
				.getVariable(executionId, parallel.getCollectionVariable());
		// Same insert position rule as the sequential path: new users go right after the
		// requester, or at the front when the requester is absent.
		int index = assigneeList.indexOf(bpmData.getUserid());
		for (int i = 0; i < userList.size(); i++) {
			if (assigneeList.contains(userList.get(i))) {
				throw new ActivitiException("加签人" + userList.get(i)
						+ "是已存在会签列表中");
			}
			// Each new child execution hangs under the parent of the current task's execution,
			// beside the existing instance. It points at the same flow element, so the new task
			// belongs to the same activity.
			ExecutionEntity ee = (ExecutionEntity)execution;
			ExecutionEntity parent = ee.getParent();
			ExecutionEntity childExecution = this.executionEntityManager
					.createChildExecution(parent);
			childExecution.setActive(true);
			childExecution.setConcurrent(false);
			childExecution.setScope(false);
			childExecution.setCurrentFlowElement(ee
					.getCurrentFlowElement());
			childExecution.setProcessDefinitionId(ee
					.getProcessDefinitionId());
			childExecution.setProcessDefinitionKey(ee
					.getProcessDefinitionKey());

			IdGenerator idGenerator = this.processEngineConfigurationImpl.getIdGenerator();
			String nextId = idGenerator.getNextId();
			// The original task on executionId is fetched only to copy its process definition and
			// instance ids; singleResult assumes one task on that execution.
			Task t = taskService.createTaskQuery().executionId(executionId).singleResult();
			TaskEntity taskEntity = new TaskEntityImpl();
            taskEntity.setCreateTime(new Date());
            taskEntity.setProcessDefinitionId(t.getProcessDefinitionId());
            taskEntity.setTaskDefinitionKey(targetNode.getId());
            taskEntity.setProcessInstanceId(t.getProcessInstanceId());
            taskEntity.setExecutionId(childExecution.getId());
            taskEntity.setExecution(childExecution);
            taskEntity.setName(targetNode.getName());
            taskEntity.setId(nextId);
            taskEntity.setRevision(0);
            // The new task gets the id as a candidate, not as an assignee: a candidate user for
            // "USER" and a candidate group for any other type.
            if (assigneetype.equals("USER")) {
                taskEntity.addCandidateUser(userList.get(i));
            } else {
                taskEntity.addCandidateGroup(userList.get(i));
            }
            taskService.saveTask(taskEntity);
            // getLoopVariable starts at the new child and walks up its parents to find the
            // counters; setLoopVariable writes them on the child's parent, which is also the
            // parent of ee.
            int nrOfInstances = getLoopVariable(childExecution, "nrOfInstances");
            int nrOfActiveInstances = getLoopVariable(childExecution,"nrOfActiveInstances");
            setLoopVariable(childExecution, "nrOfInstances", nrOfInstances + 1, true);
            setLoopVariable(childExecution,"nrOfActiveInstances", nrOfActiveInstances + 1, true);
		    // Only the in-memory list changes inside the loop; it is stored on the execution once,
		    // after the loop.
		    assigneeList.add(index + 1 + i, userList.get(i));
		}
		runtimeService.setVariable(executionId,parallel.getCollectionVariable(), assigneeList);
	}
	
	// Deploys a new version of the process with an extra user task placed after the current one
	public Deployment normaladdtask() {
		// Renames the process id so the deployment gets a new key. For example, "leave" becomes
		// "leave_1" and "leave_1" becomes "leave_2". Only digits after the last underscore count
		// as the number, so "leave_form" becomes "leave_form_1". An underscore at position 0 falls
		// to the else branch.
		// The engine's cached model is copied first, so the running definition stays as it is.
		BpmnXMLConverter converter = new BpmnXMLConverter();
		bpmnModel = converter.convertToBpmnModel(new BytesStreamSource(converter.convertToXML(bpmnModel)), false, false);
		org.activiti.bpmn.model.Process process = bpmnModel.getMainProcess();
		String name = process.getId();		
		if (process.getId().matches(".+_\\d+")) { 
			// Integer.parseInt throws NumberFormatException when the trailing digits exceed the
			// int range.
			name = name.substring(0, name.lastIndexOf("_") + 1) + (Integer.parseInt(name.substring(name.lastIndexOf("_") + 1))+1); 
		} else {
			name = name + "_1";
		}
		process.setId(name);
		UserTask addedTask = null;
		UserTask sourceTask = null;
		TimeBasedGenerator uuidGenerator = Generators
				.timeBasedGenerator(EthernetAddress.fromInterface());
		// The added task's id is a time-based UUID, upper-cased and prefixed; the same generator
		// later makes the new flow's id.
		String key = "sid-" + uuidGenerator.generate().toString().toUpperCase();
		StringBuffer usertaskname = new StringBuffer();
		Collection<FlowElement> list = process.getFlowElements();
		// The current task must be found in the main process, or addedTask stays null.
		for (FlowElement obj : list) {
			// Matching by id finds the task in the copied model, so the changes below go into the
			// model being deployed, not the engine's cached one.
			if (obj.getId().equals(usertask.getId())) {
				sourceTask = (UserTask)obj;
				addedTask = sourceTask.clone();
				addedTask.setId(key);
				if (!StringUtils.isEmpty(sourceTask.getName())) {
					usertaskname.append(sourceTask.getName());
				}
				usertaskname.append("(加签)");
				addedTask.setName(usertaskname.toString());
				break;
			}
		}		
		// The clone keeps the source's assignment, so it is cleared before the new one is set.
		addedTask.setAssignee(null);
		addedTask.setCandidateUsers(null);
		addedTask.setCandidateGroups(null);
		if (assigneetype.equals("USER")) {
			// One user becomes the assignee, and two or more become candidate users. An empty
			// userList reaches get(0) and throws IndexOutOfBoundsException.
			if (userList.size() > 1) {
				addedTask.setCandidateUsers(userList);
				addedTask.setAssignee(null);
			} else {
				addedTask.setAssignee(userList.get(0));
			}
		} else {
			addedTask.setCandidateGroups(userList);
		} 
		// 获取节点坐标
		Map<String, GraphicInfo> graphInfos = bpmnModel.getLocationMap();
		// The new box is a quarter of the source's size, placed 50 units right of the source's
		// right edge and centred on the source vertically. Example: source x 100, y 200, width
		// 100, height 80 gives width 25, height 20, x 250 and y 200+40-10 = 230. The current task
		// must have diagram info, or graphicInfo is null.
		GraphicInfo graphicInfo = graphInfos.get(usertask.getId());
		Double x = 0.0d;
		Double y = 0.0d;
		Double width = 0.0d;
		Double height = 0.0d;
		Double sourcex = graphicInfo.getX();
		Double sourcey = graphicInfo.getY();
		Double sourcewidth = graphicInfo.getWidth();
		Double sourceheight = graphicInfo.getHeight();
		width = graphicInfo.getWidth() / 4;
		height = graphicInfo.getHeight() / 4;
		x = graphicInfo.getX() + graphicInfo.getWidth() + 50;
		y = graphicInfo.getY() + graphicInfo.getHeight()/2
				- height / 2;
		graphicInfo = new GraphicInfo();
		graphicInfo.setX(x);
		graphicInfo.setY(y);
		graphicInfo.setWidth(width);
		graphicInfo.setHeight(height);
		bpmnModel.addGraphicInfo(key, graphicInfo);
		// Each flow that left the current task now leaves the added task, and its first waypoint
		// moves to the middle of the added box's right edge: (275, 240) in the example above. This
		// loop runs before the new flow is added, so the new flow keeps the current task as its
		// source.
		for (FlowElement obj : list) {
			if (obj instanceof SequenceFlow) {
				SequenceFlow flw = (SequenceFlow)obj;
				if (flw.getSourceRef().equals(usertask.getId())) {
					flw.setSourceRef(addedTask.getId());
					List<GraphicInfo> lists = bpmnModel.getFlowLocationGraphicInfo(flw.getId());
					lists.get(0).setX(x + width);
					lists.get(0).setY(y + height/2);
				}
			}
		}
		SequenceFlow flow = new SequenceFlow();
		flow.setName("加签");
		flow.setSourceFlowElement(sourceTask);
		flow.setTargetFlowElement(addedTask);
		flow.setSourceRef(sourceTask.getId());
		flow.setTargetRef(addedTask.getId());
		flow.setId("sid-" + uuidGenerator.generate().toString().toUpperCase());
		process.addFlowElement(flow);
		// The connecting flow runs from the middle of the source's right edge to the middle of the
		// added box's left edge: (200, 240) to (250, 240) in the example.
		List<GraphicInfo> waypoints = new ArrayList<GraphicInfo>();
		GraphicInfo flowStart = new GraphicInfo();
		flowStart.setX(sourcex + sourcewidth);
		flowStart.setY(sourcey + sourceheight/2);
		GraphicInfo flowEnd = new GraphicInfo();
		flowEnd.setX(x);
		flowEnd.setY(y + height/2);
		waypoints.add(flowStart);
		waypoints.add(flowEnd);
		process.addFlowElement(addedTask);
		bpmnModel.addFlowGraphicInfoList(flow.getId(), waypoints);
		// The resource name uses the renamed process id, and the deployment carries the edited
		// copy of the model.
		return repositoryService.createDeployment()
		                                     .addBpmnModel(name + ".bpmn", bpmnModel)
		                                     .deploy();
	}
	
	/**
	 * Stores the value as a local variable on the given execution's parent.
	 */
	protected void setLoopVariable(ExecutionEntity execution,
			String variableName, Object value, boolean paretnt) {

		DelegateExecution parent = execution.getParent();
		parent.setVariableLocal(variableName, value);
	}

	/**
	 * Returns the nearest local value found walking from the execution up through its parents, or
	 * 0 when no level has it; a non-Integer value makes the cast throw.
	 */
	protected Integer getLoopVariable(ExecutionEntity execution,
			String variableName) {
		Object value = execution.getVariableLocal(variableName);
		DelegateExecution parent = execution.getParent();
		while (value == null && parent != null) {
			value = parent.getVariableLocal(variableName);
			parent = parent.getParent();
		}
		return value != null ? (Integer) value : 0;
	}
	// Finds the user's task belonging to the active process instance with the given business key
	protected String getTaskid(TaskService taskService,RuntimeService runtimeService,String userid,String businesskey) {
		// The query covers tasks assigned to the user and tasks offered to the user as a
		// candidate; the first task whose active instance has this business key is returned.
		List<Task> tasks = taskService.createTaskQuery().taskCandidateOrAssigned(userid).list();
		for (Task task : tasks) {
			String processInstanceId = task.getProcessInstanceId();
		    ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).active().singleResult();
		    String businessKey = processInstance == null ? null : processInstance.getBusinessKey();
		    // Tasks in instances that are not active get a null instance here and are skipped,
		    // along with instances that have no business key.
		    if (StringUtils.isEmpty(businessKey)) {
		    	continue;
		    } else if (businessKey.equals(businesskey)) {
		    	return task.getId();
		    }
		}
		return null;
	}
}
