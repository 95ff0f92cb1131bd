/*
 * Token type whose class alone routes an authentication to RefreshTokenAuthProvider; it adds no
 * fields to its parent.
 */
package vip.jcfd.web.auth;

import java.util.Collection;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public class RefreshTokenAuthenticationToken extends UsernamePasswordAuthenticationToken {

    /**
     * The two-argument form gives an unauthenticated request token, while the three-argument form
     * marks it authenticated, as the parent constructors do.
     */
    public RefreshTokenAuthenticationToken(Object principal, Object credentials) {
        super(principal, credentials);
    }

    public RefreshTokenAuthenticationToken(Object principal, Object credentials,
                                           Collection<? extends GrantedAuthority> authorities) {
        super(principal, credentials, authorities);
    }
}
