/*
 * Starts the app as a local app on MariaDB (reached by TestApp.JDBC as zen/zen) after dropping the
 * label table, then empties the user table. Schema sync is driven by rewriting the _dbConfig_
 * template and calling ZenEnvironment.initSchema, and the result is read back from
 * information_schema. The root user comes from the rootInit cache entry. Users are created, found,
 * tagged and changed through ZenUserKit and its cache. ZenCache is checked in its in-process form,
 * and a login through ZenDingUtil is checked by sending its cookies. Schema changes and root
 * creation finish after initSchema returns, so those checks go through Await.value with a supplier
 * that yields null until the expected state is seen.
 */
package com.eldatra;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.eldatra.dal.IUserMapper;
import com.eldatra.dal.UserMapper;
import com.eldatra.domain.ZenUser;
import com.eldatra.util.ZenDingUtil;
import com.sylemex.kit.StringKit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The example app as a local app on MariaDB: schema sync, the root user from rootInit, users
 * through ZenUserKit, and the in-process cache.
 */
class LocalUsersTest {

    private static TestApp app;

    @BeforeAll
    static void start() throws Exception {
        // Dropped before start so the label table is absent and labelColumns returns an empty
        // string until the sync creates it.
        TestApp.sql("DROP TABLE IF EXISTS label");
        app = TestApp.start(Map.of());
        // Emptied after start, so no root user exists until rootInit makes one.
        TestApp.sql("DELETE FROM user");
        TestApp.awaitTable("note");
    }

    /**
     * Returns "name type" pairs in column order, joined by commas, for example "_id char(32),name
     * varchar(40)"; it returns an empty string while the table does not exist.
     */
    private static String labelColumns() throws Exception {
        try (Connection connection = DriverManager.getConnection(TestApp.JDBC, "zen", "zen");
             ResultSet rs = connection.createStatement().executeQuery("SELECT COLUMN_NAME, COLUMN_TYPE FROM information_schema.COLUMNS"
                     + " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = 'label' ORDER BY ORDINAL_POSITION")) {
            List<String> columns = new ArrayList<>();
            while (rs.next()) columns.add(rs.getString(1) + " " + rs.getString(2));
            return String.join(",", columns);
        }
    }

    /**
     * Overwrites the schema definition with a note table and a label table whose columns are _id
     * followed by the given fragment, so the fragment must begin with a comma, and then asks for a
     * schema sync.
     */
    private static void defineLabel(String columns) throws Exception {
        TestApp.sql("UPDATE template SET content = '[{\"name\": \"note\", \"columns\": [{\"name\": \"_id\", \"type\": 9, \"length\": 32}]},"
                + " {\"name\": \"label\", \"columns\": [{\"name\": \"_id\", \"type\": 9}" + columns + "]}]' WHERE template_id = '_dbConfig_'");
        ZenEnvironment.initSchema();
    }

    @Test
    void schemaSyncCreatesAddsAndRetypesColumns() throws Exception {
        // Type 2 with length 40 becomes varchar(40), and _id of type 9 with no length becomes
        // char(32) here.
        defineLabel(", {\"name\": \"name\", \"type\": 2, \"length\": 40}");
        Await.value(() -> labelColumns().isEmpty() ? null : true);
        assertEquals("_id char(32),name varchar(40)", labelColumns());

        // Widening name to 80 and adding hits (type 1) alters the existing table: name is retyped
        // in place and hits, a bigint(20), is appended after it.
        defineLabel(", {\"name\": \"name\", \"type\": 2, \"length\": 80}, {\"name\": \"hits\", \"type\": 1}");
        // Polls until hits shows up, then compares the whole column list.
        assertEquals("_id char(32),name varchar(80),hits bigint(20)",
                Await.value(() -> labelColumns().contains("hits") ? labelColumns() : null));
    }

    private JSONObject mine(String uid, String ukey) throws Exception {
        // Sends the user id and key as Uid and Ukey headers; an accepted pair gives success, and a
        // refused one gives action gologin.
        return JSON.parseObject(app.get("/select/mine.json", "Uid", uid, "Ukey", ukey));
    }

    @Test
    void rootIsMadeFromRootInitAndGetsItsNewPassword() throws Exception {
        // The rootInit cache entry holds the password initSchema gives the root user.
        ZenCache.set("rootInit", "first-pw");
        ZenEnvironment.initSchema();
        ZenUser root = Await.value(() -> ZenUserKit.i().getByName("root"));
        assertEquals("first-pw", root.getPwd());
        // a login: the password matches, a key is issued, the key opens an API that needs a user
        String ukey = ZenUserKit.i().updateUkey(root.getUid()).getUkey();
        assertTrue(mine(root.getUid(), ukey).getBooleanValue("success"));

        // A second rootInit changes the existing root's password rather than making another root.
        ZenCache.set("rootInit", "second-pw");
        ZenEnvironment.initSchema();
        // the new password turns the old key out
        Await.value(() -> "gologin".equals(mine(root.getUid(), ukey).getString("action")) ? true : null);
        assertEquals("second-pw", ZenUserKit.i().getByName("root").getPwd());
        // The entry is removed once used.
        assertNull(ZenCache.get("rootInit"));
    }

    /**
     * Inserts a user with a fresh object id, the nick name + "-nick" and the given mobile and tag,
     * and returns it so callers have the uid.
     */
    private static ZenUser user(String name, String mobile, long tag) {
        ZenUser user = new ZenUser();
        user.setUid(StringKit.objectId());
        user.setUsername(name);
        user.setNick(name + "-nick");
        user.setMobile(mobile);
        user.setTag(tag);
        ZenUserKit.i().insert(user);
        return user;
    }

