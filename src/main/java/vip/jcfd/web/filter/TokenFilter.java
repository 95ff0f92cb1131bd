/*
 * Reads the Authorization header on each request and, when it holds a Bearer token that the
 * Redis-backed storage resolves to an Authentication, puts that Authentication into the security
 * context before passing the request on down the filter chain.
 */
package vip.jcfd.web.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

import vip.jcfd.web.redis.TokenRedisStorage;

/**
 * 从请求头读取 Bearer token，并把缓存中的用户信息放入安全上下文
 */
public class TokenFilter extends OncePerRequestFilter {
    private final TokenRedisStorage tokenRedisStorage;

    public TokenFilter(TokenRedisStorage tokenRedisStorage) {
        this.tokenRedisStorage = tokenRedisStorage;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain filterChain) throws ServletException, IOException {
        String header = request.getHeader("Authorization");
        // A missing or unknown token leaves the request anonymous, and the entry point answers it.
        if (header != null && header.startsWith("Bearer ")) {
            // substring(7) drops the seven characters of "Bearer " including its space, so a
            // header of "Bearer abc" looks up "abc".
            Authentication authentication = tokenRedisStorage.get(header.substring(7));
            if (authentication != null) {
                SecurityContextHolder.getContext().setAuthentication(authentication);
            }
        }
        // Reached on every path through the method, so the request always moves on down the chain.
        filterChain.doFilter(request, response);
    }
}
