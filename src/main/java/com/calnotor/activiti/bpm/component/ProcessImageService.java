/*
 * Renders a PNG of the process diagram for a bill's newest process instance, which it finds in
 * history by business key, and highlights the activities that instance still has active. An
 * instance that has ended is drawn with nothing highlighted, and a bill with no instance throws.
 */
package com.calnotor.activiti.bpm.component;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.engine.ActivitiException;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.ProcessEngineConfiguration;
import org.activiti.engine.ProcessEngines;
import org.activiti.engine.history.HistoricProcessInstance;

/**
 * Draws a bill's process diagram with the running instance's current activities highlighted.
 */
public class ProcessImageService {

	public InputStream getProcessTaskImage(String billid) throws Exception {
		ProcessEngine engine = ProcessEngines.getDefaultProcessEngine();
		// Sorting by start time, newest first, means a bill started more than once resolves to its
		// latest instance at index 0.
		List<HistoricProcessInstance> instances = engine.getHistoryService().createHistoricProcessInstanceQuery()
				.processInstanceBusinessKey(billid).orderByProcessInstanceStartTime().desc().list();
		if (instances.isEmpty()) {
			throw new ActivitiException("未找到单据" + billid + "的流程");
		}
		HistoricProcessInstance instance = instances.get(0);
		BpmnModel model = engine.getRepositoryService().getBpmnModel(instance.getProcessDefinitionId());
		// Only an instance with no end time asks the runtime for active activity ids; an ended one
		// gets an empty list.
		List<String> activities = instance.getEndTime() == null
				? engine.getRuntimeService().getActiveActivityIds(instance.getId())
				: Collections.<String>emptyList();
		ProcessEngineConfiguration config = engine.getProcessEngineConfiguration();
		// Fonts and the class loader come from the engine configuration, the second empty list
		// highlights no flows, and 1.0 is the scale factor.
		return config.getProcessDiagramGenerator().generateDiagram(model, "png", activities,
				Collections.<String>emptyList(), config.getActivityFontName(), config.getLabelFontName(),
				config.getAnnotationFontName(), config.getClassLoader(), 1.0);
	}
}
