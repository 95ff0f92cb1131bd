/*
 * Binds the zkh.security configuration block: a list of URL patterns to skip, plus access-token
 * and refresh-token lifetimes. The getters supply fallbacks, so callers get a lifetime even when
 * only part of the block is set.
 */
package vip.jcfd.web.config.props;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "zkh.security")
public class SecurityProps {
    private String[] ignoreUrls;
    private Duration duration; // access token失效时间的默认值
    private Duration accessTokenDuration; // access token失效时间
    private Duration refreshTokenDuration; // refresh token失效时间

    public String[] getIgnoreUrls() {
        return ignoreUrls;
    }

    public void setIgnoreUrls(String[] ignoreUrls) {
        this.ignoreUrls = ignoreUrls;
    }

    public Duration getDuration() {
        return duration;
    }

    public void setDuration(Duration duration) {
        this.duration = duration;
    }

    /**
     * The access lifetime falls back to duration. If neither accessTokenDuration nor duration is
     * configured, this returns null, so callers must handle a missing value.
     */
    public Duration getAccessTokenDuration() {
        // 如果没有专门设置access token失效时间，使用duration字段
        return accessTokenDuration != null ? accessTokenDuration : duration;
    }

    public void setAccessTokenDuration(Duration accessTokenDuration) {
        this.accessTokenDuration = accessTokenDuration;
    }

    /**
     * If no refresh lifetime is configured, a fresh seven-day Duration is returned on each call.
     */
    public Duration getRefreshTokenDuration() {
        // 如果没有设置refresh token时间，默认为7天
        return refreshTokenDuration != null ? refreshTokenDuration : Duration.ofDays(7);
    }

    public void setRefreshTokenDuration(Duration refreshTokenDuration) {
        this.refreshTokenDuration = refreshTokenDuration;
    }

}
