/*
 * Tests main's file processing end to end against ElasticsearchStub, which is started once with
 * main's port and credentials before the client is set up. Each test writes log lines, usually
 * gzipped, into the processing folder, calls main.readFile, then checks the documents held in
 * ElasticsearchStub.documents and whether the file ended in the success or the failure folder.
 * main's folder constants are format patterns into which a file name is put. All tests share the
 * stub's document map and the folders, so every test uses its own file names and query ids.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.StreamHandler;
import java.util.zip.GZIPOutputStream;

import logger.LogFormatter;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs main's jobs against the Elasticsearch stand-in of stubs/ on 127.0.0.1 (ES_HOST is set by
 * the build), in folders under target/, the tests' working directory.
 */
class MainTest {

    /**
     * The stub must be listening and the folders must exist before clientSetup runs or any file is
     * written; formatting a folder pattern with an empty name gives the folder itself.
     */
    @BeforeAll
    static void startStandIn() throws Exception {
        ElasticsearchStub.start(main.ES_USERNAME, main.ES_PASS, main.ES_PORT);
        for (String folder : List.of(main.SOURCE_FILE_PATH, main.PROCESSING_FILE_PATH, main.SUCCESS_FILE_PATH, main.FAILURE_FILE_PATH)) {
            Files.createDirectories(path(folder, ""));
        }
        main.clientSetup();
    }

    /**
     * params is placed after wt=json, so each must start with "&"; hits=12, status=0 and QTime=5
     * are the numbers the first test expects back as fields.
     */
    static String line(String params) {
        return "2023-05-01 10:00:00.123 INFO (qtp) webapp=/solr path=/select params={wt=json" + params + "&rows=10} hits=12 status=0 QTime=5";
    }

