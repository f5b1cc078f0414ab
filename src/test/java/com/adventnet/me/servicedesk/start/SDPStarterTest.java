/*
 * Each test gets a new temporary home that copyHome fills and points at the sdp_test_trgm
 * database. createDatabases prepares that database, which has pg_trgm, and sdp_test_plain, which
 * lacks it, once per class. The tests then edit files in the home, launch the program through
 * start or run, and assert on its merged console output and on the files it leaves. run stops the
 * child once "Start Invoked" appears or its output ends, so a halted program yields its full
 * output. start keeps the child alive for the caller to inspect.
 */
package com.adventnet.me.servicedesk.start;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs SDPStarter.main in a child JVM on a copy of home/, against the local PostgreSQL.
 */
class SDPStarterTest {

    /**
     * Passed to the child java command as its main class.
     */
    private static final String MAIN = SDPStarter.class.getName();
    private static final String DB_URL = "jdbc:postgresql://localhost:5432/";

    /**
     * JUnit supplies a new empty folder per test, so files one test writes never reach another.
     */
    @TempDir
    Path home;

    /** Sets java.version, which -D can't, then starts the program. */
    public static class VersionLauncher {
        public static void main(String[] args) throws Exception {
            // This must run inside the child JVM before SDPStarter.main, so that the program's
            // version check reads args[0]; that is why this class serves as the child's main
            // class.
            System.setProperty("java.version", args[0]);
            SDPStarter.main(new String[0]);
        }
    }

    @BeforeAll
    static void createDatabases() throws Exception {
        // Drops and recreates both databases as the postgres user, so earlier runs leave nothing
        // behind, then adds pg_trgm only to sdp_test_trgm.
        try (Connection conn = DriverManager.getConnection(DB_URL + "postgres", "postgres", "postgres");
                Statement stmt = conn.createStatement()) {
            for (String db : new String[] {"sdp_test_trgm", "sdp_test_plain"}) {
                stmt.execute("DROP DATABASE IF EXISTS " + db);
                stmt.execute("CREATE DATABASE " + db);
            }
        }
        try (Connection conn = DriverManager.getConnection(DB_URL + "sdp_test_trgm", "postgres", "postgres");
                Statement stmt = conn.createStatement()) {
            stmt.execute("CREATE EXTENSION pg_trgm");
        }
    }

