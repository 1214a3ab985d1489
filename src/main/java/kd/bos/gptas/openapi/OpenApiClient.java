/*
 * HTTP client for an OpenAPI gateway that posts JSON and returns the parsed reply. Builder reads
 * timeouts, pool sizes, host and credential fields from a properties file, setters may override
 * them, and build() freezes them into an OkHttp client. Each requestPost first asks getAccessToken
 * for a token, which comes from AccessTokenManager or, when absent or expired, from a POST to the
 * token path. The reply is then checked for its HTTP status and errorCode before it is returned.
 */
package kd.bos.gptas.openapi;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OpenApiClient {
    private static final Gson GSON = new Gson();

    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json");

    private static final String DEFAULT_CONFIG_FILE = "openapi.properties";
    /**
     * All defaults are text because they serve as Properties.getProperty fallbacks and are parsed;
     * times are milliseconds, so the read timeout defaults to 200 seconds and idle connections are
     * kept for 10 minutes.
     */
    private static final String DEFAULT_READ_TIMEOUT = "200000";
    private static final String DEFAULT_CONNECT_TIMEOUT = "20000";
    private static final String DEFAULT_MAX_IDLE_CONNECTIONS = "20";
    private static final String DEFAULT_KEEP_ALIVE_DURATION = "600000";
    private static final String DEFAULT_LANGUAGE = "zh_CN";

    private final long readTimeout;
    private final long connectTimeout;
    private final int maxIdleConnections;
    private final long keepAliveDuration;
    /**
     * Credential fields sent to the token endpoint; the map's string form is also the token cache
     * key.
     */
    private final Map<String, Object> data;
    private final String host;
    private final String tokenPath;
    private final OkHttpClient httpClient;

    private OpenApiClient(Builder builder) {
        this.readTimeout = builder.readTimeout;
        this.connectTimeout = builder.connectTimeout;
        this.maxIdleConnections = builder.maxIdleConnections;
        this.keepAliveDuration = builder.keepAliveDuration;
        this.data = builder.data;
        this.host = builder.host;
        this.tokenPath = builder.tokenPath;

        // One OkHttp client and connection pool per OpenApiClient, reused by every call it makes.
        this.httpClient = new OkHttpClient.Builder()
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .connectionPool(new ConnectionPool(
                        maxIdleConnections,
                        keepAliveDuration,
                        TimeUnit.MILLISECONDS))
                .build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public JsonObject requestPost(String path, String message) {
        RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, message);
        // getAccessToken runs while the request is built, so a token failure throws
        // OpenApiException before any call to path is made.
        Request request = new Request.Builder()
                .url(url(this.host, path))
                .post(requestBody)
                .header("access_token", getAccessToken())
                .header("Content-Type", "application/json")
                .build();

        try (Response response = httpClient.newCall(request).execute()) {
            return handleResponse(response);
        } catch (IOException e) {
            // An I/O failure is returned, not thrown, as a reply with errorCode IO_EXCEPTION, so
            // callers must check errorCode, whereas HTTP and API errors throw.
            return handleIOException(e);
        }
    }

    /**
     * Joins with exactly one slash at the seam: host "h" with path "/a/b" and host "h/" with path
     * "a/b" both give "h/a/b".
     */
    private String url(String host, String path) {
        // fix host and path
        if (!host.endsWith("/")) {
            host += "/";
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        return host + path;
    }

    private JsonObject handleResponse(Response response) throws IOException {
        // Any status other than 200, including other 2xx codes, throws with the HTTP reason phrase
        // and the status code as the error code.
        if (response.code() != 200) {
            throw new OpenApiException(response.message(), String.valueOf(response.code()));
        }

        JsonObject responseJson = GSON.fromJson(response.body().string(), JsonObject.class);
        String errorCode = Optional.ofNullable(responseJson.get("errorCode"))
                .map(JsonElement::getAsString)
                .orElse(null);

        // A reply with no errorCode field counts as success, as does "0".
        if (errorCode != null && !errorCode.equals("0")) {
            String message = Optional.ofNullable(responseJson.get("message"))
                    .map(JsonElement::getAsString)
                    .orElse(null);
            throw new OpenApiException(message, errorCode);
        }
        return responseJson;
    }

    private JsonObject handleIOException(IOException e) {
        JsonObject errorJson = new JsonObject();
        errorJson.addProperty("errorCode", "IO_EXCEPTION");
        errorJson.addProperty("message", e.getMessage());
        return errorJson;
    }


    private String getAccessToken() {
        String accessToken;
        // Fast path without locking for the common case of a live cached token.
        accessToken = AccessTokenManager.getAccessToken(data);
        if(accessToken != null){
            return accessToken;
        }

        // Double-checked: the lock is class-wide, so only one thread across all clients fetches at
        // a time, and threads that waited find the token the first thread cached.
        synchronized(OpenApiClient.class){
            accessToken = AccessTokenManager.getAccessToken(data);
            if(accessToken != null){
                return accessToken;
            }

            // The nonce and timestamp go into a copy so that data, and with it the cache key,
            // stays the same from one fetch to the next.
            Map<String, Object> requestData = new HashMap<>(data);
            // nonce and timestamp differ per request
            requestData.put("nonce", UUID.randomUUID().toString());
            LocalDateTime now = LocalDateTime.now();
            // The timestamp is local wall-clock time to the second, with no zone.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            String timestamp = now.format(formatter);

            requestData.put("timestamp", timestamp);
            // Gson leaves out map entries whose value is null by default, so credential properties
            // that were never set are not sent.
            RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, GSON.toJson(requestData));
            Request request = new Request.Builder()
                    .url(tokenPath)
                    .post(requestBody)
                    .header("Content-Type", "application/json")
                    .build();

            try (Response response = httpClient.newCall(request).execute()) {
                JsonObject responseJson = GSON.fromJson(response.body().string(), JsonObject.class);
                String errorCode = Optional.ofNullable(responseJson.get("errorCode"))
                        .map(JsonElement::getAsString)
                        .orElse(null);

                // Errors here throw with the code and message joined into one text, unlike
                // handleResponse, which passes them separately.
                if(errorCode != null && !errorCode.equals("0")){
                    String message = Optional.ofNullable(responseJson.get("message"))
                            .map(JsonElement::getAsString)
                            .orElse(null);
                    throw new OpenApiException(errorCode + ": " + message);
                }

                JsonObject resultData = responseJson.getAsJsonObject("data");
                // the sign of expires_in is ignored
                long expiredTime = resultData.get("expires_in").getAsLong();
                accessToken = resultData.get("access_token").getAsString();
                // The key comes from data, not requestData; expires_in is added to the current
                // time as milliseconds, so 7200000 keeps the token for two hours.
                AccessTokenManager.setAccessToken(data, accessToken,
                        System.currentTimeMillis() + Math.abs(expiredTime));
                return accessToken;
            } catch (IOException ex) {
                // Unlike requestPost, a transport failure while fetching the token is thrown,
                // wrapped with the token URL.
                throw new OpenApiException("Failed to get access token from " + tokenPath, ex);
            }
        }
    }

    /**
     * The constructor already loads defaults from the properties file; without that file the
     * built-in defaults stay until a config file or setter replaces them.
     */
    public static class Builder{
        /**
         * Starts at the default file name; configFile(...) switches it and reloads.
         */
        private String configFile = DEFAULT_CONFIG_FILE;
        private long readTimeout;
        private long connectTimeout;
        private int maxIdleConnections;
        private long keepAliveDuration;
        private String host;
        private String tokenPath;
        private Map<String, Object> data;

        public Builder() {
            loadProperties();
        }

        /**
         * Reloading overwrites every field, so call this before any other setter or their values
         * are lost.
         */
        public Builder configFile(String configFile) {
            this.configFile = configFile;
            loadProperties();
            return this;
        }

        public Builder readTimeout(long readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public Builder connectTimeout(long connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder maxIdleConnections(int maxIdleConnections) {
            this.maxIdleConnections = maxIdleConnections;
            return this;
        }

        public Builder keepAliveDuration(long keepAliveDuration) {
            this.keepAliveDuration = keepAliveDuration;
            return this;
        }

        /**
         * Resets tokenPath from this host, replacing the one derived from the properties file.
         */
        public Builder host(String host) {
            this.host = host;
            // the token path is fixed relative to the host
            this.tokenPath = host + "/kapi/oauth2/getToken";
            return this;
        }

        public Builder data(Map<String, Object> data) {
            this.data = data;
            return this;
        }

        /**
         * The client keeps a reference to the same data map, so changing its entries afterwards
         * changes the token cache key and the fields sent.
         */
        public OpenApiClient build() {
            return new OpenApiClient(this);
        }

        private void loadProperties() {
            Properties props = new Properties();
            // getResourceAsStream returns null for a missing resource: a missing default file
            // leaves the defaults below, a missing named file fails.
            try (InputStream in = OpenApiClient.class.getClassLoader()
                    .getResourceAsStream(configFile)) {
                if (in != null) {
                    props.load(in);
                } else if (!DEFAULT_CONFIG_FILE.equals(configFile)) {
                    throw new IOException("resource not found");
                }
            } catch (IOException e) {
                throw new RuntimeException("Failed to load config file: " + configFile, e);
            }

            // A property that is not a number makes parseLong or parseInt throw
            // NumberFormatException from the builder.
            this.readTimeout = Long.parseLong(props.getProperty("openapi.readTimeout", DEFAULT_READ_TIMEOUT));
            this.connectTimeout = Long.parseLong(props.getProperty("openapi.connectTimeout", DEFAULT_CONNECT_TIMEOUT));
            this.maxIdleConnections = Integer.parseInt(props.getProperty("openapi.maxIdleConnections", DEFAULT_MAX_IDLE_CONNECTIONS));
            this.keepAliveDuration = Long.parseLong(props.getProperty("openapi.keepAliveDuration", DEFAULT_KEEP_ALIVE_DURATION));

            this.host = props.getProperty("openapi.host");
            this.tokenPath = this.host + "/kapi/oauth2/getToken";
            // Those fields are hardcoded to extract
            this.data = new HashMap<>();
            // Property names differ from the keys sent: openapi.data.clientId becomes client_id,
            // and a missing property puts a null value; only language has a default.
            this.data.put("username", props.getProperty("openapi.data.username"));
            this.data.put("client_id", props.getProperty("openapi.data.clientId"));
            this.data.put("client_secret", props.getProperty("openapi.data.clientSecret"));
            this.data.put("accountId", props.getProperty("openapi.data.accountId"));
            this.data.put("language", props.getProperty("openapi.data.language", DEFAULT_LANGUAGE));
        }
    }

    public long getReadTimeout() {
        return readTimeout;
    }

    public long getConnectTimeout() {
        return connectTimeout;
    }

    public int getMaxIdleConnections() {
        return maxIdleConnections;
    }

    public long getKeepAliveDuration() {
        return keepAliveDuration;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, Object> getData() {
        return this.data;
    }

    public String getTokenPath() {
        return this.tokenPath;
    }
}