    /**
     * Lines are joined with "\n" and no trailing newline, encoded in the platform charset.
     */
    static void gzip(Path file, List<String> lines) throws IOException {
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(file))) {
            out.write(String.join("\n", lines).getBytes());
        }
    }

    /**
     * The stub keys documents as "index/id", so this looks in index log-2023.
     */
    static JSONObject document(String id) {
        return ElasticsearchStub.documents.get("log-2023/" + id);
    }

    /**
     * For example, a pattern "processing/%s" with "a.gz" gives processing/a.gz.
     */
    static Path path(String folderPath, String fileName) {
        return Path.of(String.format(folderPath, fileName));
    }

    @Test
    void everyValidQueryLineIsIndexedInBulksOfAHundred() throws Exception {
        // Besides a line for a path other than /select, the lines expected to be left out hold a
        // terms local-params query, a percent-encoded %25 and the literal q=undefined; the line
        // without queryId is not checked.
        List<String> lines = new ArrayList<>(List.of(
                line("&q=red+shoes&sort=price+asc&queryId=q1&searchType=main&initialSearch=true&appType=web"
                        + "&fq=%2B(color:red)&fq=%2B(size:42)&facet.field={!ex%3Dcollapse}brand&version=7"),
                "2023-05-01 10:00:01.000 INFO (qtp) webapp=/solr path=/admin/ping params={} status=0 QTime=1",
                line("&q={!terms+f%3Did}1&queryId=dropped1"),
                line("&q=50%25+off&queryId=dropped2"),
                line("&q=undefined&queryId=dropped3"),
                line("&q=no+id")));
        // With q1 these make 105 valid lines, more than one bulk of a hundred, so a second bulk of
        // 5 must also be sent.
        for (int i = 0; i < 104; i++) {
            lines.add(line("&q=item&queryId=bulk-" + i));
        }
        gzip(path(main.PROCESSING_FILE_PATH, "requests.gz"), lines);
        // Counts this process's open file descriptors through /proc/self/fd, which works only on
        // Linux.
        int openFiles = new File("/proc/self/fd").list().length;

        main.readFile("requests.gz");

        // A few extra descriptors are tolerated, but not one left open per line.
        assertTrue(new File("/proc/self/fd").list().length < openFiles + 10, "template streams left open");

        JSONObject first = document("q1");
        assertEquals("red shoes", first.get("query_string_text"));
        // The space-separated log timestamp is expected back in ISO form with a "T".
        assertEquals("2023-05-01T10:00:00.123", first.get("query_timestamp"));
        // q is decoded, "red+shoes" to "red shoes", while sort keeps its "+".
        assertEquals("price+asc", first.get("query_sort_parameter"));
        // ElasticsearchStub stores documents parsed by json-simple, which reads whole numbers as
        // Long, hence 5L.
        assertEquals(5L, first.get("query_time"));
        assertEquals(12L, first.get("query_hits"));
        assertEquals(0L, first.get("query_status"));
        assertEquals(true, first.get("initial_query"));
        assertEquals("7", first.get("config_id"));
        // fq "%2B(color:red)" decodes to "+(color:red)", expected as filter.color "red" and as a
        // name in query_filters.
        assertEquals("red", first.get("filter.color"));
        assertEquals(List.of("color", "size"), first.get("query_filters"));
        assertEquals(List.of("brand"), first.get("facets_field"));
        assertNull(document("dropped1"));
        assertNull(document("dropped2"));
        assertNull(document("dropped3"));
        // All 104 ids must be stored, across both bulks.
        assertEquals(104, ElasticsearchStub.documents.keySet().stream().filter(key -> key.startsWith("log-2023/bulk-")).count());
        assertTrue(Files.exists(path(main.SUCCESS_FILE_PATH, "requests.gz")));
    }

    @Test
    void filesThatAreNotGzipEndInFailure() throws Exception {
        // notes.txt is plain text by name and content, plain.gz is named like gzip but is not
        // compressed; both are expected in the failure folder.
        Files.writeString(path(main.PROCESSING_FILE_PATH, "notes.txt"), line("&q=a&queryId=n1"));
        Files.writeString(path(main.PROCESSING_FILE_PATH, "plain.gz"), line("&q=a&queryId=n2"));

        main.readFile("notes.txt");
        main.readFile("plain.gz");

        assertTrue(Files.exists(path(main.FAILURE_FILE_PATH, "notes.txt")));
        assertTrue(Files.exists(path(main.FAILURE_FILE_PATH, "plain.gz")));
    }

    @Test
    void aLineThatBreaksParsingFailsTheFile() throws Exception {
        // A non-numeric QTime must fail the whole file, not only this line.
        gzip(path(main.PROCESSING_FILE_PATH, "broken.gz"), List.of(line("&q=a&queryId=b1").replace("QTime=5", "QTime=slow")));

        main.readFile("broken.gz");

        assertTrue(Files.exists(path(main.FAILURE_FILE_PATH, "broken.gz")));
        assertFalse(Files.exists(path(main.SUCCESS_FILE_PATH, "broken.gz")));
    }

    @Test
    void aRefusedDocumentIsLoggedAndTheOthersAreStored() throws Exception {
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        // A StreamHandler buffers, so it is flushed before its output is read and then removed so
        // later tests do not write into it.
        StreamHandler handler = new StreamHandler(logged, new LogFormatter());
        main.LOGGER.addHandler(handler);
        // r2's fq "+(:red)" has an empty field name, giving the field "filter.", which
        // ElasticsearchStub refuses for ending in a dot; r1 and r3 in the same bulk must still be
        // stored and the file still counts as a success.
        gzip(path(main.PROCESSING_FILE_PATH, "refused.gz"), List.of(
                line("&q=a&queryId=r1"), line("&q=b&queryId=r2&fq=%2B(:red)"), line("&q=c&queryId=r3")));

        main.readFile("refused.gz");
        handler.flush();
        main.LOGGER.removeHandler(handler);

        assertTrue(logged.toString().contains("Failed to index log - ID: r2"));
        assertTrue(document("r1") != null && document("r3") != null);
        assertNull(document("r2"));
        assertTrue(Files.exists(path(main.SUCCESS_FILE_PATH, "refused.gz")));
    }

    @Test
    void mainTakesEveryFileMovedIntoSource() throws Exception {
        Path logFile = Path.of("processing-logs");
        Files.deleteIfExists(logFile);
        // main.main blocks watching the source folder, so it runs on a daemon thread that does not
        // keep the test JVM alive.
        Thread program = new Thread(() -> {
            try {
                main.main(new String[0]);
            } catch (IOException exception) {
                throw new RuntimeException(exception);
            }
        });
        program.setDaemon(true);
        program.start();
        // One 30-second deadline covers both the startup wait and the wait for results.
        long deadline = System.currentTimeMillis() + 30000;
        while (!(Files.exists(logFile) && Files.readString(logFile).contains("Processing program initialized"))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        // Gives the watcher an extra second after the startup message before any file arrives.
        Thread.sleep(1000);

        // Each file is written whole in a staging folder and then moved, so it appears in the
        // source folder already complete.
        Path staging = Files.createDirectories(Path.of("staging"));
        List<String> names = List.of("watch1.gz", "watch2.gz", "watch3.gz", "watch4.txt");
        for (String name : names) {
            gzip(staging.resolve(name), List.of(line("&q=a&queryId=" + name)));
        }
        for (String name : names) {
            Files.move(staging.resolve(name), path(main.SOURCE_FILE_PATH, name));
        }
        // Waits for the last gzip file and for the .txt file, which hold the same gzip content;
        // the name alone sends watch4.txt to failure.
        while (!(Files.exists(path(main.SUCCESS_FILE_PATH, "watch3.gz")) && Files.exists(path(main.FAILURE_FILE_PATH, "watch4.txt")))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }

        for (String name : names.subList(0, 3)) {
            assertTrue(Files.exists(path(main.SUCCESS_FILE_PATH, name)), name);
        }
        assertTrue(Files.exists(path(main.FAILURE_FILE_PATH, "watch4.txt")));
        String records = Files.readString(logFile);
        // The first record in the log file must be "Logger Initialized", in LogFormatter's layout.
        assertTrue(records.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} INFO Logger Initialized\n.*"), records);
        // FINE records are expected in the file too, not only INFO and above.
        assertTrue(records.contains(" FINE File processed successfully: watch2.gz\n"), records);
    }
}
