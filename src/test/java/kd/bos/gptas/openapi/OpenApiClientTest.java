package kd.bos.gptas.openapi;

import com.google.gson.JsonObject;
import kd.bos.id.ID;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stubs.openapi.OpenApiServerStub;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OpenApiClientTest {

    private OpenApiServerStub server;

    @BeforeEach
    void startServer() throws IOException {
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
        JsonObject second = client.requestPost("kapi/v2/gptas/echo", "{\"q\":\"second\"}");
        assertEquals("first", first.getAsJsonObject("data").get("q").getAsString());
        assertEquals("second", second.getAsJsonObject("data").get("q").getAsString());
        assertEquals(1, server.getIssuedTokenCount());
    }

    @Test
    void tokenTheServerNeverIssuedThrows() {
        OpenApiClient client = client();
        AccessTokenManager.setAccessToken(client.getData(), "never-issued", System.currentTimeMillis() + 60_000);
        OpenApiException httpError = assertThrows(OpenApiException.class,
                () -> client.requestPost("/kapi/v2/gptas/echo", "{}"));
        assertEquals("401", httpError.getErrorCode());
    }

    @Test
    void refusedTokenRequestThrows() {
        OpenApiClient client = client();
        client.getData().remove("client_secret");
        OpenApiException e = assertThrows(OpenApiException.class, () -> client.requestPost("/kapi/v2/gptas/echo", "{}"));
        assertTrue(e.getMessage().startsWith("400: "), e.getMessage());
        assertEquals(0, server.getIssuedTokenCount());
    }

    @Test
    void unreachableHostGivesIoExceptionJson() {
        OpenApiClient client = client();
        client.requestPost("/kapi/v2/gptas/echo", "{}");
        server.stop();
        JsonObject reply = client.requestPost("/kapi/v2/gptas/echo", "{}");
        assertEquals("IO_EXCEPTION", reply.get("errorCode").getAsString());
    }
}
