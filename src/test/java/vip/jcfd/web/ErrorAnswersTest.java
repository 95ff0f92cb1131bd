/*
 * Unit-tests, without starting Spring, how the error controller and the global exception handler
 * turn a status, a container message or binding errors into R bodies. Each controller answer is
 * built from a mock request carrying the servlet error attributes.
 */
package vip.jcfd.web;

import jakarta.servlet.RequestDispatcher;

import org.junit.jupiter.api.Test;
import org.springframework.core.MethodParameter;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.validation.BindException;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;

import vip.jcfd.common.core.R;
import vip.jcfd.common.dto.TokenRefreshRequest;
import vip.jcfd.web.config.GlobalExceptionHandler;
import vip.jcfd.web.controller.AuthController;
import vip.jcfd.web.controller.CustomErrorController;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The rules that turn errors into R bodies.
 */
class ErrorAnswersTest {

    private final CustomErrorController errorController = new CustomErrorController();
    private final GlobalExceptionHandler handler = new GlobalExceptionHandler();

    @Test
    void errorControllerPrefersTheContainerMessageElseItsTable() {
        // With no container message the status is looked up in the controller's table, so 404 gets
        // its own text.
        assertThat(error(404, null)).isEqualTo(new R<>(404, "您访问的地址不存在", false, null));
        // An empty message counts as none, and a status the table lacks, such as 418, falls back
        // to the generic failure text.
        assertThat(error(418, "")).isEqualTo(new R<>(418, "请求失败", false, null));
        assertThat(error(400, "id必须是数字")).isEqualTo(new R<>(400, "id必须是数字", false, null));
        // A request with no error attributes at all is answered as 500.
        assertThat(errorController.handleError(new MockHttpServletRequest())).isEqualTo(new R<>(500, "服务器内部错误", false, null));
    }

    @Test
    void validationHandlersReportFieldErrors() throws NoSuchMethodException {
        BindException several = new BindException(new Object(), "request");
        several.addError(new FieldError("request", "a", "a不能为空"));
        several.addError(new FieldError("request", "b", "b不能为空"));
        // Field messages are joined in the order they were added, separated by a full stop and a
        // newline.
        assertThat(handler.handleBindException(several)).isEqualTo(new R<>(400, "a不能为空。\nb不能为空", false, null));

        BindException globalOnly = new BindException(new Object(), "request");
        globalOnly.reject("invalid", "请求无效");
        // Builds the parameter from the real refreshToken method so the exception looks like one
        // thrown for that endpoint's body.
        MethodParameter parameter = new MethodParameter(AuthController.class.getMethod("refreshToken", TokenRefreshRequest.class), 0);
        // A binding result with only a global error and no field errors gives the fixed fallback
        // message.
        assertThat(handler.handleMethodArgumentNotValid(new MethodArgumentNotValidException(parameter, globalOnly.getBindingResult())))
                .isEqualTo(new R<>(400, "参数错误", false, null));
    }

    /**
     * Sets the two attributes the servlet container puts on a request it forwards to the error
     * path; under the servlet API a null message leaves that attribute unset.
     */
    private R<?> error(int status, String message) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setAttribute(RequestDispatcher.ERROR_STATUS_CODE, status);
        request.setAttribute(RequestDispatcher.ERROR_MESSAGE, message);
        return errorController.handleError(request);
    }
}
