/*
 * The MongoDB read side. Every public method gets its collection through MClient.getCollection, so
 * per-site routing applies to every read. A filter is built either from ApiData's where clause via
 * MgCondition or from a ZenCondition via the inherited conditionToBson. Each method then runs find
 * or an aggregation and copies chosen fields of each document into maps returned inside a
 * ZenResult. Output columns come from the caller or the condition, and otherwise from
 * getColumnsWithoutExtend. Cursors are closed once fully read or after the first document.
 */
package com.eldatra.driver.mongodb;

import com.google.common.base.Strings;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.UnwindOptions;
import com.mongodb.client.model.Variable;
import com.eldatra.ZenResult;
import com.eldatra.domain.ZenCondition;
import com.eldatra.driver.IReadService;
import com.eldatra.driver.StorageBase;
import com.eldatra.driver.domain.ApiData;
import com.eldatra.driver.domain.LeftJoinCondition;
import com.eldatra.driver.domain.OrderVO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.bson.conversions.Bson;

public class MgReadService extends StorageBase implements IReadService {

	/**
	 * A shared newest-first order on _id, used by selectByIds.
	 */
	private static BasicDBObject defaultSort = new BasicDBObject();
	static {
		defaultSort.put("_id", -1);
	}

	@Override
	public ZenResult get(ApiData apiData) {
		String tableName = apiData.getTableName();
		MongoCollection<Document> collection = MClient.getCollection(tableName);
		Bson condition = apiData.getWhere().MgCondition(tableName);
		// A null condition is refused here, so a lookup never returns an arbitrary first document.
		if(condition == null){
			return ZenResult.fail("条件不能为空");
		}
		FindIterable<Document> iterable = collection.find(condition).limit(1);
		MongoCursor<Document> cursor = iterable.iterator();
		// When nothing matches, the result is success with no data set.
		if(cursor.hasNext()){
			Document document = cursor.next();
			cursor.close();
			Map<String, Object> data = new HashMap<String, Object>();
			// Only the requested output params are copied; fields the document lacks map to null.
			for(String key : apiData.outputParams()){
				data.put(key, document.get(key));
			}
			return ZenResult.success().setData(data);
		}
		return ZenResult.success();
	}

	@Override
	public ZenResult extend(String _id, String tableName) {
		// A null column list means the table has no extend columns to read, so the call fails
		// before querying.
		List<String> columns = getExtendColumns(tableName);
		if(columns==null){
			return ZenResult.fail();
		}

		MongoCollection<Document> collection = MClient.getCollection(tableName);
		// Filters.eq compares _id with the string as given, so only documents whose _id is stored
		// as that exact string match.
		Bson condition = Filters.eq("_id", _id);
		FindIterable<Document> iterable = collection.find(condition).limit(1);
		MongoCursor<Document> cursor = iterable.iterator();
		
		if(cursor.hasNext()){
			Document document = cursor.next();
			cursor.close();
			ZenResult result = ZenResult.success();
			for(String clm : columns){
				// Extend values are put on the result itself, not wrapped with setData as in the
				// other lookups.
				result.put(clm, document.get(clm));
			}
			return result;
		}
		return ZenResult.success();
	}

	@Override
	public ZenResult get(String _id, String tableName) {
		MongoCollection<Document> collection = MClient.getCollection(tableName);
		Bson condition = Filters.eq("_id", _id);
		FindIterable<Document> iterable = collection.find(condition).limit(1);
		MongoCursor<Document> cursor = iterable.iterator();
		if(cursor.hasNext()){
			Document document = cursor.next();
			cursor.close();
			Map<String, Object> data = new HashMap<String, Object>();
			// Unlike the ApiData lookup, every field of the document is copied, _id included.
			Set<String> keys = document.keySet();
			for(String key : keys){
				data.put(key, document.get(key)); 
			}
			return ZenResult.success().setData(data);
		}
		return ZenResult.success();
	}

	@Override
	public long count(ApiData apiData) {
		String tableName = apiData.getTableName();
		MongoCollection<Document> collection = MClient.getCollection(tableName);
		Bson condition = apiData.getWhere().MgCondition(tableName);
		long count;
		// With no where clause, the whole collection is counted.
		if(condition==null){
			count = collection.countDocuments();
		}else{
			count = collection.countDocuments(condition);
		}
		return count;
	}

	@Override
	public long count(String tableName) {
		MongoCollection<Document> collection = MClient.getCollection(tableName);
		return collection.countDocuments();
	}
	
	@Override
	public long count(String tableName, ZenCondition condition) {
		MongoCollection<Document> collection = MClient.getCollection(tableName);
		long count;
		if(condition.isEmpty()){
			count = collection.countDocuments();
		}else{
			// An empty condition skips conversion and counts every document.
			Bson bson = conditionToBson(condition);
			count = collection.countDocuments(bson);
		}
		return count;
	}

