/*
 * Unit checks that need no running app. They cover InputVO checks and date conversion, the
 * DataType mapping to MariaDB and SQLite column types and defaults, TagKit bit positions, and
 * ZenData key order, namespaces, growth and parsing. Each test builds its own values.
 */
package com.eldatra;

import com.eldatra.driver.domain.DataType;
import com.eldatra.driver.domain.InputVO;
import com.eldatra.kit.TagKit;
import com.eldatra.kit.driver.TagModel;
import com.eldatra.util.ClassWrap;
import com.sylemex.kit.DateKit;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules the data API, the schema sync and the user roles rest on.
 */
class ZenRulesTest {

    /**
     * Builds an input named f, so every message starts with f.
     */
    private static String check(int type, boolean need, String value) {
        InputVO input = new InputVO();
        input.setName("f");
        input.setType(type);
        input.setNeed(need);
        input.setValue(value);
        return input.check();
    }

    @Test
    void inputChecks() {
        // A value of blanks only counts as missing for a required field.
        assertEquals("f要必填", check(2, true, " "));
        assertNull(check(2, false, ""));
        assertNull(check(2, true, null), "a field the request leaves out is not checked");
        assertEquals("f字段数据类型错误", check(1, false, "12a"));
        assertNull(check(6, false, "1990-1-31"));
        // A date field takes a digit string as well as a y-m-d date.
        assertNull(check(6, false, "1700000000"));
        assertEquals("f时间格式错误", check(6, false, "31/01/1990"));
        InputVO day = new InputVO();
        day.setType(6);
        day.setValue("1990-1-31");
        assertEquals(DateKit.toDate("1990-01-31"), day.propValue(), "a date string is stored as its time");
    }

    @Test
    void dataTypesMapToColumnTypes() {
        // For type 2 the length picks the column type: 10 gives char, 64 varchar and 2000
        // longtext.
        assertEquals("char(10)", DataType.getDBType(2, 10));
        assertEquals("varchar(64)", DataType.getDBType(2, 64));
        assertEquals("longtext", DataType.getDBType(2, 2000));
        assertEquals("", DataType.getDBDefValue(2, null, 2000), "no default for longtext");
        assertEquals(" DEFAULT ''", DataType.getDBDefValue(9, null, 32));
        // An empty default on a type 6 column still gives DEFAULT 0.
        assertEquals(" DEFAULT 0", DataType.getDBDefValue(6, "", 0));
        assertEquals("INTEGER", DataType.getSqliteType(6, 0));
        assertEquals("REAL", DataType.getSqliteType(7, 0));
        assertEquals("BLOB", DataType.getSqliteType(11, 0));
    }

    @Test
    void tagsAreBitsOfPositions() {
        // Position 3 sets bit 1<<2, which is 4; setting it again leaves 4.
        Long tag = TagKit.set(TagKit.set(0L, 3), 3);
        assertEquals(4L, tag);
        assertTrue(TagKit.contain(tag, 3));
        assertFalse(TagKit.contain(tag, 0), "position 0 is never held");
        // Position 63 adds 1<<62, and the negative position -3 yields 0.
        assertEquals(4L + (1L << 62), TagKit.set(tag, 63));
        assertEquals(0L, TagKit.set(tag, -3));
        assertEquals(0L, TagKit.remove(0L, 3));
        // set(3) gives 4 and add(1) adds 1, giving 5; value() is called twice to show that reading
        // does not add again.
        TagModel model = TagKit.set(3).add(1);
        model.value();
        assertEquals(5L, model.value(), "value() gives the same total each time");
    }

    @Test
    void requestDataKeepsOrderThroughPutAndRemove() {
        ZenData data = new ZenData();
        // Twelve keys go in, then k1 is overwritten in place and the first and last keys are
        // removed: 10 keys remain, with k1 at index 0.
        for (int i = 0; i < 12; i++) data.put("k" + i, "v" + i);
        data.put("k1", "new");
        data.remove("k0");
        data.remove("k11");
        assertEquals(10, data.size());
        assertEquals("k1", data.getKey(0));
        assertEquals("new", data.get("k1"));
        assertNull(data.get("k0"));
        // getInt gives the default, 20, when the key is absent.
        assertEquals(20, data.getInt("size", 20));
        // getByNamespace strips the "user." prefix; keys "user" and "username" are not in the
        // namespace.
        assertArrayEquals(new String[]{"name"}, ZenData.create("user.name", "ann").getByNamespace("user").getKeys());
        ZenData user = ZenData.create("user", "x").put("username", "ann").put("user.age", "7");
        assertArrayEquals(new String[]{"age"}, user.getByNamespace("user").getKeys());
        assertEquals("{\"age\":\"7\"}", user.getMapByNamespace("user"));
        // 120 more keys grow the storage well past the earlier size, and lookups still find the
        // last one.
        for (int i = 0; i < 120; i++) data.put("n" + i, "v" + i);
        assertEquals("v119", data.get("n119"));
        // parse turns the value 1 into the string "1".
        assertEquals("1", ZenData.parse(new TreeMap<>(Map.of("a", 1))).get("a"));
        assertEquals('x', ClassWrap.toJavaObject("x", char.class));
    }
}