    @Test
    void usersAreStoredFoundAndChanged() throws Exception {
        IUserMapper users = ZenUserKit.i();
        // Other tests insert users too, so the count is checked relative to this value.
        long count = users.count();
        String uid = user("ann", "13800000001", 4L).getUid();
        assertEquals(count + 1, users.count());
        assertTrue(users.exist(uid));

        assertEquals("ann-nick", ZenUserKit.nick(uid));
        // Written behind the app's back; the next read still returns the old nick because
        // ZenUserKit serves it from its cache.
        TestApp.sql("UPDATE user SET nick = 'behind' WHERE _id = '" + uid + "'");
        assertEquals("ann-nick", ZenUserKit.nick(uid), "served from the cache");
        // Changes made through the mapper do reach ZenUserKit.get, as the combined string below
        // shows.
        users.updateNick("Annie", uid);
        users.updateEmail("ann@example.org", uid);
        users.updateUionId("wx-ann", uid);
        ZenUser ann = ZenUserKit.get(uid);
        assertEquals("Annie ann@example.org wx-ann", ann.getNick() + " " + ann.getEmail() + " " + ann.getUnionId());

        assertEquals(uid, users.getByName("ann").getUid());
        // Tag 4 matches position 3 but not 4, and after setTag with 8, position 4 matches, so in
        // these cases position n reads as the value 2^(n-1).
        assertEquals(uid, users.getByMobile("13800000001", 3).getUid());
        assertNull(users.getByMobile("13800000001", 4), "tag position 4 is not set");
        users.setTag(uid, 8L);
        assertEquals(uid, users.getByUnionId("wx-ann", 4).getUid());
        // "nni" matches only the nick "Annie", not the username "ann", so search looks at nicks.
        assertTrue(users.search("nni", 10).stream().anyMatch(u -> u.getUid().equals(uid)));
        assertTrue(users.select(0, 100).stream().anyMatch(u -> u.getUid().equals(uid)));

        String ukey = users.updateUkey(uid).getUkey();
        // Changing the password also replaces the key, so an old key stops working.
        users.changePassword(uid, "pw2");
        assertEquals("pw2", ZenUserKit.get(uid).getPwd());
        assertNotEquals(ukey, ZenUserKit.get(uid).getUkey());

        // Deleting removes both the row and the cached copy.
        users.delete(uid);
        assertFalse(users.exist(uid));
        assertNull(ZenUserKit.get(uid));
    }

    private static ZenResult rows(String uid) {
        // Two mutable rows, one for a real user and one for the unknown id "nobody", so that a
        // nick can be added or a row removed in place.
        return ZenResult.success().setData(new ArrayList<>(List.of(new HashMap<>(Map.of("userId", uid)), new HashMap<>(Map.of("userId", "nobody")))));
    }

    @Test
    void selectByUidsAddsNicks() {
        String uid = user("bob", null, 0L).getUid();
        // ZenUserKit keeps both rows and adds a nick only to the known one.
        ZenResult kept = ZenUserKit.selectByUids(rows(uid));
        assertEquals(2, kept.getList().size());
        assertEquals("bob-nick", ((Map<?, ?>) kept.getList().get(0)).get("nick"));
        // UserMapper drops the rows of unknown users
        assertEquals(List.of(Map.of("userId", uid, "nick", "bob-nick")), UserMapper.selectByUids(rows(uid)).getList());
    }

    @Test
    void localAppsCacheInProcessWithExpiry() throws Exception {
        // For a local app the value is held in process; in OnlineCacheTest the same third argument
        // of 1 leaves memcached with 59 or 60 seconds.
        ZenCache.set("cached-item", Map.of("n", "one"), 1);
        assertEquals("one", ZenCache.get("cached-item", Map.class).get("n"));
        ZenCache.remove("cached-item");
        assertNull(ZenCache.get("cached-item"));
        ZenCache.set("cached-item", "two");
        // getWithClean returns the value and removes it, so the next get is null.
        assertEquals("two", ZenCache.getWithClean("cached-item"));
        assertNull(ZenCache.get("cached-item"));

        ZenCache.setToUnit("unit-item", "unit", 1);
        assertEquals("unit", ZenCache.getFromUnit("unit-item"));
        // The unit entry set with 1 expires while Await waits.
        Await.value(() -> ZenCache.getFromUnit("unit-item") == null ? true : null);
        ZenCache.setToUnit("unit-item", "again");
        assertEquals("again", ZenCache.getFromUnitWithClean("unit-item"));
        assertNull(ZenCache.getFromUnit("unit-item"));
    }

    @Test
    void dingLoginSetsTheCookiesThatLogInRequests() throws Exception {
        String uid = StringKit.objectId();
        // A user with the key k3 written straight into the table, without the mapper.
        TestApp.sql("INSERT INTO user (_id, nick, ukey) VALUES ('" + uid + "', 'Dee', 'k3')");
        // checkLogin with checkId c1 finds the user under the unit cache key "dingLogin-c1".
        ZenCache.setToUnit("dingLogin-c1", ZenUserKit.get(uid));
        ZenResult login = ZenDingUtil.checkLogin(ZenData.create("checkId", "c1"));
        // Joins the cookies in Cookie-header form, "name=value; name=value".
        String cookies = login.getCookies().stream().map(c -> c.name() + "=" + c.value()).collect(Collectors.joining("; "));
        assertTrue(JSON.parseObject(app.get("/select/mine.json", "Cookie", cookies)).getBooleanValue("success"));
        // A second check with the same id fails, so the entry is used up by the first.
        assertFalse(ZenDingUtil.checkLogin(ZenData.create("checkId", "c1")).isSuccess());
    }
}
