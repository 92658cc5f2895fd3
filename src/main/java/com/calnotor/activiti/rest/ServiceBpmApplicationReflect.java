/*
 * JAX-RS application that registers ServiceBpmRestReflect as its only resource class.
 */
package com.calnotor.activiti.rest;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

public class ServiceBpmApplicationReflect extends Application{
	
	public Set<Class<?>> getClasses() {
		// A new set is built on each call, so callers cannot change the registered classes.
		Set<Class<?>> classes = new HashSet<Class<?>>();
		classes.add(ServiceBpmRestReflect.class);
        return classes;
    }
	
}
