package com.calnotor.ocp.common.component;

import com.calnotor.omd.storage.FMybatisTemplate;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Stand-in for the platform's base of service components: it hands them the storage template
 * bean of the Spring context.
 */
public class BasicComponent {

	@Autowired
	private FMybatisTemplate storageOperations;

	public FMybatisTemplate getStorageOperations() {
		return storageOperations;
	}
}
