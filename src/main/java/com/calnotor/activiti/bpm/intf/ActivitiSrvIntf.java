/*
 * Declares the workflow service contract behind the bill approval flow, where each operation takes
 * the caller's ServiceSession plus a JSON parameter object and returns a ServiceResponse. The
 * operations cover moving a bill through its lifecycle (submit, approve, reject, repeal, add and
 * assign tasks), reading audit logs and the process diagram, and listing tasks by starter,
 * approver, carbon-copy recipient or completed work, along with user and group lookups.
 */
package com.calnotor.activiti.bpm.intf;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

/**
 * Every method declares throws Exception, so callers must handle or propagate any failure; the
 * contract puts no narrower type on errors.
 */
public interface ActivitiSrvIntf {
	//提交单据
	ServiceResponse submitSheet(ServiceSession session,JSONObject jparam)throws Exception;
	//审批单据
	ServiceResponse approvalSheet(ServiceSession session,JSONObject jparam)throws Exception;
    //驳回单据
	ServiceResponse rejectSheet(ServiceSession session,JSONObject param)throws Exception;
    //撤销单据
	ServiceResponse repealSheet(ServiceSession session,JSONObject param)throws Exception;
    //添加任务，并指派给用户
	ServiceResponse addTask(ServiceSession session,JSONObject param)throws Exception;
    //获取单据审批日志
	ServiceResponse sheetAuditLog(ServiceSession session,JSONObject param)throws Exception;
	//手机端获取审核日志
	ServiceResponse getMobileAuditLog(ServiceSession session,JSONObject param)throws Exception;
	//根据单据code获取当前任务
	ServiceResponse getUserSheetTask(ServiceSession session,JSONObject param)throws Exception; 
	//获取当前用户拥有的所有当前任务列表
	ServiceResponse getUserTaskList(ServiceSession session,JSONObject param)throws Exception; 
	//获取流程图
	ServiceResponse getProcessTaskImage(ServiceSession session,JSONObject param)throws Exception;
	//获取用户列表信息
	ServiceResponse getUserList(ServiceSession session,JSONObject param)throws Exception;
	//获取用户组列表信息
	ServiceResponse getUserGroupList(ServiceSession session,JSONObject param)throws Exception;
	//查找当前单据的审核状态，及提交人
	ServiceResponse getSubmitter(ServiceSession session,JSONObject param)throws Exception;
	//根据申请人员工code查询，他所有申请单据
	ServiceResponse getTaskByStarter(ServiceSession session,JSONObject jparam)throws Exception;
	//我的待办  根据申请人查询 所有申请单，下面待办的任务
	ServiceResponse getTaskByApprover(ServiceSession session,JSONObject jparam)throws Exception;
	//抄送我的   待办事宜
    ServiceResponse getTaskByCc(ServiceSession session,JSONObject jparam)throws Exception;
    //我的已办
    ServiceResponse getTaskListByApprover(ServiceSession session,JSONObject jparam)throws Exception;
}
