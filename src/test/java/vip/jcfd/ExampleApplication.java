/*
 * Boots a Spring Boot application for the tests and registers an in-memory user store holding two
 * accounts whose passwords are BCrypt-hashed when the bean is built.
 */
package vip.jcfd;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;

/**
 * 示例应用：扫描 vip.jcfd，并提供安全模块需要的 UserDetailsService
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public InMemoryUserDetailsManager userDetailsService() {
        // The tests log in with admin/admin123 and user/user123; returning the concrete
        // InMemoryUserDetailsManager type lets a test inject it and add users at run time.
        BCryptPasswordEncoder encoder = new BCryptPasswordEncoder();
        return new InMemoryUserDetailsManager(
                User.withUsername("admin").password(encoder.encode("admin123")).roles("ADMIN").build(),
                User.withUsername("user").password(encoder.encode("user123")).roles("USER").build());
    }
}
