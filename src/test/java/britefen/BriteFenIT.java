/*
 * Integration test that runs the built BriteFen.jar inside the stub Minecraft server, against a
 * Python TeamSpeak stub and a local MySQL database. It drives both processes by writing lines to
 * their stdin and waiting for lines on their stdout. The tests run in name order and share state:
 * the database, a temp server folder and the two Console processes set up in start. Each test
 * relies on what earlier ones joined, verified or broke, and database checks poll through select.
 */
package britefen;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;
import org.yaml.snakeyaml.Yaml;

/**
 * Name order is required: test5, for example, needs the verification that test4 performed.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BriteFenIT {

    /**
     * await blocks on readLine with no timeout of its own, so this rule is what ends a test whose
     * expected line never comes.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(60);
    static Statement db;
    static Path folder;
    static Console ts;
    static Console mc;

    @BeforeClass
    public static void start() throws Exception {
        db = DriverManager.getConnection("jdbc:mysql://localhost/localhost", "localhost", "Password").createStatement();
        // Dropping the plugin's tables makes each run start from an empty database.
        db.execute("DROP TABLE IF EXISTS McTsDaten, TsActionPoints");
        // The temp folder under target serves as the server directory, and the stub loads the jar
        // from its plugins folder.
        folder = Files.createTempDirectory(Paths.get("target"), "server");
        Files.copy(Paths.get("target/BriteFen.jar"), Files.createDirectory(folder.resolve("plugins")).resolve("BriteFen.jar"));
        // The Minecraft stub starts only after the TeamSpeak stub prints [ready], so the plugin
        // finds TeamSpeak up when it enables.
        ts = new Console(null, "python3", "stubs/ts3server.py", "Bot-Channel");
        ts.await("[ready]");
        // The path is absolute because the process's working directory is the temp folder.
        mc = new Console(folder.toFile(), new File("stubs/minecraft-server").getAbsolutePath());
    }

    @AfterClass
    public static void stop() {
        mc.process.destroy();
        ts.process.destroy();
    }

    /**
     * Polls up to 50 times, 200 ms apart (about 10 s), because the plugin writes to the database
     * asynchronously. It returns the first column of the first row, or null if no row appears.
     */
    static String select(String sql) throws Exception {
        for (int i = 0; i < 50; i++, Thread.sleep(200)) {
            try (ResultSet row = db.executeQuery(sql)) {
                if (row.next()) {
                    return row.getString(1);
                }
            }
        }
        return null;
    }

    @Test
    public void test1Enable() throws Exception {
        // The order of these awaits matters: await consumes every line up to its match and never
        // goes back.
        ts.await("[server] BriteFen-Bot is online!");
        ts.await("[move] ServerBot -> Bot-Channel");
        mc.await("[Server] Enabled BriteFen");
        Map<?, ?> config = new Yaml().load(Files.newInputStream(folder.resolve("plugins/BriteFen/config.yml")));
        // The stub config writes each path as one flat key, so this counts the 14 keys written to
        // config.yml.
        assertEquals(14, config.size());
        // COUNT(*) over the cross join is the product of both table sizes, so 0 means at least one
        // table is empty.
        assertEquals("0", select("SELECT COUNT(*) FROM McTsDaten, TsActionPoints"));
    }

    @Test
    public void test2TeamSpeakJoin() throws Exception {
        ts.send("join Alice identityA");
        ts.await("[to Alice] Welcome on the server [b]Alice[/b]");
        assertEquals("identityA", select("SELECT UUID FROM TsActionPoints WHERE databaseid > 0"));
    }

    @Test
    public void test3PrivateCommands() throws Exception {
        // Two players are online, so !player reports 2/20; 20 is the stub's fixed maximum.
        mc.send("join Alice");
        mc.send("join Bob");
        // Each pair is a private message sent to the bot as Alice and a fragment of the reply
        // expected; unknown text such as "hi" gets a hint about !help.
        for (String[] answer : new String[][]{{"!help", "/ts verify"}, {"!player", "A total of [b]2/20[/b] users"}, {"!info", "Your IP: [b]127.0.0.1"}, {"hi", "[color=red]!help[/color] lists"}}) {
            ts.send("msg Alice " + answer[0]);
            ts.await(answer[1]);
        }
    }

    @Test
    public void test4Verify() throws Exception {
        // Bob has no TeamSpeak client of the same name, so his attempt fails before Alice
        // verifies.
        mc.send("Bob /ts verify");
        mc.await("[to Bob] §e[§bBriteFen§e] §4Error: §cYou need to have the same nickname");
        verify("identityA", "You verified with the account [b]Alice[/b].", "[servergroupaddclient] sgid=0 cldbid=" + databaseId("identityA"));
    }

    @Test
    public void test5VerifyNewIdentity() throws Exception {
        // Alice rejoins under identityB, so verifying again must move the server group from
        // identityA's database id to identityB's.
        ts.send("leave Alice");
        ts.send("join Alice identityB");
        ts.await("[to Alice] Welcome");
        verify("identityB", "[servergroupdelclient] sgid=0 cldbid=" + databaseId("identityA"), "[servergroupaddclient] sgid=0 cldbid=" + databaseId("identityB"),
                "You verified with the account [b]Alice[/b].");
    }

    static String databaseId(String identity) throws Exception {
        return select("SELECT databaseid FROM TsActionPoints WHERE UUID = '" + identity + "'");
    }

    /**
     * Sends /ts verify as Alice and waits for each TeamSpeak line in order, then for the success
     * message. It then checks that McTsDaten maps Alice to the identity with verified 'true'.
     */
    static void verify(String identity, String... teamspeakLines) throws Exception {
        mc.send("Alice /ts verify");
        for (String line : teamspeakLines) {
            ts.await(line);
        }
        mc.await("[to Alice] §e[§bBriteFen§e] §aSuccesfully verified with §6Alice.");
        assertEquals(identity, select("SELECT UUID FROM McTsDaten WHERE Player = 'Alice' AND verified = 'true'"));
    }

    @Test
    public void test6Usage() throws Exception {
        // With no argument, the args.length == 1 check in Commands fails, so the usage text is
        // sent.
        mc.send("Alice /ts");
        mc.await("[to Alice] §e[§bBriteFen§e] §cUsage: §6/ts verify");
    }

    @Test
    public void test7Chat() throws Exception {
        mc.send("Alice hello there");
        ts.await("[channel Bot-Channel] [b]Alice[/b]: hello there");
    }

    @Test
    public void test8DisableOnSqlError() throws Exception {
        // With TsActionPoints gone, the plugin's query on Carol's join fails; the plugin must
        // disable itself and its bot must leave TeamSpeak.
        db.execute("DROP TABLE TsActionPoints");
        ts.send("join Carol");
        mc.await("[BriteFen] Disabling cause of SQLError");
        ts.await("[quit] ServerBot");
    }

    @Test
    public void test9EnableWithoutBotChannel() throws Exception {
        mc.send("stop");
        // Appends the setting as a flat key, which the restarted stub reads; the plugin must still
        // enable and greet new clients.
        Files.write(folder.resolve("plugins/BriteFen/config.yml"), "\nConfig.teamspeak.server.botchannel: None".getBytes(), StandardOpenOption.APPEND);
        mc = new Console(folder.toFile(), new File("stubs/minecraft-server").getAbsolutePath());
        mc.await("[Server] Enabled BriteFen");
        ts.send("join Dave");
        ts.await("[to Dave] Welcome");
    }

    /**
     * Wraps a child process: stderr is merged into stdout so await sees both, and lines go both
     * ways as UTF-8.
     */
    static class Console {

        final Process process;
        final BufferedReader out;

        Console(File folder, String... command) throws IOException {
            process = new ProcessBuilder(command).directory(folder).redirectErrorStream(true).start();
            out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        }

        void send(String line) throws IOException {
            process.getOutputStream().write((line + "\n").getBytes("UTF-8"));
            process.getOutputStream().flush();
        }

        /**
         * Echoes each line read; lines before the match are lost. At end of stream, readLine gives
         * null and contains throws NullPointerException, failing the test.
         */
        void await(String text) throws IOException {
            for (String line = ""; !line.contains(text); System.out.println(line)) {
                line = out.readLine();
            }
        }
    }
}
