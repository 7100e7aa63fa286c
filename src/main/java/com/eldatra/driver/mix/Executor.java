/*
 * Resolves a composite API by app name and URI, then dispatches on its type to select, get or put,
 * each of which makes one or more sub-calls through the abstract done(). select and get run a main
 * query, then enrich its rows with child queries or nickname lookups, or put once-run child
 * results beside it under "data". put writes either child records alone or a main record followed
 * by child records parsed from JSON request fields. The request ZenData is mutated along the way,
 * as each child field is removed before the writes.
 */
package com.eldatra.driver.mix;

import com.sylemex.kit.GsonKit;
import com.google.common.base.Strings;
import com.eldatra.ZenData;
import com.eldatra.ZenResult;
import com.eldatra.ZenUserKit;
import com.eldatra.dal.ApiMapper;
import com.eldatra.domain.ZenUser;
import com.eldatra.driver.mix.domain.MixDO;
import com.eldatra.driver.mix.domain.MixItemDO;
import com.eldatra.driver.mix.domain.MixParamDO;
import com.eldatra.driver.mix.domain.MixParamType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Executor {

    /**
     * Every sub-call goes through here, with paths such as MixItemDO.getPath() values; subclasses
     * choose the storage call.
     */
    public abstract ZenResult done(String path, ZenData data, ZenUser user);

    /**
     * 找到复合API，查询后返回
     *
     * @param uri
     * @param data
     * @param user
     * @param appName
     */
    public ZenResult execute(String uri, ZenData data, ZenUser user, String appName) {

        MixDO mixDO = ApiMapper.i().getMixDoByName(appName, uri);

        if (mixDO == null) {
            return ZenResult.fail(uri + "接口不存在");
        }

        // Any type other than the three cases gets the same failure message as a missing API.
        switch (mixDO.getType()) {
            case "select":
                return select(mixDO, data, user);
            case "get":
                return get(mixDO, data, user);
            case "put":
                return put(mixDO, data, user);
        }
        return ZenResult.fail(uri + "接口不存在");
    }

    /**
     * 处理复合查询
     *
     * @param mixDO
     * @param data
     * @param user
     * @return
     */
    protected ZenResult select(MixDO mixDO, ZenData data, ZenUser user) {
        // The main query always receives the original request data.
        ZenResult mainData = done(mixDO.getPath(), data, user);
        Map<String, Object> result = new HashMap<>();
        List<MixItemDO> sonList = new ArrayList<>();
        for (MixItemDO itemDO : mixDO.getSons()) {
            // A child that is in sync mode and not "nick" runs once with the request data, and its
            // result is stored under varName; every other child is deferred and run once per main
            // row.
            if (!MixParamType.SyncMode.equals(itemDO.getMode()) || "nick".equals(itemDO.getType())) {
                sonList.add(itemDO);
            } else {
                ZenResult sonResult = done(itemDO.getPath(), data, user);
                result.put(itemDO.getVarName(), sonResult.getData());
            }
        }

        // Even with no main rows, results from once-run children are returned, with "data" set to
        // null.
        if (mainData.isEmpty()) {
            if (result.size() > 0) {
                result.put("data", null);
                return ZenResult.success().setData(result);
            }
            return mainData;
        }

        // For example, with 3 rows and one deferred query child, the child runs 3 times, each time
        // with parameters taken from its own row.
        List<Map<String, Object>> mapList = mainData.getListWidthMap();
        for (Map<String, Object> row : mapList) {
            for (MixItemDO mixItem : sonList) {
                if ("nick".equals(mixItem.getType())) {
                    nick(row, mixItem);
                } else {
                    ZenData params = rebuildParam(data, row, mixItem);
                    ZenResult sonResult = done(mixItem.getPath(), params, user);
                    row.put(mixItem.getVarName(), sonResult.getData());
                }
            }
        }
        // Once-run results switch the response to a wrapper map, for example {childVar: ..., data:
        // mainRows}.
        if (result.size() > 0) {
            result.put("data", mainData.getData());
            return ZenResult.success().setData(result);
        }
        return mainData;
    }

    /**
     * 处理复合查询
     *
     * @param mixDO
     * @param data
     * @param user
     * @return
     */
    protected ZenResult get(MixDO mixDO, ZenData data, ZenUser user) {
        // Unlike select, a sync-mode child is run once here even when its type is "nick", because
        // the mode is checked first.
        ZenResult mainData = done(mixDO.getPath(), data, user);
        if (mainData.isEmpty()) {
            return mainData;
        }

        Map<String, Object> row = mainData.getMap();
        Map<String, Object> result = new HashMap<>();
        for (MixItemDO itemDO : mixDO.getSons()) {
            if (MixParamType.SyncMode.equals(itemDO.getMode())) {
                ZenResult sonResult = done(itemDO.getPath(), data, user);
                result.put(itemDO.getVarName(), sonResult.getData());
            } else if ("nick".equals(itemDO.getType())) {
                nick(row, itemDO);
            } else {
                ZenData params = rebuildParam(data, row, itemDO);
                ZenResult sonResult = done(itemDO.getPath(), params, user);
                row.put(itemDO.getVarName(), sonResult.getData());
            }
        }
        if (result.size() > 0) {
            result.put("data", mainData.getData());
            return ZenResult.success().setData(result);
        }
        // With no once-run children, the response carries the single main row, including any
        // fields added to it above.
        return ZenResult.success().setData(row);
    }

    /**
     * 处理复合存储
     *
     * @param mixDO
     * @param data
     * @param user
     * @return
     */
    protected ZenResult put(MixDO mixDO, ZenData data, ZenUser user) {
        // In relate mode only the first child is used, and its values are written to the
        // composite's own path; no main record is written.
        if (MixParamType.RELATE.equals(mixDO.getRelate())) {

            MixItemDO mixItemDO = mixDO.getSons()[0];
            String varName = mixItemDO.getVarName();
            // The field is removed so that the raw JSON is not copied into each child write.
            String varContent = data.get(varName);
            data.remove(varName);
            if (Strings.isNullOrEmpty(varContent)) {
                return ZenResult.fail(varName + "参数找不到");
            }
            if (MixParamType.SingleField.equals(mixItemDO.getMode())) {
                singleFieldMultiPut(mixDO.getPath(), mixItemDO, varContent, data, user);
            } else {
                // No main result exists here, so PARENT_DATA parameters are skipped.
                subFormMultiPut(mixDO.getPath(), mixItemDO, varContent, data, user, null);
            }
            return ZenResult.success();
        } else {
            ZenResult mainResult = done(mixDO.getPath(), data, user);
            // A failed main record stores no children.
            if (!mainResult.isSuccess()) {
                return mainResult;
            }

            for (MixItemDO sonItem : mixDO.getSons()) {
                String varName = sonItem.getVarName();
                String varContent = data.get(varName);
                data.remove(varName);
                if (Strings.isNullOrEmpty(varContent)) {
                    // The first child whose field is missing or empty ends the loop, so later
                    // children are not stored, and the main result is still returned.
                    return mainResult;
                }

                // 如果可以为多值，则循环存储
                if (MixParamType.SingleField.equals(sonItem.getMode())) {
                    singleFieldMultiPut(sonItem.getPath(), sonItem, varContent, data, user);
                } else {
                    // The main result is passed in so that PARENT_DATA parameters can read its
                    // fields.
                    subFormMultiPut(sonItem.getPath(), sonItem, varContent, data, user, mainResult);
                }
            }

            return mainResult;
        }

    }

    /**
     * 单字段存储多值
     *
     * @param path
     * @param mixItemDO
     * @param content
     * @param data
     * @param user
     */
    private void singleFieldMultiPut(String path, MixItemDO mixItemDO, String content, ZenData data, ZenUser user) {
        // The content must be a JSON string array. For example, ["a","b"] with behind "tagId"
        // makes two writes, one with tagId=a and one with tagId=b.
        String[] vals = GsonKit.parse(content, String[].class);
        String behind = mixItemDO.getBehind();
        for (String val : vals) {
            // Each value gets a fresh copy of the request data, so no value carries over into the
            // next write.
            ZenData params = new ZenData(data);
            // 不沿用原数据中的 _id
            params.remove("_id");
            params.put(behind, val);
            done(path, params, user);
        }
    }

    /**
     * 子表单存储多值
     *
     * @param path
     * @param mixItemDO
     * @param content
     * @param data
     * @param user
     * @param mainResult
     */
    private void subFormMultiPut(String path, MixItemDO mixItemDO, String content, ZenData data, ZenUser user, ZenResult mainResult) {
        // The content must be a JSON array of objects, and each object becomes one write.
        List<Map<String, Object>> mapList = GsonKit.parseListMap(content);
        for (Map<String, Object> map : mapList) {
            ZenData params = new ZenData(data);
            // 不沿用原数据中的 _id
            params.remove("_id");
            for (MixParamDO paramDO : mixItemDO.getParams()) {
                String key = paramDO.getName();
                switch (paramDO.getFrom()) {
                    case MixParamType.USER_INPUT:
                        if (Strings.isNullOrEmpty(paramDO.getValue())) {
                            // USER_INPUT reads from the current object, under the value name when
                            // one is set and otherwise under the parameter's own name.
                            params.put(key, map.get(paramDO.getName()));
                        } else {
                            params.put(key, map.get(paramDO.getValue()));
                        }
                        break;
                    case MixParamType.STATIC:
                        params.put(key, paramDO.getValue());
                        break;
                    case MixParamType.PARENT_DATA:
                        if (mainResult != null) {
                            params.put(key, mainResult.get(paramDO.getValue()));
                        }
                        break;
                }
            }
            ZenResult result = done(path, params, user);
            // Writing stops at the first failure; this method does not undo the earlier writes,
            // and the caller gets no signal.
            if (!result.isSuccess()) {
                return;
            }
        }
    }


    /**
     * 从查询出来的结果和参数设置中给后面的查询二次构造参数
     *
     * @param data
     * @param row
     * @param mixItem
     * @return
     */
    private ZenData rebuildParam(ZenData data, Map<String, Object> row, MixItemDO mixItem) {
        // This starts from an empty map rather than a copy of the request, so only the configured
        // parameters reach the child query.
        ZenData params = new ZenData();
        for (MixParamDO paramDO : mixItem.getParams()) {
            String key = paramDO.getName();
            switch (paramDO.getFrom()) {
                case MixParamType.USER_INPUT:
                    if (Strings.isNullOrEmpty(paramDO.getValue())) {
                        params.put(key, data.get(paramDO.getName()));
                    } else {
                        params.put(key, data.get(paramDO.getValue()));
                    }
                    break;
                case MixParamType.STATIC:
                    params.put(key, paramDO.getValue());
                    break;
                case MixParamType.PARENT_DATA:
                    // For example, the parameter {name:"orderId", from:"2", value:"id"} with the
                    // row {id:7} produces orderId=7.
                    params.put(key, row.get(paramDO.getValue()));
                    break;
            }
        }
        return params;
    }

    /**
     * For each parameter, the user id in field name is replaced by a nickname written to field
     * value; for example, creatorId=42 yields creatorName=nick("42"). Null ids are skipped.
     */
    private void nick(Map<String, Object> row, MixItemDO itemDO) {
        for (MixParamDO paramDO : itemDO.getParams()) {
            Object uidObj = row.get(paramDO.getName());
            if (uidObj != null) {
                row.put(paramDO.getValue(), ZenUserKit.nick(uidObj.toString()));
            }
        }
    }
}