    @BeforeEach
    void copyHome() throws Exception {
        // This path is relative to the working directory, so the tests must run from the folder
        // that holds home/.
        Path source = Paths.get("home");
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk visits a folder before its contents, so each directory is created by
            // Files.copy before any file inside it is copied.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path relative = source.relativize(file);
                // what earlier runs wrote into logs/ and licenses/ stays behind
                if (relative.getNameCount() < 2 || !relative.getName(0).toString().matches("logs|licenses")) {
                    Files.copy(file, home.resolve(relative.toString()), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // The match needs "/sdp" followed by a newline, so only a database name at a line end is
        // switched to the database that has pg_trgm.
        edit("conf/database_params.conf", "/sdp\n", "/sdp_test_trgm\n");
    }

    @Test
    void startsAndStaysUp() throws Exception {
        // start is used rather than run, because the child must stay alive after the marker
        // appears.
        Process server = start(MAIN);
        assertTrue(readUntil(server, "Start Invoked").contains("SDP Server Start Invoked"));
        // The pause gives a failing startup time to exit before isAlive is checked.
        Thread.sleep(1000);
        assertTrue(server.isAlive());
        server.destroy();
    }

    @Test
    void haltsOnlyOnAnOlderJava() throws Exception {
        String launcher = VersionLauncher.class.getName();
        // The test expects update 345 of Java 8 to halt, and 352, 362 and 17.0.15 to go on to
        // start.
        String out = run(launcher, "1.8.0_345");
        assertTrue(out.contains("Application startup halted due to mismatch in java version"));
        assertFalse(out.contains("SDP Server Server Going to Start"));
        for (String version : new String[] {"1.8.0_352", "1.8.0_362", "17.0.15"}) {
            assertTrue(run(launcher, version).contains("SDP Server Server Going to Start"), version);
        }
    }

    @Test
    void checksPgTrgmOnlyOnAnExternalPostgres() throws Exception {
        // Startup against the database without pg_trgm must stop with the extension message before
        // the start message.
        edit("conf/database_params.conf", "sdp_test_trgm", "sdp_test_plain");
        String out = run(MAIN);
        assertTrue(out.contains("Please create postgres extension pg_trgm"));
        assertFalse(out.contains("SDP Server Server Going to Start"));
        // With the quoted "false" values in customer-config.xml turned to "true", the same
        // database without pg_trgm must start.
        edit("conf/customer-config.xml", "\"false\"", "\"true\"");
        assertTrue(run(MAIN).contains("Start Invoked"));
        edit("conf/customer-config.xml", "\"true\"", "\"false\"");
        // With those values restored but a MySQL URL, startup must also get past the pg_trgm
        // check.
        edit("conf/database_params.conf", "jdbc:postgresql:", "jdbc:mysql:");
        assertTrue(run(MAIN).contains("Start Invoked"));
    }

    @Test
    void migrationChecksTheBuildAndReencryptsTheKeystorePass() throws Exception {
        // The password is encrypted under the MLITE_ENCRYPT_DECRYPT key name. After a passing
        // migration it is decrypted below with CryptoUtil's one-argument call, which uses the
        // default key name, so the program must have re-encrypted it.
        String encrypted = new EnDecryptAES256Impl().encrypt("secret", "MLITE_ENCRYPT_DECRYPT");
        // Only the SSLEnabled connector's keystorePass is encrypted; the second connector's plain
        // value must come through unchanged.
        write("conf/server.xml", "<Server><Connector SSLEnabled=\"true\" keystorePass=\"" + encrypted
                + "\"/><Connector port=\"8080\" keystorePass=\"plain\"/></Server>");
        // This copy is kept to prove that a failed migration leaves server.xml unchanged byte for
        // byte.
        byte[] serverXml = read("conf/server.xml");
        // 14000 followed by 13999 must halt with the build mismatch message; the reverse order,
        // written further down, must start.
        write("dbMigrationFileBackup.txt", "14000\n13999\n");
        write("FileList.txt", "conf/server.xml\n");
        String out = run(MAIN);
        assertTrue(out.contains("The build number between sourceDB and destinationDB does not match"));
        assertFalse(out.contains("SDP Server Server Going to Start"));
        assertArrayEquals(serverXml, read("conf/server.xml"));
        // After the halt the file list must still be there.
        assertTrue(Files.exists(home.resolve("FileList.txt")));

        write("dbMigrationFileBackup.txt", "13999\n14000\n");
        assertTrue(run(MAIN).contains("Start Invoked"));
        String rewritten = new String(read("conf/server.xml"), StandardCharsets.UTF_8);
        // find returns the first keystorePass in the file, which must be the SSL connector's,
        // since it is expected to decrypt to secret.
        Matcher keystorePass = Pattern.compile("keystorePass=\"([^\"]+)\"").matcher(rewritten);
        assertTrue(keystorePass.find());
        // The test JVM's CryptoUtil has no instance until one is set here.
        CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
        assertEquals("secret", CryptoUtil.decrypt(keystorePass.group(1)));
        assertTrue(rewritten.contains("keystorePass=\"plain\""));
        // After a successful migration both marker files must be gone.
        assertFalse(Files.exists(home.resolve("dbMigrationFileBackup.txt")));
        assertFalse(Files.exists(home.resolve("FileList.txt")));

        write("dbMigrationFileBackup.txt", "14000\n");
        write("FileList.txt", "conf/server.xml\n");
        // With meinteg.local=true the program must start but leave both marker files in place.
        assertTrue(run("-Dmeinteg.local=true", MAIN).contains("Start Invoked"));
        assertTrue(Files.exists(home.resolve("dbMigrationFileBackup.txt")));
        assertTrue(Files.exists(home.resolve("FileList.txt")));

        // a keystorePass that can't be decrypted keeps the markers, so the next start retries
        write("conf/server.xml", "<Server><Connector SSLEnabled=\"true\" keystorePass=\"plain\"/></Server>");
        assertTrue(run(MAIN).contains("Start Invoked"));
        assertTrue(Files.exists(home.resolve("dbMigrationFileBackup.txt")));
        assertTrue(Files.exists(home.resolve("FileList.txt")));
    }

    @Test
    void copiesAnEvaluationOrExpiringLicence() throws Exception {
        Path copy = home.resolve("licenses/expiredlicense/ExpiredLicense.xml");
        // An evaluation licence, a registered one with an expiry date, and a registered one
        // without; the check below expects the copy to exist for the first two cases and not for
        // the third.
        String[] firstUsers = {"licenseType=\"Evaluation\"", "licenseType=\"Registered\" expiryDate=\"2027-01-31\"",
            "licenseType=\"Registered\""};
        for (int i = 0; i < firstUsers.length; i++) {
            // only the first user counts
            write("lib/AdventNetLicense.xml", "<License><User name=\"admin\" " + firstUsers[i]
                    + "/><User name=\"guest\" licenseType=\"Evaluation\"/></License>");
            // Deleted before each run, so a copy left by an earlier case can't satisfy the next
            // assertion.
            Files.deleteIfExists(copy);
            run(MAIN);
            assertEquals(i < 2, Files.exists(copy), firstUsers[i]);
        }
        write("lib/AdventNetLicense.xml", "<License><User name=\"admin\" licenseType=\"Evaluation\"/></License>");
        run(MAIN);
        // The copy must match the licence file byte for byte.
        assertArrayEquals(read("lib/AdventNetLicense.xml"), Files.readAllBytes(copy));
    }

    @Test
    void seedsLogsWebinfOnce() throws Exception {
        run(MAIN);
        // The first run must seed these three files into logs/WEB-INF as exact copies of
        // custom/logs_webinf.
        for (String file : new String[] {"web.xml", "pagenotfound.html", "security/security-logs.xml"}) {
            assertArrayEquals(read("custom/logs_webinf/" + file), read("logs/WEB-INF/" + file), file);
        }
        // After one seeded file is removed and another changed, a second run must neither restore
        // the first nor overwrite the second.
        Files.delete(home.resolve("logs/WEB-INF/pagenotfound.html"));
        write("logs/WEB-INF/web.xml", "<web-app/>");
        run(MAIN);
        assertFalse(Files.exists(home.resolve("logs/WEB-INF/pagenotfound.html")));
        assertEquals("<web-app/>", new String(read("logs/WEB-INF/web.xml"), StandardCharsets.UTF_8));
    }

    @Test
    void haltsOnAnInvalidSecurityXml() throws Exception {
        // A url element with a path passes the security XML check.
        write("webapps/sd/WEB-INF/security/security-sd.xml", "<security><url path=\"/sd/.*\"/></security>");
        assertTrue(run(MAIN).contains("Start Invoked"));
        // A url element without a path in security-api.xml must halt startup with the schema error
        // naming that file.
        write("webapps/sd/WEB-INF/security/api/security-api.xml", "<security><url/></security>");
        String out = run(MAIN);
        assertTrue(out.contains("SECURITY XML SCHEMA ERROR"));
        assertTrue(out.contains("when processing security-api.xml"));
        assertFalse(out.contains("Start Invoked"));
    }

    @Test
    void dependentServersEndWithTheProgram() throws Exception {
        // The shell writes its own PID, then exec replaces itself with sleep under the same PID,
        // so the file names the dependent process itself.
        write("dependent.sh", "echo $$ > dependent.pid\nexec sleep 300\n");
        write("conf/dependent_servers.conf", "dependent=sh dependent.sh\n");
        // An empty file that shutdown must delete.
        write("bin/trayiconstartup.txt", "");
        Process server = start(MAIN);
        readUntil(server, "Start Invoked");
        Path pidFile = home.resolve("dependent.pid");
        // Waits up to about 10 seconds (100 tries of 100 ms) for the script to write its PID.
        for (int i = 0; i < 100 && !Files.exists(pidFile); i++) {
            Thread.sleep(100);
        }
        // The dependent process is alive while /proc/<pid> exists, a check that only works on
        // Linux.
        File dependent = new File("/proc/" + new String(Files.readAllBytes(pidFile), StandardCharsets.UTF_8).trim());
        assertTrue(dependent.exists());
        // destroy asks the child JVM to terminate, which runs its shutdown hooks; within 30
        // seconds these must have ended the dependent process and deleted the file.
        server.destroy();
        assertTrue(server.waitFor(30, TimeUnit.SECONDS));
        assertFalse(dependent.exists());
        assertFalse(Files.exists(home.resolve("bin/trayiconstartup.txt")));
    }

    @Test
    void copyFileCopiesMoreThanOneBuffer() throws Exception {
        byte[] data = new byte[25000];
        // The fixed seed 7 gives the same bytes on every run.
        new Random(7).nextBytes(data);
        Files.write(home.resolve("in.bin"), data);
        assertTrue(SDPStarter.copyFile(home.resolve("in.bin").toFile(), home.resolve("out.bin").toFile()));
        assertArrayEquals(data, read("out.bin"));
    }

    private Process start(String... args) throws Exception {
        // Uses the running JVM's java binary and classpath, so the child sees the same classes,
        // including VersionLauncher; server.home points the child at this test's folder.
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Dserver.home=" + home));
        command.addAll(Arrays.asList(args));
        // stderr is merged into stdout, so lines written to either stream reach readUntil.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /** The output up to the line holding marker, or all of it where the program ends first. */
    private static String readUntil(Process process, String marker) throws Exception {
        StringBuilder out = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line;
        // readLine blocks until a line arrives or the child's output closes.
        while ((line = reader.readLine()) != null) {
            out.append(line).append('\n');
            if (line.contains(marker)) {
                break;
            }
        }
        return out.toString();
    }

    /** Runs the program until it has started or halted, then stops it. */
    private String run(String... args) throws Exception {
        Process process = start(args);
        String out = readUntil(process, "Start Invoked");
        process.destroy();
        // Waiting after destroy makes sure the child and its shutdown hooks have finished before
        // the test reads or edits the home.
        process.waitFor();
        return out;
    }

    private byte[] read(String file) throws Exception {
        return Files.readAllBytes(home.resolve(file));
    }

    private void write(String file, String content) throws Exception {
        // Missing parent folders are created, so a test can write into paths that home/ lacks.
        Files.createDirectories(home.resolve(file).getParent());
        Files.write(home.resolve(file), content.getBytes(StandardCharsets.UTF_8));
    }

    private void edit(String file, String from, String to) throws Exception {
        // replace changes every occurrence, and an absent from string leaves the file unchanged
        // without any error.
        write(file, new String(read(file), StandardCharsets.UTF_8).replace(from, to));
    }
}
