package vip.jcfd.web.redis;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.security.core.Authentication;
import org.springframework.util.CollectionUtils;

import vip.jcfd.common.core.BizException;

/**
 * token redis 存储
 *
 */
public class TokenRedisStorage extends RedisTemplate<String, Authentication> {
    private static final Logger logger = LoggerFactory.getLogger(TokenRedisStorage.class);

    /**
     * These are used as the Redis TTLs for the access and refresh keys.
     */
    private final Duration accessTokenExpire;
    private final Duration refreshTokenExpire;
    private final StringRedisTemplate stringRedisTemplate;
    private final ObjectMapper objectMapper;

    public TokenRedisStorage(Duration accessTokenExpire, Duration refreshTokenExpire, StringRedisTemplate stringRedisTemplate, ObjectMapper objectMapper) {
        this.accessTokenExpire = accessTokenExpire;
        this.refreshTokenExpire = refreshTokenExpire;
        this.stringRedisTemplate = stringRedisTemplate;
        this.objectMapper = objectMapper;
    }

    // 用户信息 key 前缀
    private static final String ACCESS_TOKEN_KEY_PREFIX = "ACCESS_TOKEN:";

    // 刷新 Token 的 key 前缀
    private static final String REFRESH_TOKEN_KEY_PREFIX = "REFRESH_TOKEN:";

    // 用户与刷新 Token 的映射 key 前缀
    private static final String USER_REFRESH_TOKENS_PREFIX = "USER_REFRESH_TOKENS:";

    /**
     * 获取用户信息
     *
     * @param token 用户token
     * @return 用户信息
     */
    public Authentication get(String token) {
        // Returns null when the key has expired or was never stored.
        return opsForValue().get(ACCESS_TOKEN_KEY_PREFIX + token);
    }

    /**
     * 添加访问 token
     *
     * @param accessToken    访问token
     * @param authentication 用户信息
     */
    public void putAccessToken(String accessToken, Authentication authentication) {
        // Each put resets the TTL to accessTokenExpire, which is how put renews a login.
        opsForValue().set(ACCESS_TOKEN_KEY_PREFIX + accessToken, authentication, accessTokenExpire);
    }

    /**
     * 判断访问 token 是否存在
     *
     * @param token 访问token
     * @return true 存在  false 不存在
     */
    public boolean existsAccessToken(String token) {
        return opsForValue().get(ACCESS_TOKEN_KEY_PREFIX + token) != null;
    }

    /**
     * 根据访问 token 删除缓存中的 token
     *
     * @param accessToken 访问token
     */
    public void removeAccessToken(String accessToken) {
        // 删除 accessToken
        expire(ACCESS_TOKEN_KEY_PREFIX + accessToken, Duration.ZERO);
    }

    /**
     * 添加 refreshToken 到 redis
     *
     * @param refreshToken 刷新token
     * @param username     用户名
     * @param deviceId     设备id
     */
    public void putRefreshToken(String refreshToken, String username, String deviceId) {
        // 存储刷新 token
        RefreshTokenInfo tokenInfo = new RefreshTokenInfo(username, deviceId);
        try {
            stringRedisTemplate.opsForValue().set(REFRESH_TOKEN_KEY_PREFIX + refreshToken, objectMapper.writeValueAsString(tokenInfo), refreshTokenExpire);
            // 将 Refresh Token 添加到用户的 List 中
            stringRedisTemplate.opsForList().leftPush(USER_REFRESH_TOKENS_PREFIX + username, refreshToken);
        } catch (JsonProcessingException e) {
            logger.error("序列化tokenInfo出错", e);
            // Wrapped in BizException, which is thrown without a throws clause, so callers need
            // not catch a checked exception.
            throw new BizException("序列化tokenInfo出错", e);
        }
    }

    /**
     * 从 Redis 获取 RefreshTokenInfo
     *
     * @param refreshToken 刷新token
     * @return 刷新token信息
     */
    public RefreshTokenInfo getRefreshTokenInfo(String refreshToken) {
        String json = stringRedisTemplate.opsForValue().get(REFRESH_TOKEN_KEY_PREFIX + refreshToken);
        if (json != null) {
            try {
                return objectMapper.readValue(json, RefreshTokenInfo.class);
            } catch (JsonProcessingException e) {
                logger.error("反序列化tokenInfo出错", e);
                throw new BizException("反序列化tokenInfo出错", e);
            }
        }
        // Returns null when the key is missing or expired. A value that cannot be parsed throws
        // instead.
        return null;
    }

    /**
     * 判断刷新 token 是否不存在
     *
     * @param refreshToken 刷新token
     * @return true: 不存在，false: 存在
     */
    public boolean existsRefreshToken(String refreshToken) {
        // Returns true when the refresh key is absent, whether it expired, was removed or never
        // existed, and false when it is present.
        return stringRedisTemplate.opsForValue().get(REFRESH_TOKEN_KEY_PREFIX + refreshToken) == null;
    }

