/*
 * Each call to start copies example/ into a new temp folder and rewrites its app.properties with
 * the jdbc URL and the given settings. Unless db is sqlite, it loads zen.sql and setup.sql into
 * the database. It then points user.dir at the copy, picks a free port and calls Zen.start. Tests
 * use the static sql and awaitTable helpers on the shared database, and the instance send, get and
 * post methods to reach the app over HTTP.
 */
package com.eldatra;

import com.example.notes.Main;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * Starts the example app through Zen.start in a home folder of its own (a copy of example/ with
 * the given settings over its app.properties) and talks HTTP to it.
 */
public class TestApp {

    /**
     * The jdbc system property, if set, replaces the default MariaDB URL; sql connects as user zen
     * with password zen.
     */
    public static final String JDBC = System.getProperty("jdbc", "jdbc:mariadb://127.0.0.1:3306/zen");

    /**
     * One client is shared by every TestApp.
     */
    private static final HttpClient client = HttpClient.newHttpClient();

    /**
     * The copied home folder; tests write templates and configs into it and SQLite tests open
     * notes.db there.
     */
    public final Path home;

    public final int port;

    private TestApp(Path home, int port) {
        this.home = home;
        this.port = port;
    }

    /**
     * Copies example/ to a new home folder, lays the settings over its app.properties, loads the
     * platform schema and the example's table definition into MariaDB, and starts the app.
     */
    public static TestApp start(Map<String, String> settings, String... args) throws Exception {
        Path example = Paths.get("example").toAbsolutePath();
        Path home = Files.createTempDirectory("zen-app");
        // Only regular files are copied, and each file's parent folders are made as it is copied,
        // so empty folders are not recreated.
        for (Path file : Files.walk(example).filter(Files::isRegularFile).collect(Collectors.toList())) {
            Path target = home.resolve(example.relativize(file).toString());
            Files.createDirectories(target.getParent());
            Files.copy(file, target);
        }
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(home.resolve("app.properties").toFile())) {
            props.load(in);
        }
        // jdbc is set before the settings are laid over, so a setting can replace it.
        props.setProperty("jdbc", JDBC);
        props.putAll(settings);
        try (FileOutputStream out = new FileOutputStream(home.resolve("app.properties").toFile())) {
            props.store(out, null);
        }
        // With sqlite no MariaDB script runs; the tables come from the app's own definition.
        if (!"sqlite".equals(props.getProperty("db"))) {
            sql(new String(TestApp.class.getResourceAsStream("/zen.sql").readAllBytes(), StandardCharsets.UTF_8));
            sql(Files.readString(example.resolve("setup.sql")));
        }
        // Set before Zen.start, so the app, which runs in this JVM, sees the copy as its working
        // folder.
        System.setProperty("user.dir", home.toString());
        int port;
        // Binding port 0 gets a free port from the OS; the socket is closed again so that the app
        // can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Zen.start(args, "notes", port, Main.class);
        return new TestApp(home, port);
    }

    /**
     * Runs the statements of a script (split on ';') on the test database.
     */
    public static void sql(String script) throws SQLException {
        try (Connection connection = DriverManager.getConnection(JDBC, "zen", "zen");
             Statement statement = connection.createStatement()) {
            // Pieces that are blank, or hold only -- comment lines, are skipped, such as the empty
            // tail after the last ';'.
            for (String sql : script.split(";")) {
                if (!sql.replaceAll("(?m)^--.*$", "").isBlank()) statement.execute(sql);
            }
        }
    }

    /**
     * Waits until the schema sync has made the table, at most ten seconds.
     */
    public static void awaitTable(String table) throws Exception {
        // 100 tries 100 ms apart give the ten seconds.
        for (int i = 0; i < 100; i++) {
            try {
                // Any SQLException here counts as "table not there yet".
                sql("SELECT 1 FROM `" + table + "` LIMIT 1");
                return;
            } catch (SQLException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("table " + table + " was not created");
    }

    public HttpResponse<String> send(String method, String path, Map<String, String> form, String... headers) throws IOException, InterruptedException {
        // Values are URL-encoded as UTF-8; keys are sent as given. An empty form gives an empty
        // body.
        String body = form.entrySet().stream()
                .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/x-www-form-urlencoded");
        // headers are name, value pairs in turn, as HttpRequest.Builder.headers takes them.
        if (headers.length > 0) request.headers(headers);
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public String get(String path, String... headers) throws IOException, InterruptedException {
        return send("GET", path, Map.of(), headers).body();
    }

    public String post(String path, Map<String, String> form, String... headers) throws IOException, InterruptedException {
        return send("POST", path, form, headers).body();
    }
}
