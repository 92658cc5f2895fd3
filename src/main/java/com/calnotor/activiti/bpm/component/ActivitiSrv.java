/*
 * Exposes workflow operations as service calls, each taking a JSON parameter object and returning
 * a ServiceResponse. Most methods first convert the JSON into an ActivitiBpmData holder with
 * fastjson, then either delegate to the injected ActivitiBpm helper or run a named MyBatis
 * statement through the component's storage. The methods that change process state (submit,
 * approve, reject, repeal, add task) run inside a Spring transaction that joins any existing one.
 * The query methods build a parameter map of the user id plus optional bill filters and wrap the
 * resulting rows for the caller.
 */
package com.calnotor.activiti.bpm.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.activiti.bpm.intf.ActivitiSrvIntf;
import com.calnotor.activiti.utils.ActivitiBpmData;
import com.calnotor.activiti.utils.Base64Coder;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.omd.storage.FMybatisTemplate;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.UserTask;
import org.activiti.engine.identity.Group;
import org.activiti.engine.identity.User;
import org.activiti.engine.impl.bpmn.behavior.MultiInstanceActivityBehavior;
import org.activiti.engine.task.Task;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Component("mall.activiti.service")
public class ActivitiSrv extends BasicComponent implements ActivitiSrvIntf {

  /**
   * Engine helper that performs every process operation this class delegates; it must be set
   * through the setter before any service method runs, otherwise each delegating call dereferences
   * null.
   */
  private ActivitiBpm activitibpm;

  public ActivitiBpm getActivitibpm() {
    return activitibpm;
  }

  public void setActivitibpm(ActivitiBpm activitibpm) {
    this.activitibpm = activitibpm;
  }

  /**
   * Starts a new process instance for the bill from the process definition key, passing the
   * submitting user, process variables and the cc recipients from the request; returns success
   * with no payload.
   */
  @Override
  @Transactional(propagation = Propagation.REQUIRED)
  public ServiceResponse submitSheet(ServiceSession session, JSONObject jsonparam)
      throws Exception {

    ActivitiBpmData activiti = JSON.toJavaObject(jsonparam, ActivitiBpmData.class);

    activitibpm.StartPIByPDKEY(activiti.getBillno(), activiti.getProcessdefkey(),
        activiti.getUserid(), activiti.getVariable(), activiti.getCc());

    return ServiceResponse.buildSuccess(null);
  }

  /**
   * Completes the user's current task on the bill with the fixed outcome flag "Y", forwarding
   * variables, comment and cc list, and returns the helper's result map unchanged.
   */
  @Override
  @Transactional(propagation = Propagation.REQUIRED)
  public ServiceResponse approvalSheet(ServiceSession session, JSONObject jsonparam)
      throws Exception {

    ActivitiBpmData activiti = JSON.toJavaObject(jsonparam, ActivitiBpmData.class);

    Map<String, String> rtn = activitibpm.FinishTaskByTaskid(activiti.getUserid(),
        activiti.getBillno(), activiti.getVariable(), activiti.getComment(), "Y",activiti.getCc());


    return ServiceResponse.buildSuccess(rtn);
  }

  /**
   * Completes the current task with outcome flag "R" instead of approval's "Y"; cc is passed as
   * null here, so any cc in the request is not forwarded on rejection.
   */
  @Override
  @Transactional(propagation = Propagation.REQUIRED)
  public ServiceResponse rejectSheet(ServiceSession session, JSONObject jsonparam)
      throws Exception {

    ActivitiBpmData activiti = JSON.toJavaObject(jsonparam, ActivitiBpmData.class);

    Map<String, String> rtn = activitibpm.FinishTaskByTaskid(activiti.getUserid(),
        activiti.getBillno(), activiti.getVariable(), activiti.getComment(), "R", null);

    return ServiceResponse.buildSuccess(rtn);
  }

  /**
   * Delegates to the helper's repeal operation with flag "N"; unlike approve and reject, no result
   * map is returned, only an empty success.
   */
  @Override
  @Transactional(propagation = Propagation.REQUIRED)
  public ServiceResponse repealSheet(ServiceSession session, JSONObject jsonparam)
      throws Exception {
    ActivitiBpmData activiti = JSON.toJavaObject(jsonparam, ActivitiBpmData.class);

    activitibpm.RepealTaskByTaskid(activiti.getUserid(), activiti.getBillno(),
        activiti.getVariable(), activiti.getComment(), "N");

    return ServiceResponse.buildSuccess(null);
  }

