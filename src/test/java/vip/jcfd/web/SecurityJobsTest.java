package vip.jcfd.web;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The module's jobs over real HTTP and a real Redis, as the example application joins them.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SecurityJobsTest {

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private StringRedisTemplate redis;

    @Test
    void loginIssuesTokensThatAuthenticateRequests() {
        JsonNode login = login("admin", "admin123");
        assertR(login, 200, "登录成功");
        JsonNode data = login.path("data");
        String accessToken = data.path("accessToken").asText();
        assertThat(data.path("tokenType").asText()).isEqualTo("Bearer");
        assertThat(data.path("username").asText()).isEqualTo("admin");
        assertThat(redis.hasKey("ACCESS_TOKEN:" + accessToken)).isTrue();
        assertThat(redis.opsForValue().get("REFRESH_TOKEN:" + data.path("refreshToken").asText())).contains("\"username\":\"admin\"");
        assertThat(redis.opsForList().range("USER_REFRESH_TOKENS:admin", 0, -1)).contains(data.path("refreshToken").asText());

        assertR(send(HttpMethod.GET, "/nothing", null, accessToken), 404, "您访问的地址不存在");
        assertR(send(HttpMethod.GET, "/nothing", null, null), 401, "未登录");
        assertR(send(HttpMethod.GET, "/nothing", null, "unknown"), 401, "未登录");
    }

    @Test
    void controllerLogoutEndsTheAccessTokenAndWithAllTheRefreshTokens() {
        String accessToken = login("user", "user123").at("/data/accessToken").asText();
        assertR(send(HttpMethod.POST, "/auth/logout", null, accessToken), 200, "登出成功");
        assertR(send(HttpMethod.GET, "/nothing", null, accessToken), 401, "未登录");

        JsonNode data = login("user", "user123").path("data");
        accessToken = data.path("accessToken").asText();
        assertR(send(HttpMethod.POST, "/auth/logout?all=true", null, accessToken), 200, "登出成功");
        assertR(send(HttpMethod.GET, "/nothing", null, accessToken), 401, "未登录");
        assertR(refresh(data.path("refreshToken").asText()), 400, "Refresh Token无效或已过期");
    }

    private JsonNode refresh(String refreshToken) {
        return send(HttpMethod.POST, "/auth/refresh-token", Map.of("refreshToken", refreshToken), null);
    }

    private JsonNode login(String username, String password) {
        return send(HttpMethod.POST, "/login", Map.of("username", username, "password", password), null);
    }

    private JsonNode send(HttpMethod method, String path, Object body, String accessToken) {
        HttpHeaders headers = new HttpHeaders();
        if (accessToken != null) {
            headers.setBearerAuth(accessToken);
        }
        return rest.exchange(path, method, new HttpEntity<>(body, headers), JsonNode.class).getBody();
    }

    private static void assertR(JsonNode r, int code, String message) {
        assertThat(r.path("code").asInt()).isEqualTo(code);
        assertThat(r.path("message").asText()).isEqualTo(message);
    }
}
