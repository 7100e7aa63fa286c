/*
 * Serves reads from MongoDB collections obtained through MClient: single-document lookups by
 * condition or _id, counts, id lists, capped selects and paged lists. Conditions come either from
 * ApiData, already built as Bson, or from the caller. Output fields are picked from ApiData
 * outputs, from table column metadata in ZenEnvironment, or from every key of the document.
 * Results are wrapped in ZenResult, and a lookup with no match still reports success with no data.
 * Columns whose index is 2 form the extend group: extend returns them and selectByIds leaves them
 * out.
 */
package com.eldatra.driver.mongodb;

import com.google.common.base.Strings;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Filters;
import com.eldatra.ZenEnvironment;
import com.eldatra.ZenResult;
import com.eldatra.driver.domain.ApiData;
import com.eldatra.driver.domain.Column;
import com.eldatra.driver.domain.OrderVO;
import com.eldatra.driver.domain.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.bson.conversions.Bson;

public class ReadService {
    /**
     * Upper bound for rows per select or page; larger requests are cut down rather than refused.
     */
    private final int maxSize = 200;

    /**
     * Sorts by _id descending; selectByIds uses it.
     */
    private static BasicDBObject defaultSort;
    static{
        defaultSort = new BasicDBObject();
        defaultSort.put("_id", -1);
    }

    public ReadService(){

    }

    /**
     * Needs a condition and reads at most one document. Only the output names are copied, and a
     * name absent from the document is stored with a null value because Document.get returns null.
     */
    public ZenResult get(ApiData apiData){
        MongoCollection<Document> documentMongoCollection = MClient.getCollection(apiData.getTableName());
        Bson condition = apiData.getCondition();
        if(condition == null){
            return ZenResult.fail("条件不能为空");
        }

        FindIterable<Document> findIterable = documentMongoCollection.find(condition).limit(1);
        MongoCursor<Document> mongoCursor = findIterable.iterator();
        if(mongoCursor.hasNext()){
            Document document = mongoCursor.next();
            mongoCursor.close();

            Map<String,Object> data = new HashMap<>();
            for (String s: apiData.getOutputs()) {
                data.put(s, document.get(s));
            }

            return ZenResult.success().setData(data);
        }

        return ZenResult.success();
    }

    private static final int extendIndex = 2;
    /**
     * For a table flagged as extend, every column is returned; otherwise only columns with index 2
     * are. An unknown table or an empty column set fails before any query runs. Values are put
     * directly on the result instead of into a data map.
     */
    public ZenResult extend(String _id, String tableName){
        Table table = ZenEnvironment.getTable(tableName);
        if(table == null){
            return ZenResult.fail();
        }

        var columns = new ArrayList<String>();
        if(table.isExtend()){
            for (Column column:table.getColumns()){
                columns.add(column.getName());
            }
        }else{
            for (Column column:table.getColumns()){
                if(column.getIndex() == extendIndex){
                    columns.add(column.getName());
                }
            }
        }

        if(columns.size() == 0){
            return ZenResult.fail();
        }

        MongoCollection<Document> documentMongoCollection = MClient.getCollection(tableName);
        Bson condition = Filters.eq("_id", _id);

        FindIterable<Document> findIterable = documentMongoCollection.find(condition).limit(1);
        MongoCursor<Document> mongoCursor = findIterable.iterator();
        if(mongoCursor.hasNext()){
            Document document = mongoCursor.next();
            mongoCursor.close();

            ZenResult result = ZenResult.success();
            for (String clm:columns){
                result.put(clm, document.get(clm));
            }

            return result;
        }

        return ZenResult.success();
    }

    /**
     * Returns every field of the first document with that _id, including _id itself.
     */
    public ZenResult get(String _id, String tableName){
        MongoCollection<Document> documentMongoCollection = MClient.getCollection(tableName);
        Bson condition = Filters.eq("_id", _id);

        FindIterable<Document> findIterable = documentMongoCollection.find(condition).limit(1);
        MongoCursor<Document> mongoCursor = findIterable.iterator();
        if(mongoCursor.hasNext()){
            Document document = mongoCursor.next();
            mongoCursor.close();

            Map<String,Object> data = getRowData(document);
            return ZenResult.success().setData(data);
        }

        return ZenResult.success();
    }

    /**
     * A null condition counts the whole collection.
     */
    public ZenResult count(ApiData apiData){
        MongoCollection<Document> documentMongoCollection = MClient.getCollection(apiData.getTableName());
        Bson condition = apiData.getCondition();

        long count;
        if(condition == null){
            count = documentMongoCollection.count();
        }else{
            count = documentMongoCollection.count(condition);
        }

        return ZenResult.success().setData(count);
    }

