/*
 * Stand-in for the login answer of the vip.jcfd framework's common module, which is not part of
 * this project.
 */
package vip.jcfd.common.dto;

/**
 * 登录结果
 */
public record LoginResponse(
        /*访问token*/
        String accessToken,
        /*刷新token*/
        String refreshToken,
        /*token类型*/
        String tokenType,
        /*访问token有效期，单位秒*/
        long expiresIn,
        /*用户名*/
        String username) {
}
