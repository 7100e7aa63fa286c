/*
 * Runs the app in multi-site mode with env daily and the private domain sites.test, and creates
 * sites A and B owned by one fresh uid. Each site gets its own index.htm template, and A's
 * template carries block data. A shared notes page pages/about.scul is also stored, along with a
 * greeting setting at app level with a site-level override for A. Page requests choose the site
 * from the Host header, either "<site name>.sites.test" or a site's own domain, and fall back to
 * the app's res/ files when no site matches. Direct ConfigKit calls read the site from WebContext,
 * which inSite sets on the test thread. Sites, templates and settings are static and shared, so
 * several tests change state that others read: B's domain, env and B's greeting.
 */
package com.eldatra;

import com.eldatra.domain.ZenMessageType;
import com.eldatra.domain.ZenRole;
import com.eldatra.domain.ZenSite;
import com.eldatra.domain.ZenUser;
import com.eldatra.kit.ConfigKit;
import com.eldatra.kit.MessageKit;
import com.eldatra.kit.MessageMode;
import com.eldatra.kit.SiteKit;
import com.eldatra.kit.TagKit;
import com.eldatra.kit.driver.ConfigOptionVO;
import com.eldatra.kit.driver.OptionValue;
import com.sylemex.kit.StringKit;
import com.sylemex.mvc.WebContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The example app in multi-site mode (env daily) with two sites A and B, found by the Host of
 * each request.
 */
class MultiSiteTest {

    private static TestApp app;
    private static ZenSite a, b;
    /**
     * The owner and member id used across the tests.
     */
    private static final String uid = StringKit.objectId();

    static {
        // lets TestApp's HTTP client send the Host of a site (read once, before the client is made)
        System.setProperty("jdk.httpclient.allowRestrictedHeaders", "host");
    }

    @BeforeAll
    static void start() throws Exception {
        app = TestApp.start(Map.of("env", "daily", "privateDomain", "sites.test"), "multi");
        a = SiteKit.create(null, "Alpha", "notes", uid, 1L);
        b = SiteKit.create("notes", "Beta", uid, 1L);
        // %s is filled with the site letter, #(site.title) prints the title, #config(greeting)
        // prints the setting for the current env, and #block(hero) reads the hero key of the
        // template's data.
        String page = "<head></head><body>%s #(site.title) #config(greeting) #block(hero)</body>";
        TestApp.sql("INSERT INTO template(template_id, app_name, daily_content, data) VALUES "
                + "('index.htm', '" + a.getId() + "', '" + page.formatted("A") + "', '{\"hero\":\"Hi A\"}'), "
                + "('index.htm', '" + b.getId() + "', '" + page.formatted("B") + "', NULL)");
        // REPLACE overwrites an existing row for this template, so a rerun on the same database
        // does not collide.
        TestApp.sql("REPLACE INTO template(template_id, app_name, daily_content, data) VALUES "
                + "('pages/about.scul', 'notes', '<head></head><body>About #block(intro)</body>', '{\"intro\":\"plain\"}')");
        ConfigKit.addByApp("notes", "greeting", "Greeting", 0);
        // One value per env: daily, pre and online.
        ConfigKit.setByApp("notes", "greeting", value("app-d", "app-p", "app-o"));
        ConfigKit.addBySite(a.getId(), "greeting", "Greeting", 0);
        ConfigKit.setBySite(a.getId(), "greeting", value("a-d", "a-p", "a-o"));
    }

    /**
     * Builds the per-env value that setByApp and setBySite store.
     */
    private static OptionValue value(String daily, String pre, String online) {
        OptionValue value = new OptionValue();
        value.setDaily(daily);
        value.setPre(pre);
        value.setOnline(online);
        return value;
    }

    private static String page(String path, String host) throws Exception {
        return app.get(path, "Host", host);
    }

    /** The context a request on this site's Host gets. */
    private static void inSite(ZenSite site) {
        // A context with no request, carrying only the site, which is all ConfigKit.get needs
        // here.
        WebContext.set(new WebContext(null, null));
        WebContext.get().setZenSite(site);
    }

