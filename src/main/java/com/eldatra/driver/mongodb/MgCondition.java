/*
 * A MongoDB-flavoured condition builder. Each override records a key, its keyword or id list, and
 * a ConditionOperator through the inherited add, then returns add's result. No query is built
 * here.
 */
package com.eldatra.driver.mongodb;

import com.eldatra.domain.ZenCondition;
import com.eldatra.driver.domain.ConditionOperator;

import java.util.List;

public class MgCondition extends ZenCondition {

	public MgCondition(String operator) {
		super(operator);
	}
	
	@Override
	public ZenCondition like(String key, String keyword) {
		return add(key, keyword, ConditionOperator.Like);
	}
	
	@Override
	public ZenCondition startWith(String key, String keyword) {
		return add(key, keyword, ConditionOperator.StartWith);
	}
	
	@Override
	public ZenCondition endWith(String key, String keyword) {
		return add(key, keyword, ConditionOperator.EndWith);
	}
	
	@Override
	public ZenCondition in(String key, List<String> ids) {
		return add(key, ids, ConditionOperator.In);
	}


	@Override
	public ZenCondition notIn(String key, List<String> ids) {
		return add(key, ids, ConditionOperator.NotIn);
	}
	
}
