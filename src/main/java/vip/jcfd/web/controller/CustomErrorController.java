/*
 * Serves the servlet container's "/error" dispatch. It reads the standard error request
 * attributes, logs the failure at a level chosen by status, and answers with an R body. That body
 * carries the status code and either the container's message or a default message for the code.
 */
package vip.jcfd.web.controller;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.servlet.error.ErrorController;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import vip.jcfd.common.core.R;

/**
 * 自定义错误控制器，处理错误请求
 */
@RestController
public class CustomErrorController implements ErrorController {
    private static final Logger log = LoggerFactory.getLogger(CustomErrorController.class);

    /**
     * Statuses below 400 are not logged at all. Those from 400 to 499 are logged without a stack
     * trace.
     */
    @RequestMapping("/error")
    public R<?> handleError(HttpServletRequest request) {
        // 获取错误状态码，默认为500
        int statusCode = Optional.ofNullable(request.getAttribute(RequestDispatcher.ERROR_STATUS_CODE))
                .map(Object::toString)
                .map(Integer::parseInt)
                .orElse(500);

        // 获取请求路径和错误信息
        String requestUri = Optional.ofNullable(request.getAttribute(RequestDispatcher.ERROR_REQUEST_URI))
                .map(Object::toString)
                .orElse("unknown");

        // The message stays null when absent, which lets getErrorMessage pick a default for the
        // status.
        String errorMessage = Optional.ofNullable(request.getAttribute(RequestDispatcher.ERROR_MESSAGE))
                .map(Object::toString)
                .orElse(null);

        String exceptionType = Optional.ofNullable(request.getAttribute(RequestDispatcher.ERROR_EXCEPTION_TYPE))
                .map(Object::toString)
                .orElse(null);

        // The attribute is kept only if it really is a Throwable. Passed as the last logging
        // argument with no matching placeholder, SLF4J then prints its stack trace.
        Throwable throwable = Optional.ofNullable(request.getAttribute(RequestDispatcher.ERROR_EXCEPTION))
                .filter(e -> e instanceof Throwable)
                .map(e -> (Throwable) e)
                .orElse(null);

        // 记录详细的错误日志
        if (statusCode >= 500) {
            // 服务器错误 - 记录ERROR级别日志，包含完整的异常信息
            log.error("服务器错误 - 状态码: {}, 请求路径: {}, 异常类型: {}, 异常信息: {}",
                    statusCode, requestUri, exceptionType, errorMessage, throwable);
        } else if (statusCode >= 400) {
            // 客户端错误 - 记录WARN级别日志（404、400等不需要完整堆栈）
            log.warn("客户端错误 - 状态码: {}, 请求路径: {}, 异常信息: {}",
                    statusCode, requestUri, errorMessage);
        }

        // 根据不同的错误码返回不同的错误信息
        String message = getErrorMessage(statusCode, errorMessage);

        // 构建错误响应
        return new R<>(statusCode, message, false, null);
    }

    /**
     * 根据错误码获取错误提示信息
     */
    private String getErrorMessage(int statusCode, String errorMessage) {
        // A non-empty container message always wins over the table below. For example, a 404 with
        // an empty message yields "您访问的地址不存在".
        if (errorMessage != null && !errorMessage.isEmpty()) {
            return errorMessage;
        }

        // Codes not listed here, such as 418, fall to "请求失败".
        return switch (statusCode) {
            case 400 -> "请求参数错误";
            case 401 -> "未授权，请先登录";
            case 403 -> "无权访问";
            case 404 -> "您访问的地址不存在";
            case 405 -> "请求方法不支持";
            case 500 -> "服务器内部错误";
            case 502 -> "网关错误";
            case 503 -> "服务暂时不可用";
            case 504 -> "网关超时";
            default -> "请求失败";
        };
    }

    /**
     * This returns the same path as the mapping on handleError.
     */
    public String getErrorPath() {
        return "/error";
    }
}
