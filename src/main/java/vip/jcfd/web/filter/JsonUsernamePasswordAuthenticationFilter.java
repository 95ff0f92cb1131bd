/*
 * Replaces the form-parameter login of Spring Security's UsernamePasswordAuthenticationFilter with
 * a JSON body holding username and password. That body is turned into an unauthenticated token and
 * handed to the AuthenticationManager.
 */
package vip.jcfd.web.filter;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

public class JsonUsernamePasswordAuthenticationFilter extends UsernamePasswordAuthenticationFilter {
    private final ObjectMapper objectMapper;

    public JsonUsernamePasswordAuthenticationFilter(ObjectMapper objectMapper, AuthenticationManager authenticationManager) {
        super(authenticationManager);
        this.objectMapper = objectMapper;
    }

    private record LoginDTO(String username, String password) {
    }

    @Override
    public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response) throws AuthenticationException {
        // The comparison is case-sensitive, so only the exact method name "POST" is accepted.
        if (!request.getMethod().equals("POST")) {
            throw new AuthenticationServiceException("登录请求只支持POST");
        }

        try {
            ServletInputStream inputStream = request.getInputStream();
            // The whole body is read as JSON. A missing field leaves that value null in the token.
            LoginDTO loginDTO = objectMapper.readValue(inputStream, LoginDTO.class);
            var token = UsernamePasswordAuthenticationToken.unauthenticated(loginDTO.username, loginDTO.password);
            // This attaches request details through the inherited details source before
            // authentication, as the form-based parent does.
            setDetails(request, token);
            return this.getAuthenticationManager().authenticate(token);
        } catch (IOException e) {
            logger.error("读取请求体失败", e);
            throw new AuthenticationServiceException("登录请求异常");
        }
    }
}
