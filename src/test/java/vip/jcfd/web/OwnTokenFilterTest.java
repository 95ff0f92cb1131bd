/*
 * Boots the example application together with a TokenFilter subclass registered as a bean, and
 * checks that the context then holds that subclass as its only TokenFilter and that the security
 * filter chain uses it.
 */
package vip.jcfd.web;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.security.web.SecurityFilterChain;

import vip.jcfd.ExampleApplication;
import vip.jcfd.web.filter.TokenFilter;
import vip.jcfd.web.redis.TokenRedisStorage;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * An application's own TokenFilter takes the place of the module's.
 */
@SpringBootTest(classes = {ExampleApplication.class, OwnTokenFilterTest.OwnTokenFilter.class})
class OwnTokenFilterTest {

    // Adds nothing to TokenFilter; being a separate subtype lets the assertions tell it apart from
    // the default filter.
    static class OwnTokenFilter extends TokenFilter {
        OwnTokenFilter(TokenRedisStorage tokenRedisStorage) {
            super(tokenRedisStorage);
        }
    }

    @Test
    void ownTokenFilterReplacesTheDefault(@Autowired ApplicationContext context, @Autowired SecurityFilterChain chain) {
        // singleElement fails if the module also created its own TokenFilter next to this one.
        assertThat(context.getBeansOfType(TokenFilter.class).values()).singleElement().isInstanceOf(OwnTokenFilter.class);
        assertThat(chain.getFilters()).hasAtLeastOneElementOfType(OwnTokenFilter.class);
    }
}
