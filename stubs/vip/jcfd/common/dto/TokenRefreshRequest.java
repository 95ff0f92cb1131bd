/*
 * Stand-in for the refresh request of the vip.jcfd framework's common module, which is not part of
 * this project.
 */
package vip.jcfd.common.dto;

import jakarta.validation.constraints.NotBlank;

/**
 * Token刷新请求
 */
public record TokenRefreshRequest(
        /*刷新token*/
        @NotBlank String refreshToken) {
}
