/*
 * Watches the source folder for new files, moves each one into the processing folder, and reads it
 * as gzip-compressed text with one search request log per line. Each line that has a query and a
 * queryId becomes a JSON document built from the request-body.json template. These documents go to
 * Elasticsearch in bulks of 100 through the shared static client. The file then moves to the
 * success or failure folder, depending on whether reading and indexing finished without an
 * exception. loggerSetup and clientSetup run before the watch loop, because every later method
 * uses the static logger handlers and the client.
 */
import elasticsearch.ElasticsearchCustomClient;

import exception.IndexLogsException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import logger.LogFormatter;
import logger.ProcessingHandler;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class main {

    // Defined Constants

    static final int RETRY_MOVE_FILE_TIME = 30000;
    /**
     * 2500 * 60 ms is 150 seconds between Elasticsearch attempts, so five failed attempts hold up
     * the current file for 12.5 minutes before indexing gives up.
     */
    static final int RETRY_ES_CONNECTION_TIME = 2500 * 60;
    static final int MOVE_FILE_ATTEMPTS = 5;
    static final int ES_CONNECTION_ATTEMPTS = 5;

    /**
     * Both values are passed unchanged to createBulkRequest; ID_KEY names the document field that
     * readLogs fills from the queryId parameter.
     */
    static final String INDEX = "log-2023";
    static final String ID_KEY = "query_id";
    /**
     * The ES_HOST environment variable, when set, takes precedence over the built-in host.
     */
    static final String ES_HOST = System.getenv().getOrDefault("ES_HOST", "10.20.245.55");
    static final int ES_PORT = 9200;
    static final String ES_USERNAME = "elastic";
    static final String ES_PASS = "ES_PASSWORD_PLACEHOLDER";

    // Variables

    static final String CURRENT_PATH = Paths.get("").toAbsolutePath().toString().replaceAll("processing-program", "");
    static final SourceFileReader FILE_READER = new SourceFileReader();
    static final JSONParser parser = new JSONParser();
    static final Logger LOGGER = Logger.getLogger(main.class.getName());
    /**
     * clientSetup assigns this at start and again after each failed indexing attempt; if a setup
     * throws, the previous value, null at first, is left in place.
     */
    static ElasticsearchCustomClient elasticsearchCustomClient;

    // Files

    static final String REQUEST_BODY_FORMAT_FILE = "request-body.json";
    static final String LOGGING_PROPERTIES_FILE = "logging.properties";
    static final String PROCESSING_LOGS_FILE = "processing-logs";
    /**
     * These are format templates whose %s is filled with a bare file name, so a file keeps its
     * name as it moves from source to processing and then to success or failure.
     */
    static final String SOURCE_FOLDER = CURRENT_PATH + "/source";
    static final String SOURCE_FILE_PATH = CURRENT_PATH + "/source/%s";
    static final String SUCCESS_FILE_PATH = CURRENT_PATH + "/success/%s";
    static final String PROCESSING_FILE_PATH = CURRENT_PATH + "/processing/%s";
    static final String FAILURE_FILE_PATH = CURRENT_PATH + "/failure/%s";

    // Messages

    static final String LOGGER_INITIALIZED = "Logger Initialized";
    static final String ES_CLIENT_INITIALIZED = "ES Client Initialized";
    static final String FAILED_MOVE_FILE = "Failed to move the file: %s, from %s to %s, moving attempt: %s\tMESSAGE: %s";
    static final String FAILED_READ_FILE = "Failed to read the file: %s\tMESSAGE: %s";
    static final String FAILED_INDEX_LOG = "Failed to index log - ID: %s";
    static final String FAILED_ES_CONNECTION = "Failed ES connection\tMESSAGE: %s";
    static final String ERROR_INDEXING_LOGS = "Error indexing logs";
    static final String ERROR_READING_LOGS = "Error reading logs\tMESSAGE: %s";
    static final String ERROR_INITIALIZING_LOGGER = "Error initializing logger\tMESSAGE: %s";
    static final String PROCESSING_COMPRESSED_FILE = "Processing zip file: %s";
    static final String PROCESSING_PROGRAM_INITIALIZED = "Processing program initialized";
    static final String FILE_PROCESSED_SUCCESSFULLY = "File processed successfully: %s";
    static final String FILE_NOT_PROCESSED = "File NOT processed: %s";
    static final String UNSUPPORTED_COMPRESSED_FILE = "Unsupported .zip file: %s";
    static final String UNKNOWN_ERROR_MOVING_FILE = "Unknown error moving file\t MESSAGE %s";
    static final String FATAL_ERROR = "Fatal error\t MESSAGE %s";

    public static void main(String[] args) throws IOException {
        loggerSetup();
        clientSetup();
        LOGGER.log(Level.INFO, PROCESSING_PROGRAM_INITIALIZED);

        // Only creations are registered, and event contexts are names relative to the source
        // folder, which is the form the path templates expect.
        WatchService watchService = FileSystems.getDefault().newWatchService();
        Path directory = Path.of(SOURCE_FOLDER);
        WatchKey watchKey = directory.register(watchService, StandardWatchEventKinds.ENTRY_CREATE);
        String fileName = "";

        // pollEvents returns at once with whatever events are pending, so this loop polls
        // continuously rather than blocking.
        while (true) {

            for (WatchEvent<?> event : watchKey.pollEvents()) {
                fileName = event.context().toString();
                WatchEvent.Kind<?> kind = event.kind();

                if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                    try {
                        // If every move attempt fails, the file stays in the source folder and is
                        // not read.
                        boolean fileMoved = moveFile(fileName, SOURCE_FILE_PATH, PROCESSING_FILE_PATH);

                        if (fileMoved) {
                            readFile(fileName);
                        }
                    } catch (Exception exception) {
                        // Catching here keeps one bad file from ending the watch loop.
                        LOGGER.log(Level.WARNING, String.format(FATAL_ERROR, exception.getMessage()));
                    }
                }
            }
        }
    }

    public static void readFile(String fileName) {
        // The check is a substring test, not a suffix test, so a name such as a.gz.txt is treated
        // as compressed; a file that is not really gzip then fails in the GZIPInputStream
        // constructor and is moved to failure by the IOException handler.
        if (fileName.lastIndexOf(".gz") == -1) {
            LOGGER.log(Level.WARNING, String.format(UNSUPPORTED_COMPRESSED_FILE, fileName));
            moveFile(fileName, PROCESSING_FILE_PATH, FAILURE_FILE_PATH);
        } else {
            LOGGER.log(Level.FINE, String.format(PROCESSING_COMPRESSED_FILE, fileName));
            try (InputStream fileStream = new FileInputStream(String.format(PROCESSING_FILE_PATH, fileName))) {
                InputStream gzipStream = new GZIPInputStream(fileStream);
                BufferedReader logs = new BufferedReader(new InputStreamReader(gzipStream));

                // A false result means some exception stopped the reading part way, and any bulks
                // already sent before that point stay indexed.
                if (readLogs(logs)) {
                    LOGGER.log(Level.FINE, String.format(FILE_PROCESSED_SUCCESSFULLY, fileName));
                    logs.close();

                    moveFile(fileName, PROCESSING_FILE_PATH, SUCCESS_FILE_PATH);
                } else {
                    logs.close();
                    LOGGER.log(Level.WARNING,String.format(FILE_NOT_PROCESSED, fileName));

                    moveFile(fileName, PROCESSING_FILE_PATH, FAILURE_FILE_PATH);
                }
            } catch (IOException ioException) {
                LOGGER.log(Level.WARNING, String.format(FAILED_READ_FILE, fileName, ioException.getMessage()));
                moveFile(fileName, PROCESSING_FILE_PATH, FAILURE_FILE_PATH);
            }
        }
    }

    public static boolean readLogs(BufferedReader logs) {
        try {
            // Each line is read at the top of the loop, the first one included.
            String log = "";
            // Records collect here until 100 are ready; bulkSize tracks the same count as
            // bulkLogs.size().
            ArrayList<JSONObject> bulkLogs = new ArrayList<JSONObject>();
            int bulkSize = 0;

            while (log != null) {
                log = logs.readLine();
                JSONObject requestJSONBody;
                // The template is read and parsed again for every line so each record is a
                // separate object; reusing one object would make every entry in bulkLogs the same
                // map.
                try (InputStreamReader requestBodyFormat = new InputStreamReader(FILE_READER.getResourceAsStream(REQUEST_BODY_FORMAT_FILE))) {
                    requestJSONBody = (JSONObject) parser.parse(requestBodyFormat);
                }

                // End of input: the partial last bulk is sent, and the method returns from here.
                if (log == null) {

                    // Index the remaining logs of the last, incomplete bulk.
                    if (!bulkLogs.isEmpty()) {
                        indexLogs(bulkLogs);
                    }
                    return true;
                }

                // A line without &q= produces a single element and is skipped.
                String[] query = log.split("&q=");

                if (query.length < 2) {

                    // The request isn't related to a query.
                    continue;
                }

                // The value runs up to the next & with plus signs turned into spaces, so
                // "&q=red+shoes&rows=10" gives "red shoes".
                String queryStringText = query[1].split("&")[0].replaceAll("\\+", " ");

                if (queryStringText.contains("{!terms") || queryStringText.contains("%") ||
                        queryStringText.contains("undefined") || !log.contains("queryId")) {

                    // Drop the request log if there are invalid values.
                    continue;
                }

                // JSONObject is a HashMap, so replace only changes keys that already exist in the
                // template, and a field missing from request-body.json is never added by these
                // calls.
                requestJSONBody.replace("query_string_text", queryStringText);

                // The first 23 characters of the line are taken as the timestamp, with spaces
                // replaced by T; a line shorter than 23 characters throws and fails the whole
                // file.
                String queryTimestamp = log.substring(0, 23).replace(" ", "T");
                requestJSONBody.replace("query_timestamp", queryTimestamp);

                // The splitters are regular expressions; a last argument of 1 stores an Integer
                // and 2 stores a Boolean.
                replaceField(requestJSONBody, "query_sort_parameter", "&sort=", "&", log);
                replaceField(requestJSONBody, "query_id", "&queryId=", "&", log);
                replaceField(requestJSONBody, "query_time", "QTime=", "&", log, 1);
                replaceField(requestJSONBody, "query_hits", "hits=", " ", log, 1);
                replaceField(requestJSONBody, "query_status", "status=", " ", log, 1);
                replaceField(requestJSONBody, "query_type", "searchType=", "&", log);
                replaceField(requestJSONBody, "user_agent", "&userAgent=", "&", log);
                replaceField(requestJSONBody, "initial_query", "&initialSearch=", "&", log, 2);
                // "&|}" is a regex alternation, so the version value ends at the first & or }.
                replaceField(requestJSONBody, "config_id", "&version=", "&|}", log);
                replaceField(requestJSONBody, "page_uri", "&pageUri=", "&", log);
                replaceField(requestJSONBody, "user_session_id", "&userSession=", "&", log);
                replaceField(requestJSONBody, "app_type", "&appType=", "&", log);

                // Each filter has the form "&fq=%2B(name:value)"; for "&fq=%2B(brand:acme)" the
                // key filter.brand is set to "acme" with put, since it is not in the template, and
                // "brand" is added to query_filters.
                String[] tempFilters = log.split("&fq=%2B\\(");
                ArrayList<Object> filterValues = new ArrayList<Object>();

                if (tempFilters.length > 1) {
                    for (int i = 1; tempFilters.length > i; i++) {
                        String[] filterElements = tempFilters[i].split(":");
                        requestJSONBody.put("filter." + filterElements[0], filterElements[1].split("\\)")[0]);
                        filterValues.add(filterElements[0]);
                    }

                    requestJSONBody.replace("query_filters", filterValues);
                }

                // Every facet.field parameter carrying the {!ex%3Dcollapse} prefix contributes the
                // text up to the next &.
                String[] tempFacetFields = log.split("facet.field=\\{!ex%3Dcollapse}");
                ArrayList<Object> facetFields = new ArrayList<Object>();

                if (tempFacetFields.length > 1) {
                    for (int i = 1; tempFacetFields.length > i; i++) {
                        facetFields.add(tempFacetFields[i].split("&")[0]);
                    }

                    requestJSONBody.replace("facets_field", facetFields);
                }

                bulkSize++;
                bulkLogs.add(requestJSONBody);

                // When this reaches 100 the full bulk is sent and the list emptied before more
                // lines are read.
                if (bulkSize == 100) {
                    bulkSize = 0;
                    indexLogs(bulkLogs);
                    bulkLogs.clear();
                }
            }

            return true;
        } catch (Exception exception) {
            // Parse errors, a missing template resource and an IndexLogsException from indexLogs
            // all end here, and the caller then moves the file to failure.
            LOGGER.log(Level.WARNING, String.format(ERROR_READING_LOGS, exception.getMessage()));
            return false;
        }
    }

    /**
     * A failure of any kind from createBulkRequest counts as one attempt; failures of individual
     * documents that come back in bulkErrors are only logged and still count as success.
     */
    public static void indexLogs(ArrayList<JSONObject> logs) throws IndexLogsException, InterruptedException {
        int attempts = 0;

        while (attempts < ES_CONNECTION_ATTEMPTS) {
            try {
                ArrayList<String> bulkErrors = elasticsearchCustomClient.createBulkRequest(logs, INDEX, ID_KEY);

                for (String error : bulkErrors) {
                    LOGGER.log(Level.WARNING, String.format(FAILED_INDEX_LOG, error));
                }

                return;
            } catch (Exception exception) {
                attempts++;
                LOGGER.log(Level.WARNING, String.format(FAILED_ES_CONNECTION, exception.getMessage()));
                // The client is rebuilt after the wait, so the next attempt uses a fresh
                // connection. An interrupted sleep throws InterruptedException to the caller.
                Thread.sleep(RETRY_ES_CONNECTION_TIME);

                clientSetup();
            }
        }

        // This is reached only after five failed attempts.
        throw new IndexLogsException(ERROR_INDEXING_LOGS);
    }

    /**
     * This is a no-op when firstSplitter does not occur in the log, so the template default stays.
     */
    public static void replaceField(JSONObject jsonObject, String key, String firstSplitter, String secondSplitter, String log) {
        String[] field = log.split(firstSplitter);

        if (field.length > 1) {
            jsonObject.replace(key, field[1].split(secondSplitter)[0]);
        }
    }

    /**
     * A toConvert value other than 1 or 2 leaves the key unchanged. A non-numeric value for 1
     * throws NumberFormatException, which fails the whole file.
     */
    public static void replaceField(JSONObject jsonObject, String key, String firstSplitter, String secondSplitter, String log, int toConvert) {
        String[] field = log.split(firstSplitter);

        if (field.length > 1) {
            if (toConvert == 1) {

                // Convert to integer
                jsonObject.replace(key, Integer.parseInt(field[1].split(secondSplitter)[0]));
            } else if (toConvert == 2) {

                // Convert to boolean
                jsonObject.replace(key, Boolean.parseBoolean(field[1].split(secondSplitter)[0]));
            }
        }
    }

    /**
     * REPLACE_EXISTING overwrites a file of the same name in the target folder. Each failed
     * attempt but the last waits 30 seconds; an interrupted sleep ends in the outer catch and
     * returns false.
     */
    public static boolean moveFile(String fileName, String source, String target) {
        try {
            int attempts = 0;

            // At most five attempts are made with up to four 30-second waits, so a file that
            // cannot be moved costs about two minutes.
            while (attempts < MOVE_FILE_ATTEMPTS) {
                attempts++;
                try {
                    Files.move(Paths.get(String.format(source, fileName)), Paths.get(String.format(target, fileName)), StandardCopyOption.REPLACE_EXISTING);

                    return true;
                } catch (IOException ioException) {
                    LOGGER.log(Level.WARNING, String.format(FAILED_MOVE_FILE, fileName, source, target, attempts, ioException.getMessage()));
                    if (attempts < MOVE_FILE_ATTEMPTS) {
                        Thread.sleep(RETRY_MOVE_FILE_TIME);
                    }
                }
            }

            return false;
        } catch (Exception exception) {
            LOGGER.log(Level.WARNING, String.format(UNKNOWN_ERROR_MOVING_FILE, exception.getMessage()));
            return false;
        }
    }

    /**
     * The configuration is read first because readConfiguration resets the logger setup, which
     * would drop handlers added before it.
     */
    public static void loggerSetup() {
        try {
            LogManager.getLogManager().readConfiguration(FILE_READER.getResourceAsStream(LOGGING_PROPERTIES_FILE));
            LOGGER.setLevel(Level.FINE);
            LOGGER.addHandler(new ConsoleHandler());
            LOGGER.addHandler(new ProcessingHandler());

            // With append set to true, the log file named processing-logs in the working directory
            // keeps earlier runs' entries.
            Handler fileHandler = new FileHandler(PROCESSING_LOGS_FILE, true);
            fileHandler.setFormatter(new LogFormatter());
            LOGGER.addHandler(fileHandler);
            LOGGER.log(Level.INFO, LOGGER_INITIALIZED);
        } catch (Exception exception) {
            LOGGER.log(Level.WARNING, String.format(ERROR_INITIALIZING_LOGGER, exception.getMessage()));
        }
    }

    /**
     * Each call creates a new client without closing the previous one, and indexLogs calls it
     * after every failed attempt.
     */
    public static void clientSetup() {
        try {
             elasticsearchCustomClient = new ElasticsearchCustomClient(ES_USERNAME, ES_PASS, ES_HOST, ES_PORT);
            LOGGER.log(Level.INFO, ES_CLIENT_INITIALIZED);
        } catch (KeyManagementException | NoSuchAlgorithmException | IOException createESClientException) {
            LOGGER.log(Level.WARNING, String.format(FAILED_ES_CONNECTION, createESClientException.getMessage()));
        }
    }
}