  // 加签
  @Override
  @Transactional(propagation = Propagation.REQUIRED)
  public ServiceResponse addTask(ServiceSession session, JSONObject jsonparam) throws Exception {

    // The whole deserialized holder is handed to the helper, so which fields matter is decided
    // there rather than here.
    ActivitiBpmData activiti = JSON.toJavaObject(jsonparam, ActivitiBpmData.class);

    activitibpm.addTask(activiti);

    return ServiceResponse.buildSuccess(null);
  }

  /**
   * Read-only, so it carries no transaction annotation; returns the audit rows that the helper
   * finds for the bill number.
   */
  @Override
  public ServiceResponse sheetAuditLog(ServiceSession session, JSONObject jsonparam)
      throws Exception {

    ActivitiBpmData activiti = JSON.toJavaObject(jsonparam, ActivitiBpmData.class);

    List<Map<String, Object>> list = activitibpm.sheetAuditLog(activiti.getBillno());
    return ServiceResponse.buildSuccess(list);
  }

  /**
   * Tells the caller whether the user has an open task on the bill and whether that task's node is
   * multi-instance.
   */
  @Override
  public ServiceResponse getUserSheetTask(ServiceSession session, JSONObject jsonparam)
      throws Exception {

    ActivitiBpmData activiti = JSON.toJavaObject(jsonparam, ActivitiBpmData.class);

    // Stays empty when no task is found, so callers distinguish "no task" by the absence of the
    // taskid key rather than by an error.
    Map<String, Object> rtn = new HashMap<String, Object>();
    Task task = activitibpm.getTask(activiti.getUserid(), activiti.getBillno());
    // With a Task object, StringUtils.isEmpty only tests for null, so this is a null check on the
    // lookup result.
    if (!StringUtils.isEmpty(task)) {
      rtn.put("taskid", task.getId());
      // Defaults to "N" and flips to "Y" only when the BPMN user task's behaviour is
      // multi-instance, for example a parallel or sequential countersign node.
      rtn.put("ismulti", "N");
      UserTask userTask = activitibpm.getUsertask(task);
      if (userTask.getBehavior() instanceof MultiInstanceActivityBehavior) {
        rtn.put("ismulti", "Y");
      }
    }

    return ServiceResponse.buildSuccess(rtn);
  }

