/*
 * MyBatis mapper for direct SQL against the workflow engine's runtime and history tables, plus the
 * ACT_ID_CCUSER and ACT_HI_TASKRESULT tables. It rewrites process definition ids, records
 * carbon-copy users, stores per-activity and per-process results, and reads results together with
 * comments for a given assignee.
 */
package com.calnotor.activiti.mapper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface MyCustomMapper {
	
	/**
	 * Together with the next four updates, this sets proc_def_id_ on every row of one process
	 * instance; the five tables only agree if all five run.
	 */
	@Update("update ACT_HI_PROCINST set proc_def_id_=#{proc_def_id_} where proc_inst_id_ = #{proc_inst_id_}")
	void uptprocinst( @Param("proc_def_id_")String proc_def_id_,@Param("proc_inst_id_")String proc_inst_id_);
	
	@Update("update ACT_HI_TASKINST set proc_def_id_=#{proc_def_id_} where proc_inst_id_ = #{proc_inst_id_}")
	void upttaskinst(@Param("proc_def_id_")String proc_def_id_,@Param("proc_inst_id_")String proc_inst_id_);

	@Update("update ACT_RU_EXECUTION set proc_def_id_=#{proc_def_id_} where proc_inst_id_ = #{proc_inst_id_}")
	void uptruexe(@Param("proc_def_id_")String proc_def_id_,@Param("proc_inst_id_")String proc_inst_id_);
	
	@Update("update ACT_RU_TASK set proc_def_id_=#{proc_def_id_} where proc_inst_id_ = #{proc_inst_id_}")
	void uptrutask(@Param("proc_def_id_")String proc_def_id_,@Param("proc_inst_id_")String proc_inst_id_);

	@Update("update ACT_HI_ACTINST set proc_def_id_=#{proc_def_id_} where proc_inst_id_ = #{proc_inst_id_}")
	void uptactinst(@Param("proc_def_id_")String proc_def_id_,@Param("proc_inst_id_")String proc_inst_id_);
	
	/**
	 * The insert names no columns, so values bind by table column order: business key, process
	 * instance, cc user.
	 */
	@Insert("insert into ACT_ID_CCUSER values(#{bussiness_key_},#{proc_inst_id_},#{cc_})")
	void inscctask(@Param("bussiness_key_")String bussiness_key_,@Param("proc_inst_id_")String proc_inst_id_,@Param("cc_")String cc_);

	@Update("update act_hi_actinst set act_result_=#{act_result_} where proc_inst_id_=#{proc_inst_id_} and task_id_=#{task_id_}")
	void uptresult_actinst(@Param("act_result_")String act_result_,@Param("proc_inst_id_")String proc_inst_id_,@Param("task_id_")String task_id_);
	
	/**
	 * Unlike the act_hi_actinst update above, which matches on task_id_, this history task table
	 * is keyed by id_, so the same task id goes to a different column.
	 */
	@Update("update act_hi_taskinst set act_result_=#{act_result_} where proc_inst_id_=#{proc_inst_id_} and id_=#{task_id_}")
	void uptresult_taskinst(@Param("act_result_")String act_result_,@Param("proc_inst_id_")String proc_inst_id_,@Param("task_id_")String task_id_);
	
	/**
	 * Adds a result row with no uniqueness check here; seltasksingle can test whether a row exists
	 * so upttaskresult is used instead.
	 */
	@Insert("insert into ACT_HI_TASKRESULT values(#{proc_inst_id_},#{act_id_},#{act_result_})")
	void instaskresult(@Param("proc_inst_id_")String proc_inst_id_,@Param("act_id_")String act_id_,@Param("act_result_")String act_result_);
	
	@Update("update ACT_HI_TASKRESULT set act_result_=#{act_result_} where proc_inst_id_=#{proc_inst_id_} and act_id_=#{act_id_}")
	void upttaskresult(@Param("act_result_")String act_result_,@Param("proc_inst_id_")String proc_inst_id_,@Param("act_id_")String act_id_);
	
	@Update("update ACT_HI_PROCINST set result_=#{result_} where proc_inst_id_=#{proc_inst_id_} " )
	void uptprocresult(@Param("result_")String result_,@Param("proc_inst_id_")String proc_inst_id_);
	
	@Select("select * from ACT_HI_TASKRESULT where proc_inst_id_=#{proc_inst_id_} and act_id_=#{act_id_}")
	List<Map<String,Object>> seltasksingle(@Param("proc_inst_id_")String proc_inst_id_,@Param("act_id_")String act_id_);
	
	/**
	 * Uses Oracle (+) outer joins and the dbusrsys schema prefix. Tasks with no identity link or
	 * comment still match, and the filter selects either a group match or a user match where the
	 * assignee equals the linked user.
	 */
	@Select("select act_result_,message_ from dbusrsys.act_hi_actinst ta ,dbusrsys.act_hi_identitylink tb,dbusrsys.act_hi_comment tc where "
			+ "ta.task_id_=tb.task_id_(+) and ta.task_id_ = tc.task_id_(+) and ta.proc_inst_id_=tc.proc_inst_id_(+) "
			+ "and (('GROUP' = #{assigneetype_} and tb.group_id_ = #{assignee_}) or (('USER' = #{assigneetype_} and ta.assignee_=tb.user_id_ and (tb.user_id_ = #{assignee_} )))) "
			+ "and ta.proc_inst_id_=#{proc_inst_id_}  and act_id_=#{act_id_}")
	List<Map<String,Object>> seltaskresult(@Param("assignee_")String assignee_,@Param("proc_inst_id_")String proc_inst_id_,@Param("act_id_")String act_id_,@Param("assigneetype_")String assigneetype_);
}
