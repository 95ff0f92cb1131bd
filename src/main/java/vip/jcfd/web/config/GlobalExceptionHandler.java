/*
 * Turns exceptions thrown by controllers into R bodies: each handler logs the exception, then
 * builds the message the client sees. Spring picks the handler whose exception type is closest in
 * the hierarchy. The Exception handler therefore only sees what no narrower handler matches.
 * MethodArgumentNotValidException and ConstraintViolationException reach their own handlers rather
 * than the BindException and ValidationException ones.
 */
package vip.jcfd.web.config;

import jakarta.validation.ConstraintViolationException;
import jakarta.validation.ValidationException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.DefaultMessageSourceResolvable;
import org.springframework.http.HttpStatus;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.resource.NoResourceFoundException;

import vip.jcfd.common.core.BizException;
import vip.jcfd.common.core.R;

@RestControllerAdvice
public class GlobalExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    /**
     * 全局异常拦截（拦截项目中的未知错误）
     */
    @ExceptionHandler(value = {Exception.class, RuntimeException.class})
    public R<String> handleException(Throwable e) {
        log.error("服务异常", e);
        // The client gets a fixed busy message; the real cause stays only in the log.
        return R.serverError("服务器繁忙，请稍候重试");
    }

    /**
     * 拦截捕捉自定义异常
     */
    @ExceptionHandler(value = BizException.class)
    public R<String> handleBizException(BizException e) {
        log.error("业务异常", e);
        // A BizException's message is passed to the client as is.
        return R.error(e.getMessage());
    }

    @ExceptionHandler(NoResourceFoundException.class)
    public R<String> handleNotFoundException(NoResourceFoundException e) {
        log.error("404异常", e);
        // The 404 code is placed in the body's code field, with success false and no data.
        return new R<>(HttpStatus.NOT_FOUND.value(), "您访问的地址不存在", false, null);
    }

    @ExceptionHandler(BindException.class)
    public R<String> handleBindException(BindException e) {
        log.error("接口入参校验失败", e);
        BindingResult bindingResult = e.getBindingResult();
        List<FieldError> fieldErrors = bindingResult.getFieldErrors();
        // Every field error's default message is joined with "。\n": messages "a" and "b" give
        // "a。\nb". With no field errors the result is an empty string.
        return R.error(String.join("。\n",
                fieldErrors.stream().map(DefaultMessageSourceResolvable::getDefaultMessage).toList()));
    }

    @ExceptionHandler(ValidationException.class)
    public R<String> handleValidationException(ValidationException e) {
        log.error("接口入参校验失败", e);
        return R.error(e.getMessage());
    }

    // @RequestBody + @Valid 触发
    @ExceptionHandler(MethodArgumentNotValidException.class)
    public R<?> handleMethodArgumentNotValid(MethodArgumentNotValidException ex) {
        log.error("接口入参校验失败", ex);
        BindingResult bindingResult = ex.getBindingResult();
        // Only the first field error is reported, as "field: message", e.g. "name: must not be
        // blank". "参数错误" is used when there are no field errors.
        String msg = bindingResult.getFieldErrors()
                .stream()
                .map(err -> err.getField() + ": " + err.getDefaultMessage())
                .findFirst()
                .orElse("参数错误");
        return R.error(msg);
    }

    // @RequestParam/@PathVariable/@Validated 方法级校验触发
    @ExceptionHandler(ConstraintViolationException.class)
    public R<?> handleConstraintViolation(ConstraintViolationException ex) {
        log.error("接口入参校验失败", ex);
        // Violations come from a set, so which one is reported is not fixed when several fail.
        String msg = ex.getConstraintViolations()
                .stream()
                .map(v -> v.getPropertyPath() + ": " + v.getMessage())
                .findFirst()
                .orElse("参数错误");
        return R.error(msg);
    }
}
