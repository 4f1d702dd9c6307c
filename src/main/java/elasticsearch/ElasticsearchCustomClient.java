/*
 * Wraps the Elasticsearch Java API client so lists of json-simple objects can be indexed over
 * HTTPS with basic authentication. The constructor builds a low-level RestClient, gives its Apache
 * HTTP client the SSL context and credentials, wraps it in a transport with a Jackson mapper and
 * keeps the typed client. Each createBulkRequest call reuses that client for one bulk request and
 * collects the ids of items that came back with an error.
 */
package elasticsearch;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch.core.BulkRequest;
import co.elastic.clients.elasticsearch.core.BulkResponse;
import co.elastic.clients.elasticsearch.core.bulk.BulkResponseItem;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;
import co.elastic.clients.transport.rest_client.RestClientTransport;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.client.RestClient;
import org.json.simple.JSONObject;

public class ElasticsearchCustomClient {

    /**
     * Built once in the constructor and shared by every createBulkRequest call.
     */
    private final ElasticsearchClient client;

    /**
     * Connects over HTTPS with basic auth. The server's certificate is self-signed, as an
     * Elasticsearch 8 server makes it by default, so the certificate chain is not checked.
     */
    public ElasticsearchCustomClient(String username, String password, String host, int port)
            throws KeyManagementException, NoSuchAlgorithmException, IOException {
        TrustManager trustSelfSigned = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{trustSelfSigned}, null);

        BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // AuthScope.ANY offers the same user and password to whatever host and realm send a
        // challenge.
        credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));

        // The callback adds the SSL context and credentials on top of the builder's default async
        // HTTP client settings; the https scheme is what makes the SSL context apply.
        RestClient restClient = RestClient.builder(new HttpHost(host, port, "https"))
                .setHttpClientConfigCallback(httpClient -> httpClient
                        .setSSLContext(sslContext)
                        .setDefaultCredentialsProvider(credentialsProvider))
                .build();
        // Jackson can write the documents because json-simple's JSONObject is a HashMap, so each
        // log goes out as a plain JSON object.
        client = new ElasticsearchClient(new RestClientTransport(restClient, new JacksonJsonpMapper()));
    }

    /**
     * Indexes every log into index in one bulk request, each under the value of its idKey field,
     * and returns the ids that Elasticsearch refused. Throws when the request itself fails.
     */
    public ArrayList<String> createBulkRequest(ArrayList<JSONObject> logs, String index, String idKey) throws IOException {
        BulkRequest.Builder bulkRequest = new BulkRequest.Builder();

        for (JSONObject log : logs) {
            // This overload appends rather than replaces, so the request holds one index operation
            // per log in list order; an idKey value that is not a String makes the cast throw
            // ClassCastException.
            bulkRequest.operations(operation -> operation
                    .index(indexOperation -> indexOperation.index(index).id((String) log.get(idKey)).document(log)));
        }

        BulkResponse response = client.bulk(bulkRequest.build());
        ArrayList<String> errors = new ArrayList<String>();

        // Items come back one per operation in request order, and a refused item does not make
        // bulk throw, so refused documents are found only here.
        for (BulkResponseItem item : response.items()) {
            if (item.error() != null) {
                errors.add(item.id());
            }
        }

        return errors;
    }
}