  /**
   * Returns the bill's process diagram as a Base64 string under the key inputStream, not as a raw
   * stream.
   */
  @Override
  public ServiceResponse getProcessTaskImage(ServiceSession session, JSONObject jsonparam)
      throws Exception {
    try {
      ActivitiBpmData activiti = JSON.toJavaObject(jsonparam, ActivitiBpmData.class);

      ProcessImageService imageservice = new ProcessImageService();
      InputStream inputStream = imageservice.getProcessTaskImage(activiti.getBillno());
      Map<String, Object> rtn = new HashMap<String, Object>();

      // Copies the image stream into memory in 1024-byte chunks until read returns -1; for a
      // 2500-byte image that is reads of 1024, 1024 and 452 bytes.
      ByteArrayOutputStream result = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int length = 0;
      while ((length = inputStream.read(buffer)) != -1) {
        result.write(buffer, 0, length);
      }
      rtn.put("inputStream", Base64Coder.encode(result.toByteArray()));

      return ServiceResponse.buildSuccess(rtn);
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * Lists the pending tasks for the user through the MyBatis statement select_usertasklist, keyed
   * by user_id_.
   */
  @Override
  public ServiceResponse getUserTaskList(ServiceSession session, JSONObject jsonparam)
      throws Exception {
    ActivitiBpmData activiti = JSON.toJavaObject(jsonparam, ActivitiBpmData.class);

    FMybatisTemplate storage = null;
    try {
      // 获取配置文件的存储
      storage = (FMybatisTemplate) getStorageOperations();

      Map<String, Object> param = new HashMap<>();
      param.put("user_id_", activiti.getUserid());

      @SuppressWarnings("unchecked")
      List<Map<String, Object>> tasklist =
          storage.getSqlSessionTemplate().selectList("select_usertasklist", param);

      return ServiceResponse.buildSuccess(tasklist);
    } catch (Exception e) {
      throw e;
    }
  }

  @Override
  public ServiceResponse getUserList(ServiceSession session, JSONObject jsonparam) throws Exception {

    // A missing or empty usercode becomes an empty string, so the helper always receives a
    // non-null filter.
    String usercode = StringUtils.isEmpty(jsonparam.get("usercode")) ? ""
        : jsonparam.getString("usercode");
    List<User> userList = activitibpm.getUserList(usercode);
    Map<String, Object> rtn = new HashMap<String, Object>();
    rtn.put("userList", userList);

    return ServiceResponse.buildSuccess(rtn);
  }

  @Override
  public ServiceResponse getUserGroupList(ServiceSession session, JSONObject jsonparam)
      throws Exception {

    // Same empty-to-blank rule as for users, applied to the group code filter.
    String groupcode = StringUtils.isEmpty(jsonparam.get("groupcode")) ? ""
        : jsonparam.getString("groupcode");
    List<Group> groupList = activitibpm.getUserGroupList(groupcode);
    Map<String, Object> rtn = new HashMap<String, Object>();
    rtn.put("groupList", groupList);

    return ServiceResponse.buildSuccess(rtn);
  }

  /**
   * Returns the helper's JSON audit view of the bill as is; the mobile-specific shaping happens in
   * the helper.
   */
  @Override
  public ServiceResponse getMobileAuditLog(ServiceSession session, JSONObject jsonparam)
      throws Exception {

    ActivitiBpmData activiti = JSON.toJavaObject(jsonparam, ActivitiBpmData.class);

    JSONObject rtn = activitibpm.getMobileAuditLog(activiti.getBillno());
    return ServiceResponse.buildSuccess(rtn);
  }

  /**
   * The submitter id is returned directly as the response payload rather than inside a map.
   */
  @Override
  public ServiceResponse getSubmitter(ServiceSession session, JSONObject jsonparam)
      throws Exception {
    ActivitiBpmData activiti = JSON.toJavaObject(jsonparam, ActivitiBpmData.class);
    String submitter = activitibpm.getSubmitter(activiti.getBillno());
    return ServiceResponse.buildSuccess(submitter);
  }

  /**
   * Lists tasks for processes started by the user; the user id goes under start_user_id_, the key
   * the select_taskbystarter statement reads.
   */
  @Override
  public ServiceResponse getTaskByStarter(ServiceSession session, JSONObject jsonparam)
      throws Exception {

    ActivitiBpmData activiti = JSON.toJavaObject(jsonparam, ActivitiBpmData.class);

    FMybatisTemplate storage = null;
    try {
      // 获取配置文件的存储
      storage = (FMybatisTemplate) getStorageOperations();

      Map<String, Object> param = new HashMap<>();
      param.put("start_user_id_", activiti.getUserid());
      // The four bill filters are read from the raw JSON, not from the holder, and each is added
      // only when present and non-empty, so the mapped statement must treat a missing key as "no
      // filter". For example, {"userid":"u1","billtype":"PO"} yields a map with only
      // start_user_id_ and billtype.
      if (!StringUtils.isEmpty(jsonparam.get("billno"))) {
        param.put("billno", jsonparam.getString("billno"));
      }
      if (!StringUtils.isEmpty(jsonparam.get("billtype"))) {
        param.put("billtype", jsonparam.getString("billtype"));
      }
      if (!StringUtils.isEmpty(jsonparam.get("billmoduleid"))) {
        param.put("billmoduleid", jsonparam.getString("billmoduleid"));
      }
      if (!StringUtils.isEmpty(jsonparam.get("billstatus"))) {
        param.put("billstatus", jsonparam.getString("billstatus"));
      }
      @SuppressWarnings("unchecked")
      List<Map<String, Object>> tasklist =
          storage.getSqlSessionTemplate().selectList("select_taskbystarter", param);

      // Rows are wrapped under tasklist, so the response shape differs from getUserTaskList, which
      // returns the bare list.
      JSONObject json = new JSONObject();
      json.put("tasklist", tasklist);
      return ServiceResponse.buildSuccess(json);
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * Same filter building as the starter query, but the user id is bound as approver and the
   * statement is select_taskbyapprover.
   */
  @Override
  public ServiceResponse getTaskByApprover(ServiceSession session, JSONObject jsonparam)
      throws Exception {
    ActivitiBpmData activiti = JSON.toJavaObject(jsonparam, ActivitiBpmData.class);

    FMybatisTemplate storage = null;
    try {
      // 获取配置文件的存储
      storage = (FMybatisTemplate) getStorageOperations();

      Map<String, Object> param = new HashMap<>();
      param.put("approver", activiti.getUserid());
      if (!StringUtils.isEmpty(jsonparam.get("billno"))) {
        param.put("billno", jsonparam.getString("billno"));
      }
      if (!StringUtils.isEmpty(jsonparam.get("billtype"))) {
        param.put("billtype", jsonparam.getString("billtype"));
      }
      if (!StringUtils.isEmpty(jsonparam.get("billmoduleid"))) {
        param.put("billmoduleid", jsonparam.getString("billmoduleid"));
      }
      if (!StringUtils.isEmpty(jsonparam.get("billstatus"))) {
        param.put("billstatus", jsonparam.getString("billstatus"));
      }

      @SuppressWarnings("unchecked")
      List<Map<String, Object>> tasklist =
          storage.getSqlSessionTemplate().selectList("select_taskbyapprover", param);

      JSONObject json = new JSONObject();
      json.put("tasklist", tasklist);
      return ServiceResponse.buildSuccess(json);
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * Tasks where the user is a cc recipient; the user id is bound under the key cc for
   * select_taskbycc.
   */
  @Override
  public ServiceResponse getTaskByCc(ServiceSession session, JSONObject jsonparam)
      throws Exception {
    ActivitiBpmData activiti = JSON.toJavaObject(jsonparam, ActivitiBpmData.class);
    FMybatisTemplate storage = null;
    try {
      // 获取配置文件的存储
      storage = (FMybatisTemplate) getStorageOperations();

      Map<String, Object> param = new HashMap<>();
      param.put("cc", activiti.getUserid());
      if (!StringUtils.isEmpty(jsonparam.get("billno"))) {
        param.put("billno", jsonparam.getString("billno"));
      }
      if (!StringUtils.isEmpty(jsonparam.get("billtype"))) {
        param.put("billtype", jsonparam.getString("billtype"));
      }
      if (!StringUtils.isEmpty(jsonparam.get("billmoduleid"))) {
        param.put("billmoduleid", jsonparam.getString("billmoduleid"));
      }
      if (!StringUtils.isEmpty(jsonparam.get("billstatus"))) {
        param.put("billstatus", jsonparam.getString("billstatus"));
      }
      @SuppressWarnings("unchecked")
      List<Map<String, Object>> tasklist =
          storage.getSqlSessionTemplate().selectList("select_taskbycc", param);

      JSONObject json = new JSONObject();
      json.put("tasklist", tasklist);
      return ServiceResponse.buildSuccess(json);
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * Builds exactly the same parameter map as getTaskByApprover and differs only in running
   * select_tasklistbyapprover, so any change to the filters should be mirrored in both methods.
   */
  @Override
  public ServiceResponse getTaskListByApprover(ServiceSession session, JSONObject jsonparam)
      throws Exception {
    ActivitiBpmData activiti = JSON.toJavaObject(jsonparam, ActivitiBpmData.class);
    FMybatisTemplate storage = null;
    try {
      // 获取配置文件的存储
      storage = (FMybatisTemplate) getStorageOperations();

      Map<String, Object> param = new HashMap<>();
      param.put("approver", activiti.getUserid());
      if (!StringUtils.isEmpty(jsonparam.get("billno"))) {
        param.put("billno", jsonparam.getString("billno"));
      }
      if (!StringUtils.isEmpty(jsonparam.get("billtype"))) {
        param.put("billtype", jsonparam.getString("billtype"));
      }
      if (!StringUtils.isEmpty(jsonparam.get("billmoduleid"))) {
        param.put("billmoduleid", jsonparam.getString("billmoduleid"));
      }
      if (!StringUtils.isEmpty(jsonparam.get("billstatus"))) {
        param.put("billstatus", jsonparam.getString("billstatus"));
      }

      @SuppressWarnings("unchecked")
      List<Map<String, Object>> tasklist =
          storage.getSqlSessionTemplate().selectList("select_tasklistbyapprover", param);

      JSONObject json = new JSONObject();
      json.put("tasklist", tasklist);
      return ServiceResponse.buildSuccess(json);
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
  }


}
