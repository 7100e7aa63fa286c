/*
 * Reads rows from TableStore tables whose primary key pairs a logical table name with a row _id,
 * using the shared client. Single-row reads take the latest version, from the extend table by
 * default. History reads take up to 100 versions from the backup table. Range reads walk the
 * extend table forward or backward from a starting id. Column values come back as strings when
 * stored as strings and as longs otherwise.
 */
package com.eldatra.driver.tableStore;

import com.alicloud.openservices.tablestore.model.Column;
import com.alicloud.openservices.tablestore.model.ColumnType;
import com.alicloud.openservices.tablestore.model.ColumnValue;
import com.alicloud.openservices.tablestore.model.Direction;
import com.alicloud.openservices.tablestore.model.GetRangeRequest;
import com.alicloud.openservices.tablestore.model.GetRangeResponse;
import com.alicloud.openservices.tablestore.model.GetRowRequest;
import com.alicloud.openservices.tablestore.model.GetRowResponse;
import com.alicloud.openservices.tablestore.model.PrimaryKey;
import com.alicloud.openservices.tablestore.model.PrimaryKeyBuilder;
import com.alicloud.openservices.tablestore.model.PrimaryKeyValue;
import com.alicloud.openservices.tablestore.model.RangeRowQueryCriteria;
import com.alicloud.openservices.tablestore.model.Row;
import com.alicloud.openservices.tablestore.model.SingleRowQueryCriteria;
import com.alicloud.openservices.tablestore.model.filter.SingleColumnValueFilter;
import com.eldatra.ZenResult;
import com.eldatra.driver.domain.ApiData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableReadService {

    private static final String ID_PRIMARY = "_id";

    private static final String TABLE_PRIMARY = "table";

    /**
     * Page size used by the two-argument ascending and descending reads.
     */
    private static final int defaultSize = 20;
    /**
     * Cap on the versions that selectWithVersion returns.
     */
    private static final int maxVersion = 100;

    public ZenResult get(ApiData apiData, TableStoreName tableStoreName) {
        // Reads the row named by the ApiData's primary id and table name from the given store
        // rather than from extend.
        return get(apiData.getPrimary(), apiData.getTableName(), tableStoreName.getValue());
    }

    /**
     * Backward range from id: the first row before id's own. Null comes back when the range
     * yields nothing.
     */
    public String getPrevId(String id, String tableName) {
        // The backward range includes id's own row when it exists, and the loop skips that row by
        // comparing ids.
        ZenResult result = select(tableName, id, 2, false);
        for(Map<String, Object> row : result.getListWidthMap()) {
            if(!id.equals(row.get(ID_PRIMARY))) return (String) row.get(ID_PRIMARY);
        }
        return null;
    }

    /**
     * Single-row read from the extend table.
     */
    public ZenResult get(String id, String tableName) {
        return get(id, tableName, TableStoreName.EXTEND.getValue());
    }

    /**
     * 获取完整行数据
     */
    private ZenResult get(String id, String tableName, String tableStore) {
        PrimaryKey primaryKey = getPrimary(id, tableName);
        SingleRowQueryCriteria criteria = new SingleRowQueryCriteria(tableStore , primaryKey);

        // 设置读取最新版本
        criteria.setMaxVersions(1);
        GetRowResponse getRowResponse = TableClient.getClient().getRow(new GetRowRequest(criteria));
        Row row = getRowResponse.getRow();

        ZenResult result = ZenResult.success();
        // A missing row gives an empty success result rather than null, so callers cannot tell
        // absence from a row with no columns.
        if(row == null) {
            return result;
        }

        for(Column clm: row.getColumns()) {
            // String columns stay strings; any other type is read as a long, as in select.
            result.put(clm.getName(), clm.getValue().getType().equals(ColumnType.STRING) ? clm.getValue().asString() : clm.getValue().asLong());
        }

        return result;
    }

    /**
     * 获取历史记录
     */
    public List<Object> selectWithVersion(String id, String tableName) {
        // Each Column is one version of one attribute. Three backups of a row therefore yield nine
        // values: three each for content, uid and nick, ordered by version.
        PrimaryKey primaryKey = getPrimary(id, tableName);
        SingleRowQueryCriteria criteria = new SingleRowQueryCriteria(TableStoreName.BACKUP.getValue() , primaryKey);
        criteria.setMaxVersions(TableReadService.maxVersion);

        GetRowResponse getRowResponse = TableClient.getClient().getRow(new GetRowRequest(criteria));
        Row row = getRowResponse.getRow();

        List<Object> result = new ArrayList<Object>();
        if(row == null) {
            return result;
        }

        for (Column clm : row.getColumns()) {
            // Adds raw ColumnValue objects, dropping each column's name and version timestamp.
            result.add(clm.getValue());
        }

        return result;
    }

    /**
     * 批量获取
     */
    public ZenResult select(ApiData apiData) {
        String id = apiData.getPrimary();
        String tableName = apiData.getTableName();

        // Order type 0 reads ascending from the given id; any other value reads descending.
        if(apiData.getOrder().getType() == 0) {
            return selectByAsc(tableName, id);
        }

        return selectByDesc(tableName, id);
    }

    public ZenResult selectByAsc(String tableName, String firstId) {
        return select(tableName, firstId, TableReadService.defaultSize, true);
    }

    public ZenResult selectByDesc(String tableName, String lasId) {
        return select(tableName, lasId, TableReadService.defaultSize, false);
    }

    public ZenResult selectByAsc(String tableName, String firstId, Integer size) {
        return select(tableName, firstId, size, true);
    }

    public ZenResult selectByDesc(String tableName, String lasId, Integer size) {
        return select(tableName, lasId, size, false);
    }

    /**
     * Walks from prevId, inclusive, toward the table's last row when isForward is true and toward
     * its first row otherwise.
     */
    private ZenResult select(String tableName, String prevId, Integer size, Boolean isForward) {
        RangeRowQueryCriteria rangeRowQueryCriteria = new RangeRowQueryCriteria(TableStoreName.EXTEND.getValue());
        PrimaryKeyBuilder primaryKeyBuilder = PrimaryKeyBuilder.createPrimaryKeyBuilder();
        primaryKeyBuilder.addPrimaryKeyColumn(TABLE_PRIMARY, PrimaryKeyValue.fromString(tableName));
        primaryKeyBuilder.addPrimaryKeyColumn(ID_PRIMARY, PrimaryKeyValue.fromString(prevId));
        rangeRowQueryCriteria.setInclusiveStartPrimaryKey(primaryKeyBuilder.build());
        // The range ends at the first or the last row of the table.
        PrimaryKeyBuilder endKeyBuilder = PrimaryKeyBuilder.createPrimaryKeyBuilder();
        endKeyBuilder.addPrimaryKeyColumn(TABLE_PRIMARY, PrimaryKeyValue.fromString(tableName));
        endKeyBuilder.addPrimaryKeyColumn(ID_PRIMARY, isForward ? PrimaryKeyValue.INF_MAX : PrimaryKeyValue.INF_MIN);
        rangeRowQueryCriteria.setExclusiveEndPrimaryKey(endKeyBuilder.build());

        if(isForward) {
            rangeRowQueryCriteria.setDirection(Direction.FORWARD);
        } else {
            rangeRowQueryCriteria.setDirection(Direction.BACKWARD);
        }

        // size bounds each getRange call, but the loop below keeps requesting while a next start
        // key comes back, so the result gathers every row up to the range end.
        rangeRowQueryCriteria.setLimit(size);
        rangeRowQueryCriteria.setMaxVersions(1);
        // Keeps only rows whose table column equals tableName.
        SingleColumnValueFilter singleColumnValueFilter = new SingleColumnValueFilter(TABLE_PRIMARY, SingleColumnValueFilter.CompareOperator.EQUAL, ColumnValue.fromString(tableName));
        rangeRowQueryCriteria.setFilter(singleColumnValueFilter);

        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        while (true) {
            GetRangeResponse getRangeResponse = TableClient.getClient().getRange(new GetRangeRequest(rangeRowQueryCriteria));
            for (Row row : getRangeResponse.getRows()) {
                Map<String, Object> dataRow = new HashMap<String, Object>();
                // The _id is taken from the primary key, because getColumns holds only the
                // attribute columns.
                dataRow.put(ID_PRIMARY, row.getPrimaryKey().getPrimaryKeyColumn(ID_PRIMARY).getValue().asString());
                for (Column clm: row.getColumns()) {
                    if(clm.getValue().getType().equals(ColumnType.STRING)) {
                        dataRow.put(clm.getName(), clm.getValue().asString());
                    }
                    else {
                        dataRow.put(clm.getName(), clm.getValue().asLong());
                    }
                }

                data.add(dataRow);
            }

            // A null next start key means the range is exhausted; otherwise the next request
            // resumes from the key where this one stopped.
            if (getRangeResponse.getNextStartPrimaryKey() == null) {
                return ZenResult.success().setData(data);
            } else {
                rangeRowQueryCriteria.setInclusiveStartPrimaryKey(getRangeResponse.getNextStartPrimaryKey());
            }
        }
    }

    private PrimaryKey getPrimary(ApiData apiData) {
        return getPrimary(apiData.getPrimary(), apiData.getTableName());
    }

    /**
     * Builds the two-part key, table first and then _id, in the same order that the range bounds
     * in select use.
     */
    private PrimaryKey getPrimary(String id, String tableName) {
        PrimaryKeyBuilder primaryKeyBuilder = PrimaryKeyBuilder.createPrimaryKeyBuilder();
        primaryKeyBuilder.addPrimaryKeyColumn(TABLE_PRIMARY, PrimaryKeyValue.fromString(tableName));
        primaryKeyBuilder.addPrimaryKeyColumn(ID_PRIMARY, PrimaryKeyValue.fromString(id));

        return primaryKeyBuilder.build();
    }
}
