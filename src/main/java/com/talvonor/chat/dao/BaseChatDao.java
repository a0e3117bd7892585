/*
 * Thin Spring repository over the injected JdbcTemplate that runs caller-supplied SQL, binding the
 * arguments to the ? placeholders in order.
 */
package com.talvonor.chat.dao;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class BaseChatDao {
	@Resource
	private JdbcTemplate jdbcTemplate;
	
	/**
	 * queryForObject expects exactly one row; zero rows or several rows throw a subtype of
	 * IncorrectResultSizeDataAccessException.
	 */
	public Integer selectCountSql(String sql, Object... args) {
		return jdbcTemplate.queryForObject(sql, Integer.class, args);
	}
	
	public int executeSql(String sql, Object... args) {
		return jdbcTemplate.update(sql, args);
	}
	
	public List<Map<String, Object>> selectAllSql(String sql, Object... args) {
		return jdbcTemplate.queryForList(sql, args);
	}
	
	public List<String> selectListSql(String sql, Object... args) {
		// Maps each row to its first column as a String, so an n-row result gives an n-element
		// list.
		return jdbcTemplate.query(sql, (rs, i) -> rs.getString(1), args);
	}
}
