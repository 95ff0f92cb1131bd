/*
 * Stand-in for the business exception of the vip.jcfd framework's common module, which is not
 * part of this project: only the members that the security module calls.
 */
package vip.jcfd.common.core;

/**
 * 业务异常，信息会原样返回给用户
 */
public class BizException extends RuntimeException {

    public BizException(String message, Throwable cause) {
        super(message, cause);
    }
}
