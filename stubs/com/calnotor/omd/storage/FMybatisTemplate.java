package com.calnotor.omd.storage;

import org.mybatis.spring.SqlSessionTemplate;

/**
 * Stand-in for the platform's storage template: it holds the mybatis-spring SqlSessionTemplate
 * over the project's mapper XML.
 */
public class FMybatisTemplate {

	private final SqlSessionTemplate sqlSessionTemplate;

	public FMybatisTemplate(SqlSessionTemplate sqlSessionTemplate) {
		this.sqlSessionTemplate = sqlSessionTemplate;
	}

	public SqlSessionTemplate getSqlSessionTemplate() {
		return sqlSessionTemplate;
	}
}
