/*
 * Builds the TokenRedisStorage bean that WebSecurityConfig uses to store, look up and clear
 * tokens. It receives the access and refresh token lifetimes from SecurityProps, a
 * StringRedisTemplate and an ObjectMapper, and is wired to the application's Redis connection
 * factory.
 */
package vip.jcfd.web.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

import vip.jcfd.web.config.props.SecurityProps;
import vip.jcfd.web.redis.TokenRedisStorage;

@Configuration("_redisConfiguration")
public class RedisConfig {

    private final SecurityProps securityProps;

    public RedisConfig(SecurityProps securityProps) {
        this.securityProps = securityProps;
    }

    @Bean
    public TokenRedisStorage tokenRedisTemplate(RedisConnectionFactory redisConnectionFactory, StringRedisTemplate stringRedisTemplate, ObjectMapper objectMapper) {
        TokenRedisStorage redisTemplate = new TokenRedisStorage(securityProps.getAccessTokenDuration(), securityProps.getRefreshTokenDuration(), stringRedisTemplate, objectMapper);
        redisTemplate.setConnectionFactory(redisConnectionFactory);
        // Values go through Java serialization, so objects stored through this template must be
        // Serializable; keys are stored as plain strings.
        redisTemplate.setValueSerializer(new JdkSerializationRedisSerializer());
        redisTemplate.setKeySerializer(new StringRedisSerializer());
        return redisTemplate;
    }
}
