/*
 * Declares the storage drivers' writes: an insert from an ApiData, and updates or deletes either
 * from an ApiData or from a table name plus a condition.
 */
package com.eldatra.driver;

import com.eldatra.ZenData;
import com.eldatra.ZenResult;
import com.eldatra.domain.ZenCondition;
import com.eldatra.driver.domain.ApiData;

public interface IWriteService {

	public ZenResult put(ApiData apiData);
	

    public ZenResult patch(String table, ZenData data, ZenCondition condition);


	public ZenResult patch(ApiData apiData);
	
	public ZenResult delete(String table, ZenCondition condition);
	
	public ZenResult delete(ApiData apiData);
}