	@Override
	public long sum(String column, String tableName) {
		return sum(column, tableName, null);
	}

	@Override
	public long sum(String column, String tableName, ZenCondition condition) {
		MongoCollection<Document> collection = MClient.getCollection(tableName);
		// The pipeline is an optional $match from getMatch followed by a single group. For
		// example, column "price" becomes {$group:{_id:null,total:{$sum:"$price"}}}.
		List<BasicDBObject> pipeline = new ArrayList<BasicDBObject>();
		if (condition!=null) {
			BasicDBObject match = getMatch(condition);
			pipeline.add(match);
		}
		BasicDBObject sum = new BasicDBObject();
		sum.put("_id", null);
		sum.put("total", new BasicDBObject("$sum", "$" + column));
		BasicDBObject group = new BasicDBObject("$group", sum);
		pipeline.add(group);
		
		MongoCursor<Document> cursor = collection.aggregate(pipeline).iterator();
		if (cursor.hasNext()) {
			Document item = cursor.next();
			cursor.close();
			// longValue truncates fractional totals, so 2.5 plus 3 returns 5.
			return ((Number) item.get("total")).longValue();
		}
		cursor.close();
		// When no documents match, the group stage yields nothing and the sum is 0.
		return 0;
	}

	@Override
	public ZenResult selectByIds(String tableName, String[] ids) {
		MongoCollection<Document> collection = MClient.getCollection(tableName);
		BasicDBObject condition = new BasicDBObject();
		BasicDBList values = new BasicDBList();
		for (String id : ids) {
			values.add(id);
		}
		// Ids become one $in list; ids with no document are simply absent from the result.
		condition.put("_id", new BasicDBObject("$in", values));
		List<String> outputs = getColumnsWithoutExtend(tableName);
		FindIterable<Document> iterable = collection.find(condition);
		iterable.sort(defaultSort);
		MongoCursor<Document> cursor = iterable.iterator();
		List<Object> data = new ArrayList<>();
		while (cursor.hasNext()) {
			Document document = cursor.next();
			Map<String, Object> item = getRowData(document, outputs);
			data.add(item);
		}
		cursor.close();
		return ZenResult.success().setData(data);
	}

	@Override
	public ZenResult select(String tableName, List<String> outputs, ZenCondition condition) {
		MongoCollection<Document> collection = MClient.getCollection(tableName);
		
		FindIterable<Document> iterable;
		if(condition.isEmpty()){
			// skip and limit come from the condition in both branches.
			iterable = collection.find().skip(condition.getSkip()).limit(condition.getLimit());
		}else{
			BasicDBObject filter = conditionToBson(condition);
			iterable = collection.find(filter).skip(condition.getSkip()).limit(condition.getLimit());
		}
		// Sorting is applied only when mgOrder is non-null.
		BasicDBObject sort = condition.mgOrder();
		if (sort!=null) {
			iterable.sort(sort);
		}
		MongoCursor<Document> cursor = iterable.iterator();
		List<Object> data = new ArrayList<>();
		
		// Output precedence runs condition outputs first, then the outputs argument, then the
		// table's non-extend columns.
		if (condition.getOutputs()!=null) {
			outputs = Arrays.asList(condition.getOutputs());
		}
		if (outputs==null) {
			outputs = getColumnsWithoutExtend(tableName);
		}
		
		while (cursor.hasNext()) {
			Document document = cursor.next();
			Map<String, Object> item = getRowData(document, outputs);
			data.add(item);
		}
		cursor.close();
		return ZenResult.success().setData(data);
	}
	
	@Override
	public ZenResult select(String tableName, ZenCondition condition) {
		return select(tableName, null, condition);
	}
	
	@Override
	public ZenResult select(String tableName, List<String> outputs, int page, int pageSize) {
		MongoCollection<Document> collection = MClient.getCollection(tableName);
		// Pages are zero-based: page 2 with pageSize 20 skips 40 documents.
		FindIterable<Document> iterable = collection.find().skip(page * pageSize).limit(pageSize);
		MongoCursor<Document> cursor = iterable.iterator();
		List<Object> data = new ArrayList<>();
		if(outputs==null){
			outputs = getColumnsWithoutExtend(tableName);
		}
		while (cursor.hasNext()) {
			Document document = cursor.next();
			Map<String, Object> item = getRowData(document, outputs);
			data.add(item);
		}
		cursor.close();
		return ZenResult.success().setData(data);
	}
	
	@Override
	public ZenResult select(String tableName, int page, int pageSize) {
		return select(tableName, null, page, pageSize);
	}

