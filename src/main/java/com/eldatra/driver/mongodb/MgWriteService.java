/*
 * The MongoDB write side, reaching collections through MClient.getCollection. ApiData-based put
 * and patch fail without a primary key. ApiData-based patch and delete also fail on a null where
 * clause and touch at most one document. The ZenCondition-based patch and delete act on every
 * matching document. A silent ApiData request returns the SILENT action instead of a message.
 */
package com.eldatra.driver.mongodb;

import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.result.DeleteResult;
import com.eldatra.ZenData;
import com.eldatra.ZenEnvironment;
import com.eldatra.ZenResult;
import com.eldatra.domain.ZenAction;
import com.eldatra.domain.ZenCondition;
import com.eldatra.driver.IWriteService;
import com.eldatra.driver.StorageBase;
import com.eldatra.driver.domain.ApiData;
import com.eldatra.driver.domain.InputVO;
import com.eldatra.driver.domain.Table;

import org.bson.Document;
import org.bson.conversions.Bson;

public class MgWriteService extends StorageBase implements IWriteService {

	private static final int extend = 2;
	
	@Override
	public ZenResult put(ApiData apiData) {
		String primary = apiData.primary();
		if(primary==null){
			return ZenResult.fail("执行失败，缺少主键ID");
		}
		Document document = new Document();
		// Every param is appended, null values included. A repeated field name replaces the
		// earlier value.
		for(InputVO field : apiData.getParams()){
			document.append(field.getName(), field.propValue());
		}

		// With no params nothing is inserted, yet the call still reports success.
		if(!document.isEmpty()){
			MongoCollection<Document> table = MClient.getCollection(apiData.getTableName());
			table.insertOne(document);
		}
		if(apiData.isSlient()){
			return ZenResult.success().setAction(ZenAction.SILENT);
		}
		return ZenResult.success("保存成功");
	}

	@Override
	public ZenResult patch(String tableName, ZenData data, ZenCondition condition) {
		
		Document params = new Document();
		// The table is looked up only to reject unknown names; its definition is not used further.
		Table table = ZenEnvironment.getTable(tableName);
		if(table==null){
			return ZenResult.fail(tableName+"表不存在");
		}
		for (String key : data.getKeys()) {
			params.append(key, data.get(key));
		}
		
		// All keys go into one $set, applied by updateMany to every document the condition
		// matches, null values included.
		BasicDBObject doc = new BasicDBObject();
		doc.put("$set", params);
		MongoCollection<Document> docTable = MClient.getCollection(tableName);
		docTable.updateMany(conditionToBson(condition), doc);
		return ZenResult.success("保存成功");
	}

	@Override
	public ZenResult patch(ApiData apiData) {
		
		String primary = apiData.primary();
		if(primary==null){
			return ZenResult.fail("执行失败，缺少主键ID");
		}
		String tableName = apiData.getTableName();
		Bson condition = apiData.getWhere().MgCondition(tableName);
		if(condition == null){
			return ZenResult.fail("条件不能为空");
		}
		Document data = new Document();
		for(InputVO field : apiData.getParams()){
			Object value = field.propValue();
			// Null values are skipped, so those fields keep their stored values.
			if(value==null) continue;
			data.append(field.getName(), value);
		}
		if(!data.isEmpty()){
			BasicDBObject doc = new BasicDBObject();
			doc.put("$set", data);
			MongoCollection<Document> table = MClient.getCollection(tableName);
			// updateOne changes only the first matching document.
			table.updateOne(condition, doc);
		}
		if(apiData.isSlient()){
			return ZenResult.success().setAction(ZenAction.SILENT);
		}
		return ZenResult.success("保存成功");
		
	}

	@Override
	public ZenResult delete(String tableName, ZenCondition condition) {
		MongoCollection<Document> table = MClient.getCollection(tableName);
		// deleteMany removes every match, and the deleted count is returned as the data.
		DeleteResult deleteResult = table.deleteMany(conditionToBson(condition));
		return ZenResult.success("删除成功").setData(deleteResult.getDeletedCount());
	}

	@Override
	public ZenResult delete(ApiData apiData) {
		
		String tableName = apiData.getTableName();
		Bson condition = apiData.getWhere().MgCondition(tableName);
		if(condition == null) return ZenResult.fail("条件不能为空");
		MongoCollection<Document> table = MClient.getCollection(tableName);
		// deleteOne removes at most one document, so the reported count is 0 or 1.
		DeleteResult deleteResult = table.deleteOne(condition);
		if(apiData.isSlient()){
			return ZenResult.success().setAction(ZenAction.SILENT);
		}
		return ZenResult.success("删除成功").setData(deleteResult.getDeletedCount());
	}
}
