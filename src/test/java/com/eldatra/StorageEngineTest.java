/*
 * Starts the app with env dev and builds its data in MariaDB with SQL. The item and shelf tables
 * are made directly, and '_dbConfig_' rows are stored for app notes (book, author, shelf) and app
 * shop (item). api rows add a books select, an items select and count, and a dear mix. initSchema
 * makes the notes tables, then book and author are filled. Each test calls the engine directly and
 * checks rows, counts or sums against these shared rows; the update test removes the authors it
 * adds. The last test builds a Mongo condition without a database.
 */
package com.eldatra;

import com.eldatra.domain.ZenCondition;
import com.eldatra.domain.ZenSite;
import com.eldatra.driver.StorageBase;
import com.eldatra.driver.ZenStorageEngine;
import com.eldatra.driver.domain.LeftJoinCondition;
import com.eldatra.driver.domain.OrderVO;
import com.eldatra.driver.mongodb.MgCondition;
import com.mongodb.BasicDBObject;
import com.sylemex.mvc.WebContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Programmatic storage on Zen.getStorageEngine() in a local app on MariaDB (env dev: API
 * definitions come from table `api`), on two tables filled here: book (author_id) and author.
 */
class StorageEngineTest {

    /**
     * Taken when the class loads, before start runs; it is used only inside tests, after the app
     * is up.
     */
    private static final ZenStorageEngine engine = Zen.getStorageEngine();

    /**
     * Three columns: _id of type 9, a type 2 string and a type 1 number, named by the two %s in
     * that order.
     */
    private static final String COLUMNS = "{\"name\":\"_id\",\"type\":9,\"length\":32},{\"name\":\"%s\",\"type\":2,\"length\":32},{\"name\":\"%s\",\"type\":1}";

    @BeforeAll
    static void start() throws Exception {
        TestApp.start(Map.of("env", "dev"));
        String book = String.format(COLUMNS, "title", "pages") + ",{\"name\":\"author_id\",\"type\":2,\"length\":32}";
        // shelf.memo has no type in the notes definition. The definition rows and the api rows use
        // REPLACE, so a rerun overwrites them.
        TestApp.sql("DROP TABLE IF EXISTS book; DROP TABLE IF EXISTS author; DROP TABLE IF EXISTS item; DROP TABLE IF EXISTS shelf;"
                + "CREATE TABLE item (_id VARCHAR(32) PRIMARY KEY, name VARCHAR(32), price BIGINT);"
                + "CREATE TABLE shelf (_id CHAR(32) PRIMARY KEY, label VARCHAR(32), memo VARCHAR(32)); INSERT INTO shelf VALUES ('s1','low',NULL);"
                + "INSERT INTO item VALUES ('i1','pen',3),('i2','cup',8),('i3','hat',12);"
                + "REPLACE INTO template (template_id, app_name, content) VALUES ('_dbConfig_','notes','[{\"name\":\"book\",\"columns\":[" + book
                + "]},{\"name\":\"author\",\"columns\":[" + String.format(COLUMNS, "name", "age") + "]},"
                + "{\"name\":\"shelf\",\"columns\":[{\"name\":\"_id\",\"type\":9,\"length\":32},{\"name\":\"label\",\"type\":2,\"length\":32},{\"name\":\"memo\"}]}]'),"
                + "('_dbConfig_','shop','[{\"name\":\"item\",\"columns\":[" + String.format(COLUMNS, "name", "price") + "]}]');"
                + "REPLACE INTO api (app_name, name, type, content) VALUES "
                + "('notes','books','select','{\"name\":\"books\",\"type\":\"select\",\"tableName\":\"book\",\"order\":{\"name\":\"pages\",\"type\":-1},\"outputs\":[\"_id\",\"pages\"]}'),"
                + "('shop','items','select','{\"name\":\"items\",\"type\":\"select\",\"tableName\":\"item\",\"where\":{\"values\":[{\"column\":\"price\",\"operator\":\"Greater\"}]},\"order\":{\"name\":\"price\",\"type\":1},\"outputs\":[\"name\"]}'),"
                + "('shop','items','count','{\"name\":\"items\",\"type\":\"count\",\"tableName\":\"item\"}'),"
                + "('shop','dear','mix','{\"name\":\"dear\",\"type\":\"select\",\"api\":\"items\",\"sons\":[{\"type\":\"count\",\"api\":\"items\",\"mode\":\"1\",\"varName\":\"all\"}]}')");
        // the schema sync makes this app's tables; the other app's table is made above
        ZenEnvironment.initSchema();
        // initSchema may return before the tables exist, so these calls wait until book and author
        // can be queried.
        TestApp.awaitTable("book");
        TestApp.awaitTable("author");
        // Pages add up to 650. Author a1 has Tea and Tide, a2 has Rain, and Fog points to a9,
        // which has no author row.
        TestApp.sql("INSERT INTO book VALUES ('b1','Tea',100,'a1'),('b2','Tide',200,'a1'),('b3','Rain',300,'a2'),('b4','Fog',50,'a9');"
                + "INSERT INTO author VALUES ('a1','Ann',30),('a2','Bob',40)");
    }

