/*
 * Declares the read side of the storage drivers: single-row fetches, counts, sums, filtered or
 * paged selects, id lookups and a left join, each addressed either by table name or by a prepared
 * ApiData.
 */
package com.eldatra.driver;

import com.eldatra.ZenResult;
import com.eldatra.domain.ZenCondition;
import com.eldatra.driver.domain.ApiData;
import com.eldatra.driver.domain.LeftJoinCondition;

import java.util.List;

public interface IReadService {

    ZenResult get(ApiData data);
    ZenResult extend(String id, String table);

    /**
     * Takes the id before the table name; ZenStorageEngine.get(tableName, _id) swaps its arguments
     * into this order.
     */
    ZenResult get(String _id, String table);

	long count(ApiData data);

	long count(String table);

    long count(String table, ZenCondition condition);

    long sum(String column, String table);
    long sum(String column, String table, ZenCondition condition);

	ZenResult select(String table, List<String> outputs, ZenCondition condition);
    ZenResult select(String table, ZenCondition condition);

	ZenResult select(String table, List<String> outputs, int page, int pageSize);
	ZenResult select(String table, int page, int pageSize);

    ZenResult selectByIds(String table, String[] ids);

	ZenResult getList(ApiData data, int page, int pageSize);

    ZenResult leftJoin(String leftTable, LeftJoinCondition leftJoinCondition);
}
