package kd.bos.gptas.openapi;

import com.google.gson.JsonObject;
import kd.bos.id.ID;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stubs.openapi.OpenApiServerStub;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OpenApiClientTest {

    private OpenApiServerStub server;

    @BeforeEach
    void startServer() throws IOException {
        // Port 0 leaves the choice of port open; the port in use is read back through getPort.
        server = OpenApiServerStub.start(0);
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /** A client from the shipped openapi.properties aimed at the stand-in; a unique user keeps its token cache key apart. */
    private OpenApiClient client() {
        OpenApiClient client = OpenApiClient.builder().host("http://127.0.0.1:" + server.getPort()).build();
        client.getData().put("username", "user-" + ID.genLongId());
        return client;
    }

    @Test
    void postReturnsDataAndReusesCachedToken() {
        OpenApiClient client = client();
        JsonObject first = client.requestPost("/kapi/v2/gptas/echo", "{\"q\":\"first\"}");
        // Without its leading slash the path reaches the same endpoint. One issued token for both
        // calls shows the cached token is reused.
        JsonObject second = client.requestPost("kapi/v2/gptas/echo", "{\"q\":\"second\"}");
        assertEquals("first", first.getAsJsonObject("data").get("q").getAsString());
        assertEquals("second", second.getAsJsonObject("data").get("q").getAsString());
        assertEquals(1, server.getIssuedTokenCount());
    }

    @Test
    void tokenTheServerNeverIssuedThrows() {
        OpenApiClient client = client();
        // The client is given a cached token that is still valid for a minute. The server's 401
        // surfaces as the exception's error code.
        AccessTokenManager.setAccessToken(client.getData(), "never-issued", System.currentTimeMillis() + 60_000);
        OpenApiException httpError = assertThrows(OpenApiException.class,
                () -> client.requestPost("/kapi/v2/gptas/echo", "{}"));
        assertEquals("401", httpError.getErrorCode());
    }

    @Test
    void refusedTokenRequestThrows() {
        OpenApiClient client = client();
        // Without client_secret the token request is refused. The message starts with the status
        // "400: ", and no token is counted as issued.
        client.getData().remove("client_secret");
        OpenApiException e = assertThrows(OpenApiException.class, () -> client.requestPost("/kapi/v2/gptas/echo", "{}"));
        assertTrue(e.getMessage().startsWith("400: "), e.getMessage());
        assertEquals(0, server.getIssuedTokenCount());
    }

    /** Loads this package's classes anew, with the default openapi.properties absent and its text served as custom.properties. */
    private static ClassLoader withoutDefaultConfig() {
        ClassLoader app = OpenApiClient.class.getClassLoader();
        return new ClassLoader(app) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith(OpenApiClient.class.getPackageName() + ".")) {
                    // Everything outside this package is shared with the application loader.
                    return super.loadClass(name, resolve);
                }
                // Classes are defined under the lock and only if not yet loaded, since defining
                // the same name twice in one loader fails.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) {
                        return loaded;
                    }
                    // Defining the bytes here makes this loader the classes' own, so lookups made
                    // through their loader come through getResource below.
                    try (InputStream in = app.getResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] bytes = in.readAllBytes();
                        return defineClass(name, bytes, 0, bytes.length);
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }

            @Override
            public URL getResource(String name) {
                return name.equals("openapi.properties") ? null
                        : app.getResource(name.equals("custom.properties") ? "openapi.properties" : name);
            }
        };
    }

    @Test
    void builderWithoutTheDefaultConfigFileLoadsANamedOne() throws Exception {
        // Reflection is needed because classes from this loader are distinct from the test's
        // OpenApiClient and cannot be cast to it.
        Class<?> clientClass = withoutDefaultConfig().loadClass(OpenApiClient.class.getName());
        Object builder = clientClass.getMethod("builder").invoke(null);
        builder.getClass().getMethod("configFile", String.class).invoke(builder, "custom.properties");
        Object client = builder.getClass().getMethod("build").invoke(builder);
        // Matching the default token path shows the named file was read.
        assertEquals(OpenApiClient.builder().build().getTokenPath(), clientClass.getMethod("getTokenPath").invoke(client));
    }

    @Test
    void unreachableHostGivesIoExceptionJson() {
        OpenApiClient client = client();
        // The first call gets a token cached, so after the server stops the failure comes from the
        // post itself. That failure is returned as JSON, not thrown.
        client.requestPost("/kapi/v2/gptas/echo", "{}");
        server.stop();
        JsonObject reply = client.requestPost("/kapi/v2/gptas/echo", "{}");
        assertEquals("IO_EXCEPTION", reply.get("errorCode").getAsString());
    }
}
