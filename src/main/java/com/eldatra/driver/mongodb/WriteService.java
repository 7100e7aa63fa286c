/*
 * Writes records to MongoDB and routes some of their fields to a table store through
 * TableWriteService. Records flagged as extend go wholly to that store. Otherwise, fields with
 * index 2 go to the store's EXTEND table unless the app is local, and the rest go to the
 * collection. ApiData-based put and patch echo the output fields from the request values, not from
 * the stored document. ZenCondition-based patch and delete take their filter from
 * condition.result().
 */
package com.eldatra.driver.mongodb;

import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.result.DeleteResult;
import com.eldatra.ZenCondition;
import com.eldatra.ZenData;
import com.eldatra.ZenEnvironment;
import com.eldatra.ZenResult;
import com.eldatra.driver.domain.ApiData;
import com.eldatra.driver.domain.InputVO;
import com.eldatra.driver.domain.Table;
import com.eldatra.driver.tableStore.TableStoreName;
import com.eldatra.driver.tableStore.TableWriteService;

import org.bson.Document;
import org.bson.conversions.Bson;

public class WriteService {
    private TableWriteService tableWriteService;
    /**
     * Field index that marks the extend group; ReadService uses the same value.
     */
    private static final int extend = 2;

    public WriteService(){
        tableWriteService = new TableWriteService();
    }

    public TableWriteService getTableWriteService(){
        return tableWriteService;
    }

    /**
     * Fails without a primary key. Params with a null type are skipped. The collection insert
     * happens only when at least one field remains, so a record made only of extend fields is
     * written just to the table store.
     */
    public ZenResult put(ApiData apiData){
        String primary = apiData.getPrimary();
        if(primary == null){
            return ZenResult.fail("执行失败，缺少主键ID");
        }

        if (apiData.getExtend()) {
            tableWriteService.put(apiData);
        } else {
            Document document = new Document();
            boolean hasExtend = false;
            for (InputVO field : apiData.getParams()) {
                if(field.getType() == null){
                    continue;
                }
                // In a local app this test is false, so index 2 fields stay in the Mongo document.
                if (field.getIndex() == extend && !ZenEnvironment.isLocalApp()) {
                    hasExtend = true;
                    continue;
                }
                document.append(field.getName(), field.getPropValue());
            }
            if (!document.isEmpty()) {
                MongoCollection<Document> table = MClient.getCollection(apiData.getTableName());
                table.insertOne(document);
            }

            if (hasExtend) {
                tableWriteService.put(apiData, TableStoreName.EXTEND);
            }
        }

        ZenResult result = ZenResult.success("添加成功");
        for(String key:apiData.getOutputs()){
            result.put(key, apiData.getFieldValueByName(key));
        }

        return result;
    }

    /**
     * Each value is converted by the table's getColumnValue. A null result drops the key, so that
     * field is neither set nor cleared.
     */
    public ZenResult patch(String tableName, ZenData data, ZenCondition condition){
        Document params = new Document();

        Table table = ZenEnvironment.getTable(tableName);
        if (table == null) {
            return ZenResult.fail(tableName + "表不存在");
        }

        Object value;
        for(String key:data.getKeys()){
            value = table.getColumnValue(key, data.get(key));
            if(value != null) {
                params.append(key, value);
            }
        }

        // $set changes only the listed fields and leaves all other fields in matching documents as
        // they were.
        BasicDBObject doc = new BasicDBObject();
        doc.put("$set", params);

        MongoCollection<Document> docTable = MClient.getCollection(tableName);
        // updateMany changes every match; a condition without clauses (result() null) is refused.
        if (condition.result() == null) {
            return ZenResult.fail("条件不能为空");
        }
        docTable.updateMany(condition.result(), doc);

        return ZenResult.success();
    }

    /**
     * Requires a primary key, and the extend case goes to tableWriteService.put. Otherwise a
     * condition is required, null values are left out so they do not overwrite stored fields, and
     * updateOne changes only the first matching document.
     */
    public ZenResult patch(ApiData apiData){
        String primary = apiData.getPrimary();
        if(primary == null){
            return ZenResult.fail("执行失败，缺少主键ID");
        }

        if (apiData.getExtend()) {
            tableWriteService.put(apiData);
        }else{
            Bson condition = apiData.getCondition();
            if(condition == null){
                return ZenResult.fail("条件不能为空");
            }

            Document data = new Document();
            Object value;
            boolean hasExtend = false;
            for (InputVO field : apiData.getParams()) {
                value = field.getPropValue();
                // Only non-null index 2 values set hasExtend, so an all-null extend group does not
                // trigger the table store patch.
                if (field.getIndex() == extend && !ZenEnvironment.isLocalApp() && value != null) {
                    hasExtend = true;
                    continue;
                }

                if(value == null){
                    continue;
                }

                data.append(field.getName(), value);
            }

            // When every field was null or went to the extend group, no Mongo update is sent.
            if(!data.isEmpty()){
                BasicDBObject doc = new BasicDBObject();
                doc.put("$set", data);
                MongoCollection<Document> table = MClient.getCollection(apiData.getTableName());
                table.updateOne(condition, doc);
            }

            if (hasExtend) {
                tableWriteService.patch(apiData, TableStoreName.EXTEND);
            }
        }

        ZenResult result = ZenResult.success("提交成功");
        for(String key:apiData.getOutputs()){
            result.put(key, apiData.getFieldValueByName(key));
        }
        return result;
    }

    /**
     * deleteMany removes every document matching condition.result(), and the number deleted is
     * returned as data.
     */
    public ZenResult delete(String tableName, ZenCondition condition){
        MongoCollection<Document> table = MClient.getCollection(tableName);
        DeleteResult deleteResult = table.deleteMany(condition.result());
        return ZenResult.success("删除成功").setData(deleteResult.getDeletedCount());
    }


    /**
     * deleteOne removes at most one document, so the returned count is 0 or 1.
     */
    public ZenResult delete(ApiData apiData){
        Bson condition = apiData.getCondition();
        if(condition == null){
            return ZenResult.fail("条件不能为空");
        }

        MongoCollection<Document> table = MClient.getCollection(apiData.getTableName());
        DeleteResult deleteResult = table.deleteOne(condition);
        return ZenResult.success("删除成功").setData(deleteResult.getDeletedCount());
    }
}