    /**
     * Gives the value of one column from each row, in row order; rows without it give null.
     */
    private static List<Object> column(ZenResult result, String name) {
        return result.getListWidthMap().stream().map(row -> row.get(name)).collect(Collectors.toList());
    }

    @Test
    void leftJoinReturnsTheMatchingRowsWithTheirSource() {
        // pages > 60 leaves out Fog (50); ascending gives Tea 100, Tide 200, Rain 300. The right
        // condition keeps Ann and Bob, so each row gets its author id as _source.
        ZenCondition books = ZenConditionKit.And().greater("pages", "60").addOrder(order("pages", 1));
        ZenResult result = engine.leftJoin("book", new LeftJoinCondition("author", "author_id", "_id", books)
                .setRight(ZenConditionKit.And().in("name", List.of("Ann", "Bob"))));
        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals(List.of("Tea", "Tide", "Rain"), column(result, "title"));
        assertEquals(List.of("a1", "a1", "a2"), column(result, "_source"));

        // Descending with limit 2 keeps Rain 300 and Tide 200. The right side keeps only Bob (age
        // 40), so Tide still comes back but its _source is null.
        result = engine.leftJoin("book", new LeftJoinCondition("author", "author_id", "_id",
                ZenConditioner.And().addOrder(order("pages", -1)).limit(2)).setRight(ZenConditioner.And().eq("age", "40")));
        assertEquals(List.of("Rain", "Tide"), column(result, "title"));
        assertEquals(Arrays.asList("a2", null), column(result, "_source"));
    }

    @Test
    void selectFiltersOrdersAndLimitsTheColumns() {
        // With Or, author_id a2 matches Rain and title like "ea" matches Tea. Ascending pages
        // gives Tea, Rain, and outputs keeps only title.
        ZenResult result = engine.select("book", ZenConditionKit.Or().eq("author_id", "a2").like("title", "ea")
                .addOrder(order("pages", 1)).outputs("title"));
        assertEquals(List.of(Map.of("title", "Tea"), Map.of("title", "Rain")), result.getData());
    }

    @Test
    void countSumAndExist() {
        assertEquals(4, engine.count("book"));
        // startWith T matches Tea and Tide; notIn b1, b3 drops Tea, which leaves 1.
        assertEquals(1, engine.count("book", ZenConditionKit.And().startWith("title", "T").notIn("_id", List.of("b1", "b3"))));
        assertEquals(650, engine.sum("pages", "book"));
        // a1's books are Tea 100 and Tide 200, which gives 300.
        assertEquals(300, engine.sum("pages", "book", ZenConditionKit.And().eq("author_id", "a1")));
        assertTrue(engine.exist("book", "b4"));
        assertFalse(engine.exist("book", "b9"));
    }

    @Test
    void getByIdAndByCondition() {
        assertEquals("Rain", engine.get("book", "b3").get("title"));
        assertEquals("b2", engine.get("book", ZenConditionKit.And().endWith("title", "de")).get("_id"));
    }

    @Test
    void updateAndDeleteChangeTheMatchingRows() throws Exception {
        // Two extra authors of the same age let the test check that the update hits only the row
        // matching _id a5.
        TestApp.sql("INSERT INTO author VALUES ('a5','Cy',20),('a6','Dee',20)");
        // age is sent as the string "21" and read back as 21L, the Long of a type 1 column.
        ZenData data = ZenData.create("age", "21");
        data.put("name", "Cyd");
        assertTrue(engine.update("author", data, ZenConditionKit.And().eq("_id", "a5")).isSuccess());
        assertEquals(Map.of("_id", "a5", "name", "Cyd", "age", 21L), engine.get("author", "a5").getData());
        assertEquals(20L, engine.get("author", "a6").get("age"));
        // a column without a type in the schema is left out of the update
        assertTrue(engine.update("shelf", ZenData.create("label", "top").put("memo", "m"), ZenConditionKit.And().eq("_id", "s1")).isSuccess());
        assertEquals("top", engine.get("shelf", "s1").get("label"));
        // Deleting a5 and a6 puts the author count back at 2 for the other tests.
        assertTrue(engine.delete("author", ZenConditionKit.And().in("_id", List.of("a5", "a6"))).isSuccess());
        assertEquals(2, engine.count("author"));
    }

