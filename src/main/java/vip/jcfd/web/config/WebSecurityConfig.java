/*
 * Configures stateless, token-based security. A JSON login filter sends credentials to the
 * AuthenticationManager, which holds a password provider and a refresh-token provider. On success
 * the shared handler record issues random access and refresh tokens, saves them in
 * TokenRedisStorage and returns them, while TokenFilter, placed before the login filter, runs on
 * later requests. Logout removes the caller's token, and unauthenticated, forbidden and
 * failed-login cases answer with JSON R bodies. It also clears expired tokens every half hour and
 * supplies the JPA auditor name.
 */
package vip.jcfd.web.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.security.Principal;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.ConfigurationPropertiesScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.data.domain.AuditorAware;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;
import org.springframework.http.HttpStatus;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.authentication.logout.LogoutHandler;

import vip.jcfd.common.core.R;
import vip.jcfd.common.dto.LoginResponse;
import vip.jcfd.web.auth.CustomDaoAuthenticationProvider;
import vip.jcfd.web.auth.RefreshTokenAuthProvider;
import vip.jcfd.web.config.props.SecurityProps;
import vip.jcfd.web.filter.JsonUsernamePasswordAuthenticationFilter;
import vip.jcfd.web.filter.TokenFilter;
import vip.jcfd.web.redis.TokenRedisStorage;

@Configuration("_webSecurityConfiguration")
@EnableWebSecurity
@ConfigurationPropertiesScan(basePackageClasses = SecurityProps.class)
@EnableJpaAuditing
@EnableAsync
@EnableScheduling
public class WebSecurityConfig {

    /**
     * Static, so the nested handler records below log through it too.
     */
    private static final Logger log = LoggerFactory.getLogger(WebSecurityConfig.class);
    private final SecurityProps securityProps;
    private final ObjectMapper objectMapper;
    private final TokenRedisStorage tokenRedisStorage;

    /**
     * Adds both providers to the shared AuthenticationManagerBuilder. Their supports checks do not
     * overlap: the refresh provider takes RefreshTokenAuthenticationToken, and the password
     * provider takes exactly UsernamePasswordAuthenticationToken.
     */
    public WebSecurityConfig(SecurityProps securityProps, ObjectMapper objectMapper, TokenRedisStorage tokenRedisStorage, AuthenticationManagerBuilder builder, UserDetailsService userDetailsService) {
        this.securityProps = securityProps;
        this.objectMapper = objectMapper;
        this.tokenRedisStorage = tokenRedisStorage;

        // RefreshToken 登录认证处理器
        builder.authenticationProvider(new RefreshTokenAuthProvider(userDetailsService));
        // DaO 登录认证处理器
        DaoAuthenticationProvider authenticationProvider = new CustomDaoAuthenticationProvider(userDetailsService);
        // 使用 BCryptPasswordEncoder 校验密码
        authenticationProvider.setPasswordEncoder(new BCryptPasswordEncoder());
        // Stored passwords must be BCrypt hashes for this provider to match them. It uses its own
        // encoder instance, separate from the passwordEncoder bean, but with the same algorithm.
        builder.authenticationProvider(authenticationProvider);
    }


    /**
     * 自动清理过期的token，每 30分钟 执行一次
     */
    @SuppressWarnings("SpringSchedulingInspection")
    @Scheduled(cron = "0 */30 * * * *")
    @Async
    public void scheduleClearExpiredTokens() {
        // The cron fires at second 0 of minutes 0 and 30 of every hour. Because of @Async, the
        // clearing runs on the async executor rather than the scheduler thread.
        tokenRedisStorage.clearExpiredTokens();
    }

    /**
     * 配置一个能够在各自实体的保存、更新的时候进行审计操作的审计操作接口
     */
    @Bean
    public AuditorAware<String> auditorAware() {
        // When the context holds no Authentication, the auditor is "system"; otherwise it is the
        // Authentication's name.
        return () -> Optional.ofNullable(SecurityContextHolder.getContext())
                .map(SecurityContext::getAuthentication)
                .map(Principal::getName)
                .or(() -> Optional.of("system"));
    }

    @Bean
    public PasswordEncoder passwordEncoder() {
        // Exposed so other code can hash passwords in the BCrypt form the login provider verifies.
        return new BCryptPasswordEncoder();
    }

    @Bean
    @ConditionalOnMissingBean
    public TokenFilter tokenFilter() {
        // Skipped when the application defines its own TokenFilter bean, which is then injected
        // into the filter chain instead.
        return new TokenFilter(tokenRedisStorage);
    }