	@Override
	public ZenResult getList(ApiData apiData, int page, int pageSize) {
		// The page size is capped at the inherited maxSize before the skip is computed.
		if (pageSize>maxSize) {
			pageSize = maxSize;
		}
		String tableName = apiData.getTableName();
		MongoCollection<Document> collection = MClient.getCollection(tableName);
		ZenResult result = ZenResult.success();
		Bson condition = apiData.getWhere().MgCondition(tableName);
		FindIterable<Document> iterable;
		if(condition==null){
			iterable = collection.find();
		}else{
			iterable = collection.find(condition);
		}
		OrderVO orderVO = apiData.getOrder();
		// The order type is passed straight through as the sort direction, and the sort is skipped
		// when no field name is given.
		if(!Strings.isNullOrEmpty(orderVO.getName())){
			BasicDBObject sort = new BasicDBObject();
			sort.put(orderVO.getName(), orderVO.getType());
			iterable.sort(sort);
		}
		// Page 0 or below adds no skip; page 3 with pageSize 10 skips 30.
		if(page>0){
			iterable.skip(page*pageSize);
		}
		iterable.limit(pageSize);
		MongoCursor<Document> cursor = iterable.iterator();
		List<Object> data = new ArrayList<Object>();
		while (cursor.hasNext()) {
			Document document = cursor.next();
			Map<String, Object> item = new HashMap<String, Object>();
			for(String key : apiData.outputParams()){
				item.put(key, document.get(key));
			}
			data.add(item);
		}
		cursor.close();
		return result.setData(data);
	}

	@Override
	public ZenResult leftJoin(String tableName, LeftJoinCondition condition) {
		MongoCollection<Document> collection = MClient.getCollection(tableName);
		ZenCondition left = condition.getLeftCondition();
		ZenCondition right = condition.getRightCondition();
		// The right condition is pointed at the joined table before it is converted below.
		right.setTable(condition.getRightTable());
		List<Bson> pipeline = new ArrayList<>();
		if (!left.isEmpty()) {
			pipeline.add(Aggregates.match(conditionToBson(left)));
		}
		BasicDBObject sort = left.mgOrder();
		if (sort != null) {
			pipeline.add(Aggregates.sort(sort));
		}
		// As a SQL LEFT JOIN: the right rows whose rightField equals the row's leftField and that
		// match the right condition, one result row for each, or one row without a right row.
		List<Bson> rightPipeline = new ArrayList<>();
		// $$joinValue is the left document's leftField, bound by the lookup's Variable. Let
		// variables can only be read inside $expr, which is why this match uses Filters.expr.
		rightPipeline.add(Aggregates.match(Filters.expr(new Document("$eq", Arrays.asList("$" + condition.getRightField(), "$$joinValue")))));
		if (!right.isEmpty()) {
			rightPipeline.add(Aggregates.match(conditionToBson(right)));
		}
		// Only the right row's _id survives the sub-pipeline.
		rightPipeline.add(Aggregates.project(Projections.include("_id")));
		pipeline.add(Aggregates.lookup(condition.getRightTable(), Arrays.asList(new Variable<>("joinValue", "$" + condition.getLeftField())), rightPipeline, "_source"));
		// preserveNullAndEmptyArrays keeps left documents with no right match, leaving _source
		// missing on those rows.
		pipeline.add(Aggregates.unwind("$_source", new UnwindOptions().preserveNullAndEmptyArrays(true)));
		if (left.getSkip() > 0) {
			pipeline.add(Aggregates.skip(left.getSkip()));
		}
		// A limit stage is always added, and MongoDB requires a positive $limit, so the left
		// condition must carry one.
		pipeline.add(Aggregates.limit(left.getLimit()));

		List<String> outputs = left.getOutputs() != null ? Arrays.asList(left.getOutputs()) : getColumnsWithoutExtend(tableName);
		MongoCursor<Document> cursor = collection.aggregate(pipeline).iterator();
		List<Object> data = new ArrayList<>();
		while (cursor.hasNext()) {
			Document document = cursor.next();
			Map<String, Object> item = getRowData(document, outputs);
			Document source = document.get("_source", Document.class);
			// _source in each row is the matched right _id, or null when there was no match.
			item.put("_source", source == null ? null : source.get("_id"));
			data.add(item);
		}
		cursor.close();
		return ZenResult.success().setData(data);
	}
	
	
	
	/**
	 * Copies each listed key into a HashMap. Missing fields become null, and column order is not
	 * kept.
	 */
	private Map<String, Object> getRowData(Document document, List<String> outputs) {
		Map<String, Object> result = new HashMap<String, Object>();
		for(String key : outputs){
			result.put(key, document.get(key));
		}
		return result;
	}

}
