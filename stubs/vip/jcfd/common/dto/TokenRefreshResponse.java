/*
 * Stand-in for the refresh answer of the vip.jcfd framework's common module, which is not part of
 * this project.
 */
package vip.jcfd.common.dto;

/**
 * Token刷新结果
 */
public record TokenRefreshResponse(
        /*访问token*/
        String accessToken,
        /*刷新token*/
        String refreshToken,
        /*token类型*/
        String tokenType) {
}
