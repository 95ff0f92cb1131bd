/*
 * Runs the example application on a random port against Redis and drives login, token refresh,
 * both logout routes, the token cleanup job and the auditor through HTTP or the beans, checking
 * each R answer and the Redis keys behind it. Access tokens live under ACCESS_TOKEN:, refresh
 * tokens under REFRESH_TOKEN:, and each user's refresh tokens are listed under
 * USER_REFRESH_TOKENS: plus the username. The tests share one Redis, so they use fresh logins or
 * random UUID tokens rather than fixed keys.
 */
package vip.jcfd.web;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.domain.AuditorAware;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;

import vip.jcfd.web.config.WebSecurityConfig;
import vip.jcfd.web.redis.TokenRedisStorage;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

/**
 * The module's jobs over real HTTP and a real Redis, as the example application joins them.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SecurityJobsTest {

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private StringRedisTemplate redis;
    @Autowired
    private TokenRedisStorage tokenRedisStorage;

    @Test
    void loginIssuesTokensThatAuthenticateRequests() {
        JsonNode login = login("admin", "admin123");
        assertR(login, 200, "登录成功");
        JsonNode data = login.path("data");
        String accessToken = data.path("accessToken").asText();
        String refreshToken = data.path("refreshToken").asText();
        assertThat(data.path("tokenType").asText()).isEqualTo("Bearer");
        // Without an access-token-duration property the test expects 1800 seconds.
        assertThat(data.path("expiresIn").asLong()).isEqualTo(1800);
        assertThat(data.path("username").asText()).isEqualTo("admin");
        // The key's remaining life must be positive and no more than the 1800 seconds of
        // expiresIn.
        assertThat(redis.getExpire("ACCESS_TOKEN:" + accessToken)).isBetween(1L, 1800L);
        // Refresh tokens are given seven days; the lower bound leaves a minute for the time spent
        // between login and this check.
        assertThat(redis.getExpire("REFRESH_TOKEN:" + refreshToken)).isBetween(Duration.ofDays(7).minusMinutes(1).toSeconds(), Duration.ofDays(7).toSeconds());
        // The stored refresh value is JSON that names its user, which refresh reads back.
        assertThat(redis.opsForValue().get("REFRESH_TOKEN:" + refreshToken)).contains("\"username\":\"admin\"");
        assertThat(redis.opsForList().range("USER_REFRESH_TOKENS:admin", 0, -1)).contains(refreshToken);

        // A known token gets past security, so an unmapped path reaches the error controller's
        // 404; without a token, or with one Redis does not hold, the same path is refused as not
        // logged in.
        assertR(send(HttpMethod.GET, "/nothing", null, accessToken), 404, "您访问的地址不存在");
        assertR(send(HttpMethod.GET, "/nothing", null, null), 401, "未登录");
        assertR(send(HttpMethod.GET, "/nothing", null, "unknown"), 401, "未登录");
    }

    @Test
    void loginRefusesWrongPasswordAndUnreadableBody() {
        assertR(login("admin", "wrong"), 400, "用户名或密码错误");
        // A body that is not JSON is answered like a wrong password rather than with a parse
        // error.
        assertR(send(HttpMethod.POST, "/login", "not json", null), 400, "用户名或密码错误");
    }

    @Test
    void passwordEncoderHashesAreAcceptedByLogin(@Autowired PasswordEncoder passwordEncoder,
                                                 @Autowired InMemoryUserDetailsManager users) {
        // Hashes with the application's PasswordEncoder bean, so login must accept hashes that
        // encoder makes.
        users.createUser(User.withUsername("encoded").password(passwordEncoder.encode("secret")).roles("USER").build());
        assertR(login("encoded", "secret"), 200, "登录成功");
    }

    @Test
    void refreshGivesANewPairAndRetiresTheOldRefreshToken() {
        String refreshToken = login("admin", "admin123").at("/data/refreshToken").asText();
        JsonNode refreshed = refresh(refreshToken);
        assertThat(refreshed.path("code").asInt()).isEqualTo(200);
        assertThat(refreshed.at("/data/tokenType").asText()).isEqualTo("Bearer");
        assertR(send(HttpMethod.GET, "/nothing", null, refreshed.at("/data/accessToken").asText()), 404, "您访问的地址不存在");
        // Using the first refresh token again fails, so each refresh token works once.
        assertR(refresh(refreshToken), 400, "Refresh Token无效或已过期");
    }

    @Test
    void refreshErrorsAnswerAsR() {
        // A blank token fails @NotBlank, and the message starts with the field name.
        assertThat(refresh(" ").path("message").asText()).startsWith("refreshToken: ");
        String ghost = UUID.randomUUID().toString();
        // Stores a refresh token for a user the user store lacks, so refresh finds the token but
        // cannot load its user.
        tokenRedisStorage.putRefreshToken(ghost, "ghost", "desktop-test");
        assertR(refresh(ghost), 400, "用户认证失败");
        String unreadable = UUID.randomUUID().toString();
        // Writes a value that is not JSON under a refresh key, with a one-minute expiry so it does
        // not linger.
        redis.opsForValue().set("REFRESH_TOKEN:" + unreadable, "not json", Duration.ofMinutes(1));
        assertR(refresh(unreadable), 400, "反序列化tokenInfo出错");
        // An unreadable body on the refresh endpoint, unlike on /login, ends as a 500 with the
        // server-busy message.
        assertR(send(HttpMethod.POST, "/auth/refresh-token", "not json", null), 500, "服务器繁忙，请稍候重试");
        // Calling /error directly, with no error attributes, gives the controller's 500 answer.
        assertR(send(HttpMethod.GET, "/error", null, null), 500, "服务器内部错误");
    }

    @Test
    void controllerLogoutEndsTheAccessTokenAndWithAllTheRefreshTokens() {
        String accessToken = login("user", "user123").at("/data/accessToken").asText();
        // Plain logout ends the access token that sent it.
        assertR(send(HttpMethod.POST, "/auth/logout", null, accessToken), 200, "登出成功");
        assertR(send(HttpMethod.GET, "/nothing", null, accessToken), 401, "未登录");

        JsonNode data = login("user", "user123").path("data");
        accessToken = data.path("accessToken").asText();
        // all=true also removes the user's refresh tokens, so the refresh token from the same
        // login no longer works.
        assertR(send(HttpMethod.POST, "/auth/logout?all=true", null, accessToken), 200, "登出成功");
        assertR(send(HttpMethod.GET, "/nothing", null, accessToken), 401, "未登录");
        assertR(refresh(data.path("refreshToken").asText()), 400, "Refresh Token无效或已过期");
    }

    @Test
    void filterLogoutEndsTheAccessTokenAndWithAllTheRefreshTokens() {
        JsonNode data = login("user", "user123").path("data");
        String accessToken = data.path("accessToken").asText();
        // Sent without a token, /logout still answers success but ends nothing, so the access
        // token keeps working.
        assertR(send(HttpMethod.POST, "/logout", null, null), 200, "退出成功");
        assertR(send(HttpMethod.GET, "/nothing", null, accessToken), 404, "您访问的地址不存在");

        // Sent with the token, the filter logout ends it and, with all=true, the user's refresh
        // tokens too.
        assertR(send(HttpMethod.POST, "/logout?all=true", null, accessToken), 200, "退出成功");
        assertR(send(HttpMethod.GET, "/nothing", null, accessToken), 401, "未登录");
        assertR(refresh(data.path("refreshToken").asText()), 400, "Refresh Token无效或已过期");
    }

    @Test
    void unauthenticatedStoredAuthenticationIsDenied() {
        String token = UUID.randomUUID().toString();
        // Stores an Authentication marked unauthenticated; TokenFilter puts it into the context as
        // found, and the request is then refused with 403 rather than 401.
        tokenRedisStorage.putAccessToken(token, UsernamePasswordAuthenticationToken.unauthenticated("admin", null));
        assertR(send(HttpMethod.GET, "/nothing", null, token), 403, "无权限");
    }

    @Test
    void clearExpiredTokensKeepsOnlyLiveRefreshTokens(@Autowired WebSecurityConfig webSecurityConfig) {
        String live = login("user", "user123").at("/data/refreshToken").asText();
        // Two logins give the user two refresh tokens; deleting one refresh key by hand mimics its
        // expiry while leaving it in the user's list.
        String gone = login("user", "user123").at("/data/refreshToken").asText();
        redis.delete("REFRESH_TOKEN:" + gone);
        webSecurityConfig.scheduleClearExpiredTokens();
        // Waited for rather than checked at once, since the list may change only after the call
        // returns.
        await().until(() -> !redis.opsForList().range("USER_REFRESH_TOKENS:user", 0, -1).contains(gone));
        // The list entry whose key still exists stays.
        assertThat(redis.opsForList().range("USER_REFRESH_TOKENS:user", 0, -1)).contains(live);
    }

    @Test
    void auditorIsTheLoggedInUserElseSystem(@Autowired AuditorAware<String> auditorAware) {
        // Clears any context left on this thread so the first check sees no authentication.
        SecurityContextHolder.clearContext();
        assertThat(auditorAware.getCurrentAuditor()).contains("system");
        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("admin", null));
        try {
            assertThat(auditorAware.getCurrentAuditor()).contains("admin");
        } finally {
            // Clearing in finally keeps this authentication from reaching later tests on the same
            // thread.
            SecurityContextHolder.clearContext();
        }
    }

    private JsonNode login(String username, String password) {
        return send(HttpMethod.POST, "/login", Map.of("username", username, "password", password), null);
    }

    private JsonNode refresh(String refreshToken) {
        return send(HttpMethod.POST, "/auth/refresh-token", Map.of("refreshToken", refreshToken), null);
    }

    /**
     * Sends a Bearer header only when a token is given; TestRestTemplate does not throw on error
     * statuses, so the body is read as JSON for any status.
     */
    private JsonNode send(HttpMethod method, String path, Object body, String accessToken) {
        HttpHeaders headers = new HttpHeaders();
        if (accessToken != null) {
            headers.setBearerAuth(accessToken);
        }
        return rest.exchange(path, method, new HttpEntity<>(body, headers), JsonNode.class).getBody();
    }

    /**
     * Checks only the R code and message; data and success are left to the callers.
     */
    private static void assertR(JsonNode r, int code, String message) {
        assertThat(r.path("code").asInt()).isEqualTo(code);
        assertThat(r.path("message").asText()).isEqualTo(message);
    }
}
