/*
 * Writes ApiData rows and snapshots into TableStore tables keyed by logical table name and _id,
 * using the client that TableClient shares. put replaces a whole row and patch updates named
 * columns. The plain overloads send every parameter to the extend table; the store-taking
 * overloads send only non-empty index-2 parameters to the chosen table. backup stores a JSON
 * snapshot with its author as a new timestamped version, which TableReadService.selectWithVersion
 * reads back. recycle stores one in the recycle table.
 */
package com.eldatra.driver.tableStore;

import com.alicloud.openservices.tablestore.SyncClient;
import com.alicloud.openservices.tablestore.model.ColumnValue;
import com.alicloud.openservices.tablestore.model.PrimaryKey;
import com.alicloud.openservices.tablestore.model.PrimaryKeyBuilder;
import com.alicloud.openservices.tablestore.model.PrimaryKeyValue;
import com.alicloud.openservices.tablestore.model.PutRowRequest;
import com.alicloud.openservices.tablestore.model.RowPutChange;
import com.alicloud.openservices.tablestore.model.RowUpdateChange;
import com.alicloud.openservices.tablestore.model.UpdateRowRequest;
import com.sylemex.kit.DateKit;
import com.sylemex.kit.GsonKit;
import com.google.common.base.Strings;
import com.eldatra.ZenResult;
import com.eldatra.domain.ZenUser;
import com.eldatra.driver.domain.ApiData;
import com.eldatra.driver.domain.InputVO;

public class TableWriteService {

    private static final String ID_PRIMARY = "_id";

    private static final String TABLE_PRIMARY = "table";

    /**
     * Parameter index that marks a field stored in TableStore; the filtering overloads of put and
     * patch write only these.
     */
    private static final int extend = 2;

    public void put(ApiData apiData) {
        PrimaryKey primaryKey = getPrimary(apiData);

        // A put replaces the whole row, so any column absent from params is lost; every value is
        // written as a string.
        RowPutChange rowPutChange = new RowPutChange(TableStoreName.EXTEND.getValue(), primaryKey);
        for(InputVO inputVO : apiData.getParams()){
            rowPutChange.addColumn(inputVO.getName(), ColumnValue.fromString(inputVO.getValue()));
        }

        TableClient.getClient().putRow(new PutRowRequest(rowPutChange));
    }

    public void put(ApiData apiData, TableStoreName tableStoreName) {
        String id = apiData.getPrimary();
        String tableName = apiData.getTableName();

        PrimaryKey primaryKey = getPrimary(id, tableName);
        RowPutChange rowPutChange = new RowPutChange(tableStoreName.getValue(), primaryKey);

        for(InputVO inputVO: apiData.getParams()){
            if(inputVO.getIndex() == TableWriteService.extend && inputVO.notEmpty()) {
                rowPutChange.addColumn(inputVO.getName(), ColumnValue.fromString(inputVO.getValue()));
            }
        }

        // Skipping an empty change avoids a put that would leave the row with no attribute
        // columns.
        if(rowPutChange.getColumnsToPut().size() == 0) {
            return;
        }

        TableClient.getClient().putRow(new PutRowRequest(rowPutChange));
    }

    /**
     * 备份老数据
     */
    public void backup(String id, String tableName, Object data, ZenUser user) {
        // A null snapshot writes nothing, so no version is added.
        if(data == null) {
            return;
        }

        long now = System.currentTimeMillis();
        PrimaryKey primaryKey = getPrimary(id, tableName);
        // The version is the current epoch millisecond, so each backup adds a version instead of
        // overwriting. Two backups in the same millisecond share one version.
        RowPutChange rowPutChange = new RowPutChange(TableStoreName.BACKUP.getValue(), primaryKey, now);

        // The snapshot is stored as JSON text, alongside the acting user's uid and nick.
        rowPutChange.addColumn("content", ColumnValue.fromString(GsonKit.stringify(data)));
        rowPutChange.addColumn("uid", ColumnValue.fromString(user.getUid()));
        rowPutChange.addColumn("nick", ColumnValue.fromString(user.getNick()));

        SyncClient client = TableClient.getClient();
        client.putRow(new PutRowRequest(rowPutChange));
    }

    /**
     * 软删除
     */
    public void recycle(String id, String tableName, Object data, ZenUser user) {
        if(data == null) {
            return;
        }

        PrimaryKey primaryKey = getPrimary(id, tableName);
        // Unlike backup, the deletion time goes into a time column rather than into the row
        // version.
        RowPutChange rowPutChange = new RowPutChange(TableStoreName.RECYCLE.getValue(), primaryKey);

        rowPutChange.addColumn("content", ColumnValue.fromString(GsonKit.stringify(data)));
        rowPutChange.addColumn("uid", ColumnValue.fromString(user.getUid()));
        rowPutChange.addColumn("nick", ColumnValue.fromString(user.getNick()));
        rowPutChange.addColumn("time", ColumnValue.fromLong(DateKit.now()));
        TableClient.getClient().putRow(new PutRowRequest(rowPutChange));
    }

    /**
     * 更新
     */
    public void patch(ApiData apiData) {
        PrimaryKey primaryKey = getPrimary(apiData);
        // An update changes only the listed columns and keeps the others, unlike put; every
        // parameter is written here, empty values included.
        RowUpdateChange rowUpdateChange = new RowUpdateChange(TableStoreName.EXTEND.getValue(), primaryKey);

        for(InputVO inputVO: apiData.getParams()){
            rowUpdateChange.put(inputVO.getName(), ColumnValue.fromString(inputVO.getValue()));
        }

        TableClient.getClient().updateRow(new UpdateRowRequest(rowUpdateChange));
    }

    /**
     * 扩展表部分更新
     */
    public void patch(ApiData apiData, TableStoreName tableStoreName) {
        PrimaryKey primaryKey = getPrimary(apiData);
        RowUpdateChange rowUpdateChange = new RowUpdateChange(tableStoreName.getValue(), primaryKey);

        for(InputVO inputVO: apiData.getParams()){
            if(inputVO.getIndex() == TableWriteService.extend) {
                String val = inputVO.getValue();
                // Null or empty values are skipped, so this patch cannot blank a stored column.
                // For example, params of nick (index 2, empty value) and age (index 1) send no
                // request at all.
                if(Strings.isNullOrEmpty(val)) {
                    continue;
                }

                rowUpdateChange.put(inputVO.getName(), ColumnValue.fromString(inputVO.getValue()));
            }
        }

        if(rowUpdateChange.getColumnsToUpdate().size() == 0) {
            return;
        }

        TableClient.getClient().updateRow(new UpdateRowRequest(rowUpdateChange));
    }

    /**
     * 删除操作
     */
    public ZenResult delete(ApiData apiData) {
        return null;
    }

    private PrimaryKey getPrimary(ApiData apiData) {
        return getPrimary(apiData.getPrimary(), apiData.getTableName());
    }

    private PrimaryKey getPrimary(String id, String tableName) {
        PrimaryKeyBuilder primaryKeyBuilder = PrimaryKeyBuilder.createPrimaryKeyBuilder();
        primaryKeyBuilder.addPrimaryKeyColumn(TABLE_PRIMARY, PrimaryKeyValue.fromString(tableName));
        primaryKeyBuilder.addPrimaryKeyColumn(ID_PRIMARY, PrimaryKeyValue.fromString(id));

        return primaryKeyBuilder.build();
    }
}