    /**
     * Uses the same counting rule as the ApiData form but returns the raw number.
     */
    public long count(String tableName, Bson condition){
        MongoCollection<Document> documentMongoCollection = MClient.getCollection(tableName);
        long count;
        if(condition == null){
            count = documentMongoCollection.count();
        }else{
            count = documentMongoCollection.count(condition);
        }

        return count;
    }

    /**
     * Ids not present in the collection are simply absent from the output, so the list can be
     * shorter than ids. Each item holds every table column except the index 2 columns, with null
     * where the document lacks the field.
     */
    public ZenResult selectByIds(String tableName, String[] ids){
        MongoCollection<Document> documentMongoCollection = MClient.getCollection(tableName);
        BasicDBObject condition = new BasicDBObject();
        BasicDBList values = new BasicDBList();
        for (String id:ids){
            values.add(id);
        }

        condition.put("_id",new BasicDBObject("$in",values));

        var keys = new ArrayList<String>();
        Table table = ZenEnvironment.getTable(tableName);
        // This check comes after the condition is built but before any query runs.
        if (table == null) {
            return ZenResult.fail(tableName + "表不存在");
        }
        for (Column column:table.getColumns()){
            if(column.getIndex() == extendIndex){
                continue;
            }
            keys.add(column.getName());
        }

        FindIterable<Document> findIterable = documentMongoCollection.find(condition);
        findIterable.sort(defaultSort);
        MongoCursor<Document> mongoCursor = findIterable.iterator();
        List<Object> data = new ArrayList<>();
        while (mongoCursor.hasNext()) {
            Document document = mongoCursor.next();
            Map<String,Object> item = new HashMap<>();
            for (String key:keys){
                item.put(key, document.get(key));
            }
            data.add(item);
        }

        return ZenResult.success().setData(data);
    }

    /**
     * The cap is applied first, so a count of 500 becomes a limit of 200. A count of 0 is passed
     * to limit, which the MongoDB driver treats as no limit.
     */
    public ZenResult select(String tableName, BasicDBObject condition, int count){
        if(count > maxSize){
            count = maxSize;
        }

        MongoCollection<Document> documentMongoCollection = MClient.getCollection(tableName);
        FindIterable<Document> findIterable = documentMongoCollection.find(condition).limit(count);
        MongoCursor<Document> mongoCursor = findIterable.iterator();
        List<Object> data = new ArrayList<>();
        while (mongoCursor.hasNext()) {
            Document document = mongoCursor.next();
            Map<String,Object> item = getRowData(document);
            data.add(item);
        }

        return ZenResult.success().setData(data);
    }

    /**
     * page is zero-based: page 2 with pageSize 20 skips 40 documents and returns the 41st to 60th.
     * The size cap is applied before the skip, so pageSize 500 at page 1 skips 200. total counts
     * all matching documents, not just the page.
     */
    public ZenResult getList(ApiData apiData, Integer page, Integer pageSize){
        if(pageSize > maxSize){
            pageSize = maxSize;
        }

        MongoCollection<Document> documentMongoCollection = MClient.getCollection(apiData.getTableName());
        ZenResult result = ZenResult.success();

        Bson condition = apiData.getCondition();
        FindIterable<Document> findIterable;
        long count;
        // Count and find use the same condition, so total matches what paging walks through.
        if(condition == null){
            findIterable = documentMongoCollection.find();
            count = documentMongoCollection.count();
        }else{
            findIterable = documentMongoCollection.find(condition);
            count = documentMongoCollection.count(condition);
        }

        OrderVO orderVO = apiData.getOrder();
        // A sort is requested only when an order name is set, and its type is passed as the sort
        // value for that field; otherwise no sort is sent.
        if(orderVO != null && ! Strings.isNullOrEmpty(orderVO.getName())){
            BasicDBObject sort = new BasicDBObject();
            sort.put(orderVO.getName(), orderVO.getType());
            findIterable.sort(sort);
        }

        if(page > 0){
            findIterable.skip(page * pageSize);
        }

        findIterable.limit(pageSize);
        MongoCursor<Document> mongoCursor = findIterable.iterator();
        List<Object> data = new ArrayList<>();
        while (mongoCursor.hasNext()) {
            Document document = mongoCursor.next();
            Map<String,Object> item = new HashMap<>();
            for (String key:apiData.getOutputs()) {
                item.put(key, document.get(key));
            }
            data.add(item);
        }

        result.put("total", count);
        result.put("data", data);
        return result;
    }

    /**
     * Copies every key of the document into a new HashMap.
     */
    private Map<String,Object> getRowData(Document doc){
        Map<String,Object> result = new HashMap<>();
        Set<String> keys = doc.keySet();
        for (String k:keys) {
            result.put(k, doc.get(k));
        }
        return result;
    }
}
