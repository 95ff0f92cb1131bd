/*
 * Password-login provider: it accepts only tokens whose class is exactly
 * UsernamePasswordAuthenticationToken. RefreshTokenAuthenticationToken, a subclass, is therefore
 * left to the refresh provider, and the password is checked by the inherited DAO logic.
 */
package vip.jcfd.web.auth;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.userdetails.UserDetailsService;

public class CustomDaoAuthenticationProvider extends DaoAuthenticationProvider {

    public CustomDaoAuthenticationProvider(UserDetailsService userDetailsService) {
        super(userDetailsService);
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return UsernamePasswordAuthenticationToken.class.equals(authentication);
    }
}
