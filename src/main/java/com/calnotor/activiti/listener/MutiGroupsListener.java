/*
 * Task listener that resets the passCount and noPassCount task variables to zero whenever the
 * engine notifies it.
 */
package com.calnotor.activiti.listener;

import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.delegate.TaskListener;

public class MutiGroupsListener implements TaskListener {

	private static final long serialVersionUID = 7372938684667428052L;

	@Override
	public void notify(DelegateTask delegateTask) {				
		// Both counters start at zero on each notification, so any tally kept in them restarts
		// from nothing each time this runs.
		delegateTask.setVariable("passCount", 0); 		//通过数量
		delegateTask.setVariable("noPassCount", 0);		//拒绝数量
	}
}