    @Bean
    public AuthenticationManager authenticationManager(AuthenticationConfiguration authenticationConfiguration) throws Exception {
        // Returns the manager built from the AuthenticationManagerBuilder, so the JSON login
        // filter reaches both providers added in the constructor.
        return authenticationConfiguration.getAuthenticationManager();
    }

    @Bean
    @Order
    public SecurityFilterChain security(HttpSecurity http, TokenFilter tokenFilter, AuthenticationManager authenticationManager) throws Exception {

        // 允许所有异步请求
        // 允许访问配置中忽略的地址
        // 其他的需要登陆后才能访问
        http.authorizeHttpRequests(config -> config
                .dispatcherTypeMatchers(DispatcherType.ASYNC).permitAll()
                .requestMatchers(securityProps.getIgnoreUrls()).permitAll()
                .anyRequest().authenticated()
        );

        // One record instance serves as the entry point for unauthenticated access and as the
        // login success and failure handler. Sessions and CSRF are disabled further on, so
        // requests rely on tokens rather than server-side session state.
        CustomAuthenticationEntryPoint authenticationEntryPoint = new CustomAuthenticationEntryPoint(objectMapper, tokenRedisStorage, securityProps);

        // 配置表单登录
        http.formLogin(config -> config.loginProcessingUrl("/login"));


        // 禁用 csrf
        http.csrf(AbstractHttpConfigurer::disable);


        // 退出登录处理
        http.logout(config -> config.addLogoutHandler(new CustomLogoutHandler(objectMapper, tokenRedisStorage)));


        // 禁用 remember me
        http.rememberMe(AbstractHttpConfigurer::disable);


        // 禁用session
        http.sessionManagement(AbstractHttpConfigurer::disable);


        // 处理未认证和无权限
        http.exceptionHandling(config -> {
            // A request reaching an authenticated-only URL without a valid Authentication gets the
            // JSON 401 body from commence.
            config.authenticationEntryPoint(authenticationEntryPoint);
            config.accessDeniedHandler(new CustomAccessDeniedHandler(objectMapper));
        });


        // 添加token验证过滤器
        http.addFilterBefore(tokenFilter, UsernamePasswordAuthenticationFilter.class);


        // 添加JsonUsernamePasswordAuthenticationFilter
        JsonUsernamePasswordAuthenticationFilter usernamePasswordAuthenticationFilter = new JsonUsernamePasswordAuthenticationFilter(objectMapper, authenticationManager);
        usernamePasswordAuthenticationFilter.setAuthenticationSuccessHandler(authenticationEntryPoint);
        usernamePasswordAuthenticationFilter.setAuthenticationFailureHandler(authenticationEntryPoint);
        // The JSON filter takes the slot of UsernamePasswordAuthenticationFilter, so TokenFilter,
        // added before that slot, runs ahead of it on each request.
        http.addFilterAt(usernamePasswordAuthenticationFilter, UsernamePasswordAuthenticationFilter.class);


        return http.build();
    }


    /**
     * Writes the JSON response for three outcomes: missing authentication, failed login and
     * successful login. Only the success path uses tokenRedisStorage.
     */
    private record CustomAuthenticationEntryPoint(ObjectMapper objectMapper, TokenRedisStorage tokenRedisStorage,
                                                  SecurityProps securityProps) implements AuthenticationEntryPoint, AuthenticationFailureHandler, AuthenticationSuccessHandler {

        @Override
        public void commence(HttpServletRequest request, HttpServletResponse response,
                             AuthenticationException authException) throws IOException, ServletException {
            log.warn("访问 {} ,但是认证失败", request.getRequestURI(), authException);
            // The client reads the 401 from the body's code field, along with success false.
            R<Object> data = new R<>(HttpStatus.UNAUTHORIZED.value(), "未登录", false, null);
            response.setContentType("application/json;charset=UTF-8");
            objectMapper.writeValue(response.getWriter(), data);
        }

        @Override
        public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
                                            AuthenticationException exception) throws IOException, ServletException {
            log.warn("登录失败", exception);
            // Every failure cause gets the same message and 400 code, so the reply does not reveal
            // whether the username or the password was wrong.
            R<Object> data = new R<>(HttpStatus.BAD_REQUEST.value(), "用户名或密码错误", false, null);
            response.setContentType("application/json;charset=UTF-8");
            objectMapper.writeValue(response.getWriter(), data);
        }

