/*
 * Starts the application on a random port with the access-token lifetime set to one hour, logs in
 * over HTTP and checks that both the expiresIn value of the answer and the time-to-live of the
 * access-token key in Redis follow that setting.
 */
package vip.jcfd.web;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * zkh.security.access-token-duration set apart from zkh.security.duration decides the access
 * token's lifetime, in Redis and in the login answer.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "zkh.security.access-token-duration=1h")
class AccessTokenDurationTest {

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private StringRedisTemplate redis;

    @Test
    void expiresInIsTheAccessTokenLifetime() {
        JsonNode login = rest.postForObject("/login", Map.of("username", "admin", "password", "admin123"), JsonNode.class);
        assertThat(login.path("code").asInt()).isEqualTo(200);
        assertThat(login.at("/data/expiresIn").asLong()).isEqualTo(3600);
        Long ttl = redis.getExpire("ACCESS_TOKEN:" + login.at("/data/accessToken").asText());
        // 1h is 3600 seconds; the lower bound 1801 sits just above the 1800 seconds the other
        // tests expect without this property, so a key on that lifetime would fail, while a few
        // seconds spent since login still pass.
        assertThat(ttl).isBetween(1801L, 3600L);
    }
}