    /**
     * 删除缓存中的刷新 token
     *
     * @param refreshToken 刷新token
     */
    public void removeRefreshToken(String refreshToken) {
        RefreshTokenInfo tokenInfo = getRefreshTokenInfo(refreshToken);
        if(tokenInfo != null){
            // A count of 0 removes every occurrence of this token from the user's list, not just
            // the first.
            stringRedisTemplate.opsForList().remove(USER_REFRESH_TOKENS_PREFIX + tokenInfo.username(), 0, refreshToken);
        }
        // 删除 refreshToken
        expire(REFRESH_TOKEN_KEY_PREFIX + refreshToken, Duration.ZERO);
    }


    /**
     * 续签用户（登录）用户Token的过期时间
     *
     * @param token          用户token
     * @param authentication 用户信息
     */
    public void put(String token, Authentication authentication) {
        putAccessToken(token, authentication);
    }

    /**
     * 删除保存在服务器的用户（登录）token信息
     *
     * @param token 用户token
     */
    public void remove(String token) {
        removeAccessToken(token);
    }

    /**
     * 判断用户（登录）token是否在服务器存在
     *
     * @param token 用户token
     * @return true 存在  false 不存在
     */
    public boolean exists(String token) {
        return existsAccessToken(token);
    }

    /**
     * 移除所有该用户账号的token
     *
     * @param username 用户名
     */
    public void removeByUserName(String username) {
        // 获取该用户的所有 Refresh Token
        List<String> refreshTokens = stringRedisTemplate.opsForList().range(USER_REFRESH_TOKENS_PREFIX + username, 0, -1);
        // 删除这些 Refresh Token
        if (!CollectionUtils.isEmpty(refreshTokens)) {
            for (String refreshToken : refreshTokens) {
                // Only refresh tokens are tracked per user. Access tokens already issued to this
                // user stay valid until their own TTL runs out.
                expire(REFRESH_TOKEN_KEY_PREFIX + refreshToken, Duration.ZERO);
            }
        }
        // 删除 List 记录
        expire(USER_REFRESH_TOKENS_PREFIX + username, Duration.ZERO);
    }

    /**
     * 刷新访问 token
     *
     * @param refreshToken     刷新token
     * @param newAuthentication 新的用户信息
     * @return token刷新结果
     */
    public TokenRefreshResult refreshAccessToken(String refreshToken, Authentication newAuthentication) {
        // 校验 Refresh Token 是否存在
        if (existsRefreshToken(refreshToken)) {
            // A null result tells the caller the refresh token is unknown or expired. Nothing is
            // issued in that case.
            return null; // Refresh Token 无效或已过期
        }
        RefreshTokenInfo tokenInfo = getRefreshTokenInfo(refreshToken);
        // The key may expire after the check, and two requests may carry the same token: only the
        // request that takes the token off the user's list issues new tokens.
        if (tokenInfo == null || Long.valueOf(0).equals(stringRedisTemplate.opsForList().remove(USER_REFRESH_TOKENS_PREFIX + tokenInfo.username(), 0, refreshToken))) {
            return null;
        }
        // Both new tokens are random UUID strings, so they are not derived from the old tokens.
        String newAccessToken = UUID.randomUUID().toString();
        String newRefreshToken = UUID.randomUUID().toString();
        String username = tokenInfo.username();
        // 存入新的访问 token 及其用户信息
        putAccessToken(newAccessToken, newAuthentication);
        // 删除刷新token
        removeRefreshToken(refreshToken);
        // 将新的 Refresh Token 存入 Redis
        putRefreshToken(newRefreshToken, username, tokenInfo.deviceId());
        // 返回新的 Access Token 和 Refresh Token
        return new TokenRefreshResult(newAccessToken, newRefreshToken, username);
    }

    /**
     * 清理过期 token
     */
    public void clearExpiredTokens() {
        logger.info("开始清理过期token");
        // 遍历所有保存用户刷新token的key
        Set<String> refreshKeys = keys(USER_REFRESH_TOKENS_PREFIX + "*");
        // 遍历所有用户的 Refresh Token 集合
        if (!CollectionUtils.isEmpty(refreshKeys)) {
            for (String key : refreshKeys) {
                List<String> refreshTokens = stringRedisTemplate.opsForList().range(key, 0, -1);
                if (!CollectionUtils.isEmpty(refreshTokens)) {
                    for (String refreshToken : refreshTokens) {
                        // 如果 Refresh Token 在 Redis 中不存在，则从集合中移除
                        if (existsRefreshToken(refreshToken)) {
                            // 删除过期 refreshToken
                            stringRedisTemplate.opsForList().remove(key, 0, refreshToken);
                        }
                    }
                }
            }
        }
        logger.info("清理过期token完成");
    }

    /**
     * 刷新Token信息
     */
    public record RefreshTokenInfo(
            /*用户名*/
            String username,
            /*设备id*/
            String deviceId) {
    }

    /**
     * token刷新结果
     */
    public record TokenRefreshResult(
            /*刷新后的accessToken*/
            String accessToken,
            /*刷新后的refreshToken*/
            String refreshToken,
            /*用户名*/
            String username) {
    }
}
