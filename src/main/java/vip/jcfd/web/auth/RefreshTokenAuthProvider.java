/*
 * Authenticates refresh-token logins. The inherited DAO flow loads the user by the token's
 * principal name through the UserDetailsService and runs the usual account checks, but the
 * password-comparison step is empty, so no credential is matched.
 */
package vip.jcfd.web.auth;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;

public class RefreshTokenAuthProvider extends DaoAuthenticationProvider {

    public RefreshTokenAuthProvider(UserDetailsService userDetailsService) {
        super(userDetailsService);
    }

    // 刷新令牌认证不校验密码
    @Override
    protected void additionalAuthenticationChecks(UserDetails userDetails, UsernamePasswordAuthenticationToken authentication) throws AuthenticationException {
    }


    @Override
    public boolean supports(Class<?> authentication) {
        // isAssignableFrom also accepts subclasses of RefreshTokenAuthenticationToken; plain
        // username/password tokens fail it and go to the password provider instead.
        return RefreshTokenAuthenticationToken.class.isAssignableFrom(authentication);

    }
}