    @Test
    void listWithPageOfATableAndOfAnApi() {
        // pages < 250 matches Tea, Tide and Fog, so total is 3. Descending with limit 2, the list
        // holds only Tide 200 and Tea 100.
        ZenResult page = engine.listWithPage("book", ZenConditionKit.And().lesser("pages", "250").addOrder(order("pages", -1)).limit(2));
        assertEquals(3L, page.get("total"));
        // The list is wrapped in a ZenResult so that the column helper can read it.
        assertEquals(List.of("Tide", "Tea"), column(ZenResult.success().setData(page.get("list")), "title"));

        // gt_pages=60 and author_id=a1 leave Tea and Tide, total 2. The API orders by pages
        // descending, and size 1 returns only b2 with its outputs _id and pages. lk_nothing names
        // no column of book.
        ZenData data = ZenData.create("gt_pages", "60");
        data.put("author_id", "a1");
        data.put("lk_nothing", "x");
        data.put("size", "1");
        page = engine.listWithPage("select/books", data, null);
        assertEquals(2L, page.get("total"));
        assertEquals(List.of(Map.of("_id", "b2", "pages", 200L)), page.get("list"));
    }

    @Test
    void selectByIdsAndByTheIdsOfSourceRows() {
        // a7 has no row. The names come back as Ann, Bob, not in the a2, a1 order of the array.
        assertEquals(List.of("Ann", "Bob"), column(engine.selectByIds("author", new String[]{"a2", "a1", "a7"}), "name"));

        ZenResult source = engine.select("book", ZenConditionKit.And().greater("pages", "60").addOrder(order("pages", 1)));
        // The source is Tea (a1), Tide (a1), Rain (a2). Each author row found carries a source
        // row's _id as _source, plus the title taken from it. a1 appears once, with b2.
        ZenResult result = engine.selectByIds("author", "author_id", source, new String[]{"title"});
        assertEquals(List.of("b2", "b3"), column(result, "_source"));
        assertEquals(List.of("Tide", "Rain"), column(result, "title"));
    }

    @Test
    void executeWithDailyRunsAnotherAppsApisAndMixes() {
        // The items API runs for app shop: price > 5, ascending, gives cup 8 and hat 12, with only
        // name in the output.
        ZenResult rows = engine.executeWithDaily("select/items", ZenData.create("price", "5"), null, "shop");
        assertEquals(List.of("cup", "hat"), column(rows, "name"));
        // The count API has no where, so it counts all 3 items.
        assertEquals(3L, engine.executeWithDaily("count/items", new ZenData(), null, "shop").getData());

        // each step of a mix runs for the app of the request's site
        ZenSite site = new ZenSite(null);
        // The site's app is shop, which the mix steps use through the current WebContext.
        site.setApp("shop");
        WebContext context = new WebContext(null, null);
        context.setZenSite(site);
        WebContext.set(context);
        // With price 10 the main step lists only hat. The son, a count, is stored under varName
        // all as 3.
        ZenResult mix = engine.executeWithDaily("mix/dear", ZenData.create("price", "10"), null, "shop");
        assertEquals(Map.of("all", 3L, "data", List.of(Map.of("name", "hat"))), mix.getData());

        ZenEnvironment.set("env", "online");
        // Under env online, executeWithDaily answers with a failure; the next line puts dev back.
        assertFalse(engine.executeWithDaily("count/items", new ZenData(), null, "shop").isSuccess());
        ZenEnvironment.set("env", "dev");
    }

    @Test
    void mongoConditionsRenderTypedByTheTable() {
        // setTable lets the values be typed from the author columns: "40" renders as the number
        // 40. startWith and endWith become anchored regexes, and like becomes an unanchored one.
        ZenCondition condition = new MgCondition("OR").eq("age", "40").startWith("name", "A\"n").endWith("name", "n")
                .in("_id", List.of("a1")).like("name", "n").setTable("author");
        // An anonymous StorageBase subclass gives the test a method that calls conditionToBson.
        BasicDBObject bson = new StorageBase() {
            BasicDBObject bson() {
                return conditionToBson(condition);
            }
        }.bson();
        assertEquals(BasicDBObject.parse("{$or:[{age:{$eq:40}},{name:{$regex:'^A\"n'}},{name:{$regex:'n$'}},"
                + "{_id:{$in:['a1']}},{name:{$regex:'n'}}]}"), bson);
    }

    /**
     * In these tests type 1 sorts ascending and -1 descending.
     */
    private static OrderVO order(String name, int type) {
        OrderVO order = new OrderVO();
        order.setName(name);
        order.setType(type);
        return order;
    }
}
