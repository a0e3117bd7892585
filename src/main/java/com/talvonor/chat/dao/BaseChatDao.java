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
	
	public Integer selectCountSql(String sql) {
		return jdbcTemplate.queryForObject(sql, Integer.class);
	}
	
	public int executeSql(String sql) {
		return jdbcTemplate.update(sql);
	}
	
	public List<Map<String, Object>> selectAllSql(String sql) {
		return jdbcTemplate.queryForList(sql);
	}
	
	public List<String> selectListSql(String sql) {
		return jdbcTemplate.query(sql, (rs, i) -> rs.getString(1));
	}
}