        @Override
        public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
                                            Authentication authentication) throws IOException, ServletException {
            log.info("用户「{}」登录成功", authentication.getName());
            // Both tokens are independent random UUIDs and carry no user data, so the user behind
            // a token can only be found through the storage.
            String accessToken = UUID.randomUUID().toString();
            String refreshToken = UUID.randomUUID().toString();

            // The access token maps to the full Authentication, while the refresh token maps only
            // to the username and a device id.
            tokenRedisStorage.putAccessToken(accessToken, authentication);
            String deviceId = extractDeviceId(request);
            tokenRedisStorage.putRefreshToken(refreshToken, authentication.getName(), deviceId);

            LoginResponse loginResponse = new LoginResponse(accessToken, refreshToken, "Bearer",
                    securityProps.getAccessTokenDuration().getSeconds(), authentication.getName());
            response.setContentType("application/json;charset=UTF-8");
            R<LoginResponse> data = new R<>(HttpStatus.OK.value(), "登录成功", true, loginResponse);
            objectMapper.writeValue(response.getWriter(), data);
        }


        /**
         * 提取设备ID
         */
        private String extractDeviceId(HttpServletRequest request) {
            // Builds "<type>-<remote address>" from User-Agent keywords, checked in order: mobile,
            // then tablet, otherwise desktop. An iPad string that also contains "Mobile" therefore
            // yields "mobile-…", and a missing header yields "unknown-…". Two devices of the same
            // type behind one address get the same id.
            String userAgent = request.getHeader("User-Agent");
            if (userAgent != null) {
                if (userAgent.contains("Mobile") || userAgent.contains("Android") || userAgent.contains("iPhone")) {
                    return "mobile-" + request.getRemoteAddr();
                } else if (userAgent.contains("Tablet") || userAgent.contains("iPad")) {
                    return "tablet-" + request.getRemoteAddr();
                } else {
                    return "desktop-" + request.getRemoteAddr();
                }
            }
            return "unknown-" + request.getRemoteAddr();
        }
    }


    private record CustomAccessDeniedHandler(ObjectMapper objectMapper) implements AccessDeniedHandler {

        @Override
        public void handle(HttpServletRequest request, HttpServletResponse response,
                           AccessDeniedException accessDeniedException) throws IOException, ServletException {
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            log.warn("访问被拒绝", accessDeniedException);
            // Only the log line depends on isAuthenticated; the 403 body written afterwards is the
            // same either way.
            if (authentication.isAuthenticated()) {
                log.warn("用户「{}」访问「{}」被拒绝，因为：{}", authentication.getPrincipal(),
                        request.getRequestURI(), accessDeniedException.getMessage());
            } else {
                log.warn("匿名用户访问「{}」被拒绝，因为：{}", request.getRequestURI(),
                        accessDeniedException.getMessage());
            }
            R<Object> data = new R<>(HttpStatus.FORBIDDEN.value(), "无权限", false, null);
            response.setContentType("application/json;charset=UTF-8");
            objectMapper.writeValue(response.getWriter(), data);
        }
    }


    private record CustomLogoutHandler(ObjectMapper objectMapper, TokenRedisStorage tokenRedisStorage) implements LogoutHandler {

        @Override
        public void logout(HttpServletRequest request, HttpServletResponse response,
                           Authentication authentication) {
            String header = request.getHeader("Authorization");
            // Only a "Bearer <token>" header is used: substring(7) drops the seven-character
            // prefix, so "Bearer abc" gives "abc".
            if (header != null && header.startsWith("Bearer ")) {
                String token = header.substring(7);
                // The stored Authentication is read before its entry is removed, so its name is
                // still available for the log and the all-devices removal. It replaces the
                // Authentication passed in by Spring.
                authentication = tokenRedisStorage.get(token);
                tokenRedisStorage.remove(token);
            }

            if (authentication != null) {
                log.info("用户「{}」退出成功", authentication.getName());
                String all = request.getParameter("all");
                // Only the exact string "true" in the all parameter also removes every token of
                // that user; any other value logs out just this token.
                if ("true".equals(all)) {
                    tokenRedisStorage.removeByUserName(authentication.getName());
                }
            }
            // The success body is written even when no token was found.
            R<Object> data = new R<>(HttpStatus.OK.value(), "退出成功", true, null);
            response.setContentType("application/json;charset=UTF-8");
            try {
                objectMapper.writeValue(response.getWriter(), data);
            } catch (IOException e) {
                // logout cannot throw checked exceptions, so a write failure is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        }
    }

}
