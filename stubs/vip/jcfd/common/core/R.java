/*
 * Stand-in for the result body of the vip.jcfd framework's common module, which is not part of
 * this project: only the members that the security module calls.
 */
package vip.jcfd.common.core;

import org.springframework.http.HttpStatus;

/**
 * 统一返回结果
 */
public record R<T>(int code, String message, boolean success, T data) {

    public static <T> R<T> success(T data) {
        return new R<>(HttpStatus.OK.value(), "操作成功", true, data);
    }

    public static <T> R<T> success(String message) {
        return new R<>(HttpStatus.OK.value(), message, true, null);
    }

    /**
     * 客户端错误
     */
    public static <T> R<T> error(String message) {
        return new R<>(HttpStatus.BAD_REQUEST.value(), message, false, null);
    }

    /**
     * 服务端错误
     */
    public static <T> R<T> serverError(String message) {
        return new R<>(HttpStatus.INTERNAL_SERVER_ERROR.value(), message, false, null);
    }
}
