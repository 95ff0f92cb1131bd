/*
 * Exposes two token endpoints under "auth", built on TokenRedisStorage. Refresh looks up the
 * stored info for a refresh token and re-authenticates its username through the
 * AuthenticationManager. It then asks storage to issue a new token pair, which it returns with the
 * type "Bearer". Logout resolves the Bearer access token from the Authorization header back to an
 * Authentication. It then deletes that token, and with all=true also deletes the user's refresh
 * tokens. Failures come back as R error responses rather than thrown exceptions.
 */
package vip.jcfd.web.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import vip.jcfd.common.core.R;
import vip.jcfd.common.dto.TokenRefreshRequest;
import vip.jcfd.common.dto.TokenRefreshResponse;
import vip.jcfd.log.annotation.Log;
import vip.jcfd.web.auth.RefreshTokenAuthenticationToken;
import vip.jcfd.web.redis.TokenRedisStorage;

/**
 * 认证控制器
 * 处理Token刷新、登出等认证相关操作
 */
@RestController
@RequestMapping("auth")
@Tag(name = "认证管理", description = "认证相关接口")
public class AuthController {
    private static final Logger log = LoggerFactory.getLogger(AuthController.class);

    private final AuthenticationManager authenticationManager;
    private final TokenRedisStorage tokenRedisStorage;

    public AuthController(AuthenticationManager authenticationManager, TokenRedisStorage tokenRedisStorage) {
        this.authenticationManager = authenticationManager;
        this.tokenRedisStorage = tokenRedisStorage;
    }

    /**
     * Token刷新
     */
    @PostMapping("/refresh-token")
    @Operation(summary = "刷新Token", description = "使用Refresh Token获取新的Access Token和Refresh Token")
    @Log("刷新了token")
    public R<TokenRefreshResponse> refreshToken(@Valid @RequestBody TokenRefreshRequest request) {
        // Only the first ten characters are logged. A shorter token is logged whole, so a
        // 6-character token appears in full followed by "...".
        log.info("Token刷新请求: {}", request.refreshToken().substring(0, Math.min(10, request.refreshToken().length())) + "...");

        // 验证Refresh Token是否有效
        if (tokenRedisStorage.existsRefreshToken(request.refreshToken())) {
            log.warn("Refresh Token无效或已过期");
            return R.error("Refresh Token无效或已过期");
        }

        // 获取Refresh Token关联的用户信息
        TokenRedisStorage.RefreshTokenInfo tokenInfo = tokenRedisStorage.getRefreshTokenInfo(request.refreshToken());
        // Without stored info there is no username to re-authenticate, so the request stops here
        // before the AuthenticationManager is involved.
        if (tokenInfo == null) {
            log.warn("无法解析Refresh Token信息");
            return R.error("Refresh Token信息无效");
        }

        try {
            // 重新认证用户（确保用户仍然有效）
            RefreshTokenAuthenticationToken authToken = new RefreshTokenAuthenticationToken(tokenInfo.username(), "");
            Authentication authentication = authenticationManager.authenticate(authToken);

            // 刷新Token
            TokenRedisStorage.TokenRefreshResult refreshResult =
                    tokenRedisStorage.refreshAccessToken(request.refreshToken(), authentication);

            // A null result from storage becomes a plain error response, not a server error.
            if (refreshResult == null) {
                return R.error("Token刷新失败");
            }

            log.info("Token刷新成功，用户: {}", tokenInfo.username());

            TokenRefreshResponse response = new TokenRefreshResponse(
                    refreshResult.accessToken(),
                    refreshResult.refreshToken(),
                    "Bearer"
            );

            return R.success(response);

        } catch (AuthenticationException e) {
            log.error("用户认证失败，用户: {}", tokenInfo.username(), e);
            return R.error("用户认证失败");
        } catch (Exception e) {
            log.error("Token刷新失败", e);
            return R.serverError("Token刷新失败");
        }
    }

    /**
     * 登出
     */
    @PostMapping("/logout")
    @Operation(summary = "登出", description = "登出当前设备或所有设备")
    public R<Void> logout(
            @Parameter(description = "是否登出所有设备") @RequestParam(value = "all", defaultValue = "false") boolean all,
            HttpServletRequest request) {

        String header = request.getHeader("Authorization");
        if (header != null && header.startsWith("Bearer ")) {
            // This strips the 7-character "Bearer " prefix, so "Bearer abc" yields "abc".
            String accessToken = header.substring(7);
            Authentication authentication = tokenRedisStorage.get(accessToken);
            // A token that storage cannot resolve falls through to the invalid-token response
            // below, just like a missing header.
            if (authentication != null) {
                String username = authentication.getName();
                log.info("用户「{}」登出请求，all: {}", username, all);

                // This access token is removed either way. all=true also removes every refresh
                // token stored for the username.
                if (all) {
                    // 登出所有设备
                    tokenRedisStorage.removeAccessToken(accessToken);
                    tokenRedisStorage.removeByUserName(username);
                    log.info("用户「{}」已从所有设备登出", username);
                } else {
                    // 只登出当前设备
                    tokenRedisStorage.removeAccessToken(accessToken);
                    log.info("用户「{}」已从当前设备登出", username);
                }

                return R.success("登出成功");
            }
        }

        // This response covers a missing header, a scheme other than "Bearer ", and an access
        // token unknown to storage.
        return R.error("无效的Token");
    }
}