    /**
     * Runs a single-value query and returns the first column of its only row.
     */
    private static long count(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(TestApp.JDBC, "zen", "zen");
             ResultSet rs = c.createStatement().executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    void eachHostRendersItsSitePage() throws Exception {
        // A has its own greeting, so daily picks a-d. The hero block prints nothing in a plain
        // .htm page, which leaves "a-d " before </body>.
        assertEquals("<head></head><body>A Alpha a-d </body>", page("/index.htm", a.getName() + ".sites.test"));
        // B has no site greeting, so the app's daily value app-d is used.
        assertEquals("<head></head><body>B Beta app-d </body>", page("/index.htm", b.getName() + ".sites.test"));
        TestApp.sql("DELETE FROM site WHERE domain='www.beta.test'");
        TestApp.sql("UPDATE site SET domain='www.beta.test' WHERE _id='" + b.getId() + "'");
        assertTrue(page("/index.htm", "www.beta.test").contains("B Beta"));
        // without a site the app's engine reads res/
        Files.writeString(app.home.resolve("res/index.htm"), "app page");
        assertEquals("app page", page("/index.htm", "127.0.0.1"));
    }

    @Test
    void sculPagesCarryTheInjectedData() throws Exception {
        // The _skin path renders A's index.htm as a scul page. It inserts the scul.js script,
        // writes the template data as var sculData before </head>, turns each block into a
        // template element and appends the J_scul div before </body>.
        String skin = page("/_skin/" + a.getId() + "/index.scul", a.getName() + ".sites.test");
        assertTrue(skin.contains("cms/js/scul.js\"></script>"), skin);
        assertTrue(skin.contains("var sculData={\"hero\":\"Hi A\"};</script></head>"), skin);
        assertTrue(skin.contains("<template id=\"hero\">Hi A</template><div id=\"J_scul\"></div></body>"), skin);
        // An app-level scul page on B's host gets the data stored with that page, not B's.
        String plain = page("/pages/about.scul", b.getName() + ".sites.test");
        assertTrue(plain.contains("var sculData={\"intro\":\"plain\"};"), plain);
        assertTrue(plain.contains("About <template id=\"intro\">plain</template>"), plain);
    }

    @Test
    void siteConfigOverridesTheAppsAndTheEnvPicksTheValue() {
        inSite(SiteKit.get(a.getId()));
        assertEquals("a-d", ConfigKit.get("greeting"));
        // The same site setting yields the value for the env currently set: a-p for pre, a-o for
        // online.
        ZenEnvironment.set("env", "pre");
        assertEquals("a-p", ConfigKit.get("greeting"));
        ZenEnvironment.set("env", "online");
        assertEquals("a-o", ConfigKit.get("greeting"));
        inSite(b);
        // B still falls back to the app value, taking the online one while env is online.
        assertEquals("app-o", ConfigKit.get("greeting"));
        // Restored to daily because later page checks expect daily values.
        ZenEnvironment.set("env", "daily");
        // Adding a key the site already has returns false.
        assertFalse(ConfigKit.addBySite(a.getId(), "greeting", "again", 0));
    }

    @Test
    void groupsAndRemoval() throws Exception {
        ConfigOptionVO red = new ConfigOptionVO();
        red.setKey("color");
        red.setValue("red");
        // An app-level group holding one key/value option.
        ConfigKit.setByApp("notes", "theme", List.of(red));
        ConfigKit.addBySite(b.getId(), "theme", "Theme", 1);
        inSite(SiteKit.get(b.getId()));
        // With the group enabled on B, get with a group and key reads the option value red.
        assertEquals("red", ConfigKit.get("theme", "color"));
        ConfigKit.removeByApp("notes", "theme");
        // Removing the group from the app leaves none visible, even though B had added it.
        assertNull(ConfigKit.getGroup("theme"));

        ConfigKit.addBySite(b.getId(), "greeting", "Greeting", 0);
        ConfigKit.setBySite(b.getId(), "greeting", value("b-d", "b-p", "b-o"));
        assertTrue(page("/index.htm", b.getName() + ".sites.test").contains("b-d"));
        // With B's own greeting removed, its page falls back to app-d.
        ConfigKit.removeBySite(b.getId(), "greeting");
        assertTrue(page("/index.htm", b.getName() + ".sites.test").contains("app-d"));
    }

    @Test
    void adminsAndRoles() {
        assertTrue(SiteKit.setAdmin(a.getId(), uid));
        assertTrue(SiteKit.isAdmin(uid, a.getId()));
        // An admin's role is the sum of the values of positions 1 and 3.
        assertEquals(TagKit.getPositionValue(1) + TagKit.getPositionValue(3), SiteKit.getRole(uid, a.getId()));
        assertEquals(1, ((List<?>) SiteKit.selectUsersByRole(a.getId(), ZenRole.ADMIN).getData()).size());
        assertTrue(SiteKit.removeAdmin(a.getId(), uid));
        assertFalse(SiteKit.isAdmin(uid, a.getId()));
        // A uid that is not a member of the site cannot be made admin and has role 0.
        assertFalse(SiteKit.setAdmin(a.getId(), "stranger"));
        assertEquals(0L, SiteKit.getRole("stranger", a.getId()));

        assertTrue(SiteKit.setUserTag(uid, b.getId(), TagKit.set(5).add(-1)));
        // After this call the role equals position 5's value alone, and passing -5 below brings it
        // back to 0.
        assertEquals(TagKit.getPositionValue(5), SiteKit.getRole(uid, b.getId()));
        assertEquals(List.of(b.getId()), SiteKit.selectByUidWithTag("notes", uid, 5).stream().map(ZenSite::getId).toList());
        assertTrue(SiteKit.setUserTag(uid, b.getId(), -5));
        assertEquals(0L, SiteKit.getRole(uid, b.getId()));
    }

    @Test
    void membersVisitsDevicesAndDrop() throws Exception {
        ZenSite site = SiteKit.create(null, "Gamma", "notes", uid, 1L);
        TestApp.sql("INSERT INTO template(template_id, app_name, daily_content) VALUES ('index.htm', '" + site.getId() + "', 'G #(site.title)')");
        assertEquals("Gamma", SiteKit.getByName(site.getName()).getTitle());
        String other = StringKit.objectId();
        assertTrue(SiteKit.addUser(other, site, 0L));
        List<ZenUser> members = SiteKit.selectBySiteId(site.getId(), 0);
        assertEquals(2, members.size());
        assertEquals(2, SiteKit.countBySiteId(site.getId()));
        assertEquals(0, SiteKit.selectBySiteId(site.getId(), 1).size());
        // uid is a member of A, B and Gamma, hence 3; Delta has a different owner.
        assertEquals(3, SiteKit.selectSitesByUid("notes", uid).size());

        // The 2 ms pause makes the visit's time differ from that of the rows just written, so A
        // comes out as the latest site.
        Thread.sleep(2);
        SiteKit.updateVisit(uid, a.getId());
        assertEquals(a.getId(), SiteKit.getLastSite("notes", uid, 1).getId());
        SiteKit.updateUserDeviceId(other, site.getId(), "dev-1");
        SiteKit.updateUserAliasId(other, site.getId(), "alias-1");
        assertEquals("dev-1", SiteKit.getUserDeviceId(other, site.getId()));
        // The alias is stored in the alias_id column of the member row.
        assertEquals(1, count("SELECT count(*) FROM user_site WHERE alias_id='alias-1' AND uid='" + other + "'"));
        // Quitting removes the member row, taking the count from 2 to 1.
        SiteKit.quit(other, site.getId());
        assertEquals(1, SiteKit.countBySiteId(site.getId()));

        assertEquals("G Gamma", page("/index.htm", site.getName() + ".sites.test"));
        // Dropping removes the site row and its member rows, and its Host no longer renders it.
        SiteKit.drop(site);
        assertFalse(page("/index.htm", site.getName() + ".sites.test").contains("Gamma"));
        assertEquals(0, count("SELECT count(*) FROM site WHERE _id='" + site.getId() + "'"));
        assertEquals(0, SiteKit.countBySiteId(site.getId()));
    }

    @Test
    void anAdminMovesTheSiteToANewDomain() throws Exception {
        String owner = StringKit.objectId();
        ZenSite site = SiteKit.create(null, "Delta", "notes", owner, 1L);
        TestApp.sql("INSERT INTO template(template_id, app_name, daily_content) VALUES ('index.htm', '" + site.getId() + "', 'D #(site.title)')");
        // The owner is not yet an admin, so this call does not move the site.
        SiteKit.changeDomain("www.delta.test", site.getId(), owner);
        assertFalse(page("/index.htm", "www.delta.test").contains("Delta"));
        SiteKit.setAdmin(site.getId(), owner);
        SiteKit.changeDomain("www.delta.test", site.getId(), owner);
        assertEquals("D Delta", page("/index.htm", "www.delta.test"));
        // Moving again releases the old domain, as the last check shows.
        SiteKit.changeDomain("delta.example.org", site.getId(), owner);
        assertEquals("D Delta", page("/index.htm", "delta.example.org"));
        assertFalse(page("/index.htm", "www.delta.test").contains("Delta"));
    }

    @Test
    void messagesGoToTheTableWithTheSite() throws Exception {
        inSite(a);
        // Messages are stored with the site taken from the context set by inSite(a).
        String where = "SELECT count(*) FROM message WHERE site_id='" + a.getId() + "'";
        assertTrue(MessageKit.create("hello", ZenMessageType.API).to(uid).from("me").send());
        // One send to two recipients adds one row, not two, which gives 2 rows with the first
        // send.
        assertTrue(MessageKit.create("again", ZenMessageType.API, "t1").to(List.of(uid, "x")).send(7));
        assertEquals(2, count(where));
        // A weekly message with no relate id is refused, and so is one without recipients.
        assertFalse(MessageKit.create("weekly", ZenMessageType.API).to(uid).send(MessageMode.WEEKLY, 1));
        assertFalse(MessageKit.create("nobody", ZenMessageType.API).send());
        assertTrue(MessageKit.create("weekly", ZenMessageType.API).to(uid).setRelateId("r1").send(MessageMode.WEEKLY, 1));
        // The weekly send is stored with mode 1, the given relate id, type 2 for API and the
        // recipients as a JSON array.
        assertEquals(1, count(where + " AND `mode`=1 AND relate_id='r1' AND `type`=2 AND `to`='[\"" + uid + "\"]'"));
        assertEquals(3, count(where));
    }
}
