/*
 * Builds a MongoDB filter from chained clauses. Each operator method renders one value fragment as
 * JSON-like text and records it with its field name. result() wraps every pair as
 * {"field":fragment}, joins the pairs under $and or $or, and parses the text into a BasicDBObject.
 * Keys and values sit in two parallel lists that add() always grows together, so index i of one
 * belongs to index i of the other. Clauses keep call order and are never merged, so the same field
 * may appear twice.
 */
package com.eldatra;

import com.mongodb.BasicDBObject;
import com.eldatra.util.GsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ZenCondition {
    private String op;
    private List<String> keys;
    private List<String> vals;

    /**
     * A null op means $and and any non-null op means $or, since result() only tests op for null.
     */
    private ZenCondition(String type){
        op = type;
        keys = new ArrayList<>();
        vals = new ArrayList<>();
    }

    public static ZenCondition And(){
        return new ZenCondition(null);
    }

    public static ZenCondition Or(){
        return new ZenCondition("OR");
    }

    /**
     * Strings are quoted after escaping, and other values go through literal(). So eq("n", 5)
     * records {$eq:5} and eq("n", "5") records {$eq:"5"}.
     */
    public ZenCondition eq(String key, Object value){
        String val;
        if(value instanceof String){
            val = "{$eq:\"" + escape(value) + "\"}";
        }else {
            val = "{$eq:" + literal(value) + "}";
        }

        add(key, val);
        return this;
    }

    public ZenCondition notEq(String key, Object value){
        String val;
        if(value instanceof String){
            val = "{$ne:\"" + escape(value) + "\"}";
        }else {
            val = "{$ne:" + literal(value) + "}";
        }

        add(key, val);
        return this;
    }

    /**
     * Only the pattern's source text from toString() is embedded, escaped so that backslashes in
     * the regex survive inside the quoted literal.
     */
    public ZenCondition like(String key, Pattern pattern){
        String value = pattern.toString();
        String val = "{$regex:\"" + escape(value) + "\"}";
        add(key, val);
        return this;
    }

    /**
     * The list is rendered by GsonUtil.stringify and spliced in as the $in array.
     */
    public ZenCondition in(String key, List<String> ids){
        String val = "{$in:" + GsonUtil.stringify(ids) + "}";
        add(key, val);
        return this;
    }

    public ZenCondition notIn(String key, List<String> ids){
        String val = "{$nin:" + GsonUtil.stringify(ids) + "}";
        add(key, val);
        return this;
    }

    public ZenCondition greater(String key, Object value){
        String val = "{$gt:" + literal(value) + "}";
        add(key, val);
        return this;
    }

    public ZenCondition greaterEq(String key, Object value){
        String val = "{$gte:" + literal(value) + "}";
        add(key, val);
        return this;
    }

    public ZenCondition lesser(String key, Object value){
        String val = "{$lt:" + literal(value) + "}";
        add(key, val);
        return this;
    }

    public ZenCondition lesserEq(String key, Object value){
        String val = "{$lte:" + literal(value) + "}";
        add(key, val);
        return this;
    }

    private void add(String key, String val){
        keys.add(key);
        vals.add(val);
    }

    // escapes a string value so it stays inside its quoted JSON literal
    private static String escape(Object value){
        // Backslashes are doubled before quotes are escaped; in the other order, the backslash
        // added before each quote would itself be doubled. For a"b\ the result is a\"b\\.
        return value.toString().replace("\\", "\\\\").replace("\"", "\\\"");
    }

    // numbers, booleans and null are written as they are, anything else as a quoted string
    private static String literal(Object value){
        if(value == null || value instanceof Number || value instanceof Boolean){
            return String.valueOf(value);
        }
        return "\"" + escape(value) + "\"";
    }

    /**
     * Returns null when no clause was added, and a single clause is returned bare without $and or
     * $or. For And().eq("age",3).greater("age",1) the text is
     * {$and:[{"age":{$eq:3}},{"age":{$gt:1}}]}. Each call builds and parses a new object.
     */
    public BasicDBObject result(){

        int size = keys.size();
        if(size == 0){
            return null;
        }

        String bson;
        String[] conds = new String[size];
        for(int i = 0; i < size; ++i){
            // Field names are escaped too, because they are placed inside quotes.
            conds[i] = "{\"" + escape(keys.get(i)) + "\":" + vals.get(i) + "}";
        }

        if(size == 1){
            bson = conds[0];
        }else if(op == null){
            bson = "{$and:[" + String.join(",", conds) + "]}";
        }else {
            bson = "{$or:[" + String.join(",", conds) + "]}";
        }

        return BasicDBObject.parse(bson);
    }
}
