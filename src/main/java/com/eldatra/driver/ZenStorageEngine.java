/*
 * Entry point that maps an API path or a table name onto the read and write drivers. init picks
 * MongoDB services for cloud apps and MySQL ones otherwise, storing them in static fields shared
 * by every instance, so it must run before any other call. Path calls take the action from the
 * text before the first '/' and hand "mix" to the mix executors. Otherwise they look up the
 * ApiData, prepare it with the request and user, and dispatch in execute. Table-name methods
 * attach the table to the condition before passing it on.
 */
package com.eldatra.driver;

import com.sylemex.kit.StringKit;
import com.google.common.base.Strings;
import com.eldatra.ZenConditionKit;
import com.eldatra.ZenData;
import com.eldatra.ZenEnvironment;
import com.eldatra.ZenResult;
import com.eldatra.dal.ApiMapper;
import com.eldatra.domain.ZenCondition;
import com.eldatra.domain.ZenUser;
import com.eldatra.driver.domain.ApiData;
import com.eldatra.driver.domain.Column;
import com.eldatra.driver.domain.LeftJoinCondition;
import com.eldatra.driver.domain.Table;
import com.eldatra.driver.mix.MixDailyExecutor;
import com.eldatra.driver.mix.MixExecutor;
import com.eldatra.driver.mongodb.MgReadService;
import com.eldatra.driver.mongodb.MgWriteService;
import com.eldatra.driver.mysql.MysqlReadService;
import com.eldatra.driver.mysql.MysqlWriteService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ZenStorageEngine {
    private static IReadService readService;
    private static IWriteService writeService;

    private static final MixExecutor mixExecutor = new MixExecutor();
    private static final MixDailyExecutor mixDailyExecutor = new MixDailyExecutor();

    private static final String PAGE_KEY = "page";
    private static final String SIZE_KEY = "size";
    private static final String ID_KEY = "_id";
    /**
     * Request key whose presence switches a select into the filtered list-with-total path.
     */
    private static final String LIST_KEY = "_z_";
    private static final String LIKE_KEY = "lk_";
    /**
     * Length of each filter prefix (lk_, gt_, ls_), used to strip it: "lk_name" gives column
     * "name".
     */
    private static final int KEY_LENGTH = 3;
    private static final String GREATER_KEY = "gt_";
    private static final String LESSER_KEY = "ls_";


    public void init(){
        if(ZenEnvironment.isCloudApp()){
            readService = new MgReadService();
            writeService = new MgWriteService();
        } else {
            readService = new MysqlReadService();
            writeService = new MysqlWriteService();
        }
    }

    public ZenResult execute(String path, ZenData data, ZenUser user){

        // path must contain '/'; the action is the text before the first one, so "select/users"
        // gives "select". With no '/', substring throws.
        String action = path.substring(0, path.indexOf("/"));

        if (action.equals("mix")) {
            return mixExecutor.execute(path, data, user, ZenEnvironment.getAppName());
        }

        ApiData apiData = ApiMapper.i().getApiByName(ZenEnvironment.getAppName(), path);

        if (apiData == null){
            return ZenResult.fail("服务不存在");
        }
        // Role 0 needs no user; any other role turns away calls without one.
        if (apiData.getRole() != 0 && user == null){
            return ZenResult.noLogin();
        }
        apiData.prepare(data, user, action.equals("put"));

        return execute(user, data, apiData, action);
    }

    /**
     * Same flow as execute, but it uses another app's API and table definitions and runs only
     * outside the online environment. The ApiData is prepared with that app's table instead of the
     * current app's.
     */
    public ZenResult executeWithDaily(String path, ZenData data, ZenUser user, String appName){
        if (ZenEnvironment.isOnline()) return ZenResult.fail("只能在日常环境执行");

        String action = path.substring(0, path.indexOf("/"));

        if (action.equals("mix")) {
            return mixDailyExecutor.execute(path, data, user, appName);
        }

        ApiData apiData = ApiMapper.i().getApiByName(appName, path);

        if (apiData == null){
            return ZenResult.fail("服务不存在");
        }
        Table table = ZenEnvironment.getTableByApp(apiData.getTableName(), appName);

        apiData.prepare(data, user, action.equals("put"), table);

        return execute(user, data, apiData, action);
    }

    public ZenResult delete(String tableName, ZenCondition condition){
        // Drivers read the table back from the condition; conditionOnSQL, for one, qualifies
        // column names with it.
        condition.setTable(tableName);

        return writeService.delete(tableName, condition);
    }

    public ZenResult update(String tableName, ZenData data, ZenCondition condition){
        condition.setTable(tableName);
        return writeService.patch(tableName,data, condition);
    }

    public ZenResult select(String tableName, ZenCondition condition){
        condition.setTable(tableName);
        return readService.select(tableName, condition);
    }

    public ZenResult select(String tableName, int page, int pageSize){
        return readService.select(tableName,page,pageSize);
    }

    public long count(String tableName){
        return readService.count(tableName);
    }

    public long count(String tableName, ZenCondition condition){
        condition.setTable(tableName);
        return readService.count(tableName, condition);
    }

    public boolean exist(String tableName, String _id){
        long count = readService.count(tableName,ZenConditionKit.And().setTable(tableName).eq(ID_KEY, _id));
        return count > 0;
    }

    public long sum(String column, String tableName){
        return readService.sum(column, tableName);
    }

    public long sum(String column, String tableName, ZenCondition condition){

        return readService.sum(column, tableName, condition.setTable(tableName));
    }

    /**
     * An unknown table gives an error result. Null or empty ids and extend tables both return a
     * success with no data, so the driver is queried only for a plain table with at least one id.
     */
    public ZenResult selectByIds(String table, String[] ids) {
        Table zenTable = ZenEnvironment.getTable(table);
        if (zenTable == null){
            return ZenResult.error("找不到表" + table);
        }
        if (ids == null || ids.length == 0){
            return ZenResult.success();
        }
        if (zenTable.isExtend()){
            return ZenResult.success();
        }
        return readService.selectByIds(table, ids);
    }

    /**
     * Collects the non-null relateId values of the source rows and loads those rows from table.
     * Each loaded row then gets "_source" set to the _id of any source row pointing at it, and
     * mergeKeys copied from that row. If several source rows point at one row, the last in source
     * order wins. Source [{_id:"o1", userId:"u7"}] with relateId userId loads u7 and sets its
     * _source to "o1".
     */
    public ZenResult selectByIds(String table, String relateId, ZenResult source, String[] mergeKeys){
        if (source.isEmpty()) return ZenResult.success().emptyArray();

        List<Object> list = source.getList();
        int length = list.size();
        if (length == 0) return ZenResult.success().emptyArray();

        List<String> ids = new ArrayList<>();

        // Each source item must be a map whose relateId value, if present, is a String; items
        // without it add no id.
        for (int i = 0; i < length; i++){
            Map<String, Object> itemObj = (Map<String, Object>)list.get(i);
            String id =  (String)itemObj.get(relateId);
            if (id != null) {
                ids.add(id);
            }
        }
        String[] arr = new String[ids.size()];

        ZenResult result = this.selectByIds(table, ids.toArray(arr));
        if (result.isEmpty()) {
            return result;
        }
        for (Object item : result.getList()){
            Map<String, Object> current = (Map<String, Object>)item;
            for (Object sourceItem : source.getList()){
                Map<String, Object> sourceData = (Map<String, Object>)sourceItem;
                if (current.get(ID_KEY).equals(sourceData.get(relateId))){
                    current.put("_source", sourceData.get(ID_KEY));
                }
                // only the matching source row's values are merged
                if (mergeKeys != null && current.get(ID_KEY).equals(sourceData.get(relateId))){
                    for (String key : mergeKeys){
                        current.put(key, sourceData.get(key));
                    }
                }

            }
        }
        return result;
    }

    public ZenResult selectByIds(String table, String relateId, ZenResult source){
        return selectByIds(table, relateId, source, null);
    }

    public ZenResult get(String tableName, String _id) {
        return readService.get(_id, tableName);
    }

    /**
     * Limits the condition to one row and returns that row's map as data, or an empty success when
     * nothing matches.
     */
    public ZenResult get(String tableName, ZenCondition condition){
        ZenResult result = readService.select(tableName, condition.setTable(tableName).limit(1));
        List<Map<String,Object>> data = result.getListWidthMap();
        if (data == null || data.size() == 0) return ZenResult.success();
        return ZenResult.success().setData(data.get(0));
    }

    public ZenResult leftJoin(String tableName, LeftJoinCondition leftJoinCondition) {
        // The left table is set on the join condition before the right-side check, so it is set
        // even when the call is rejected.
        leftJoinCondition.leftTable(tableName);
        if (leftJoinCondition.getRightCondition() == null){
            return ZenResult.fail("右表条件不能为空");
        }
        return readService.leftJoin(tableName, leftJoinCondition);
    }

    public ZenResult listWithPage(String path, ZenData data, ZenUser user) {
        ApiData apiData = ApiMapper.i().getApiByName(ZenEnvironment.getAppName(), path);
        if (apiData == null) return ZenResult.fail(path + "接口不存在");
        if (apiData.getRole() != 0 && user == null) return ZenResult.noPermision();

        apiData.prepare(data, user, false);

        return listWithPage(data, apiData);
    }

    /**
     * Returns the selected rows under list and the count for the same condition under total.
     */
    public ZenResult listWithPage(String tableName, ZenCondition condition) {
        condition.setTable(tableName);
        ZenResult list = readService.select(tableName, condition);
        long total = readService.count(tableName, condition);

        return ZenResult.success().put("list", list.getData()).put("total", total);
    }

    /**
     * page is zero-based and defaults to 0, and size defaults to 20, so page 2 with size 20 skips
     * 40 rows.
     */
    private ZenResult listWithPage(ZenData data, ApiData apiData) {
        int page = data.getInt(PAGE_KEY, 0);
        int pageSize = data.getInt(SIZE_KEY, 20);
        String tableName = apiData.getTableName();

        // Control keys are removed from the caller's ZenData first, so a table column named page
        // or size never picks them up as a filter.
        data.remove(PAGE_KEY);
        data.remove(SIZE_KEY);
        data.remove(LIST_KEY);

        ZenCondition condition = apiData.getWhere().zenCondition().setTable(tableName)
                .skip(page * pageSize)
                .limit(pageSize)
                .addOrder(apiData.getOrder());

        // With an unknown table, isColumn is false for every key, so no request filters are added.
        Table table = ZenEnvironment.getTable(tableName);

        // Empty values are skipped. A prefixed key names the column after the prefix, so gt_age=18
        // adds age greater than 18. Keys naming no column of the table are ignored.
        for (String key : data.getKeys()) {
            String itemValue = data.get(key);
            if (Strings.isNullOrEmpty(itemValue)) continue;

            if (key.startsWith(LIKE_KEY)){
                String column = key.substring(KEY_LENGTH);
                if (!isColumn(table, column)) continue;
                condition.like(column, itemValue);
            } else if(key.startsWith(GREATER_KEY)){
                String column = key.substring(KEY_LENGTH);
                if (!isColumn(table, column)) continue;
                condition.greater(column, itemValue);
            } else if(key.startsWith(LESSER_KEY)){
                String column = key.substring(KEY_LENGTH);
                if (!isColumn(table, column)) continue;
                condition.lesser(column, itemValue);
            } else {
                if (!isColumn(table, key)) continue;
                condition.eq(key, itemValue);
            }
        }

        // The select returns only the API's output columns; the total is counted with the same
        // condition object.
        ZenResult list = readService.select(tableName, apiData.outputParams(), condition);
        long total = readService.count(tableName, condition);

        return ZenResult.success().put("list", list.getData()).put("total", total);
    }

    /**
     * Rejects the call when checkType reports a message, then dispatches on action; unknown
     * actions fail.
     */
    public ZenResult execute(ZenUser user, ZenData data, ApiData apiData ,String action) {
        String checkTypeMessage = apiData.checkType();
        if (StringKit.isNotBlank(checkTypeMessage)) return ZenResult.fail(checkTypeMessage);
        switch (action) {
            case "select":
                // With the _z_ key the request becomes a filtered list with a total. Otherwise
                // page and size, defaulting to 0 and 20, go to the driver's getList.
                if (data.contains(LIST_KEY)) return listWithPage(data, apiData);
                int page = data.getInt(PAGE_KEY,0);
                int pageSize = data.getInt(SIZE_KEY, 20);
                return readService.getList(apiData, page, pageSize);
            case "count":
                return ZenResult.success().setData(readService.count(apiData));
            case "put":
                // An insert needs a non-empty _id field. After a successful write, reback copies
                // the API's output params from the request into the result.
                if(Strings.isNullOrEmpty(apiData.fieldValueByName(ID_KEY))) return ZenResult.fail("主键_id不能为空");
                ZenResult origin = writeService.put(apiData);
                if (!origin.isSuccess()) return origin;
                return reback(origin, data, apiData.outputParams());
            case "patch":
                origin = writeService.patch(apiData);
                if (!origin.isSuccess()) return origin;
                return reback(origin, data, apiData.outputParams()).setMessage("保存成功！");

            case "get":
                return readService.get(apiData);
            case "delete":
                // For a known primary id outside local apps, the row is read first. A missing row
                // returns success without deleting, and a call with no user fails; otherwise the
                // delete goes ahead.
                String primaryId = apiData.primary();
                String tableName = apiData.getTableName();
                if (primaryId != null && !ZenEnvironment.isLocalApp()) {
                    origin = readService.get(primaryId, tableName);
                    if (origin.isEmpty()) return ZenResult.success();
                    if (user == null) return ZenResult.fail("user参数不能为空");

                }
                return writeService.delete(apiData);
            default:
                return ZenResult.fail("接口不存在");
        }
    }
    /**
     * Always returns an empty success; the table and id are not used.
     */
    public ZenResult extend(String tableName, String _id){
       return ZenResult.success();
    }


    /**
     * Exact, case-sensitive match against the table's column names; a null table or name gives
     * false.
     */
    private boolean isColumn(Table table, String name){
        if (table == null || name == null) return false;
        for (Column column : table.getColumns()) {
            if (name.equals(column.getName())) return true;
        }
        return false;
    }

    /**
     * Copies each output key from the request params into the given result and returns that same
     * result object.
     */
    private ZenResult reback(ZenResult result, ZenData params, List<String> outputs){
        for (String key : outputs){
            result.put(key, params.get(key));
        }
        return result;
    }
}
