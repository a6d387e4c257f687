/*
 * Checks two logging helpers. BeanToStringBuilder renders fields as name=value and leaves out
 * fields marked for skipping. LoggerInterceptor, added as advice to a Spring proxy, logs each call
 * with its arguments and result, or with the exception it throws. Console output is captured so
 * the log text can be searched.
 */
package com.ralvibex.runtime.core.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@ExtendWith(OutputCaptureExtension.class)
class LoggingHelpersTest {

    static class Account {
        private String user = "alice";
        /**
         * The skip flag keeps this value out of the generated text.
         */
        @Logger(skip = true)
        private String password = "secret";
    }

    public interface Calculator {
        int divide(int a, int b);
    }

    @Test
    void beanToStringSkipsMarkedFields() {
        String text = new BeanToStringBuilder(new Account()).toString();
        assertTrue(text.contains("user=alice"));
        assertFalse(text.contains("secret"));
    }

    @Test
    void interceptorLogsCallsAndRethrows(CapturedOutput output) {
        // The proxy is built on the interface alone, and a lambda is the target that does the
        // division.
        ProxyFactory factory = new ProxyFactory(new Class<?>[] { Calculator.class });
        factory.setTarget((Calculator) (a, b) -> a / b);
        factory.addAdvice(new LoggerInterceptor());
        Calculator calculator = (Calculator) factory.getProxy();

        assertEquals(3, calculator.divide(7, 2));
        // Expected format: full method name, arguments joined by commas without spaces, then the
        // result. Integer division makes 7/2 give 3.
        assertTrue(output.getOut().contains("method=" + Calculator.class.getName() + ".divide, arguments=[7,2], result=3"));

        // Division by zero must be logged by exception class name and rethrown as the same
        // ArithmeticException, not wrapped.
        ArithmeticException ex = assertThrows(ArithmeticException.class, () -> calculator.divide(1, 0));
        assertTrue(output.getOut().contains("arguments=[1,0]"));
        assertTrue(output.getOut().contains(ex.getClass().getName()));
        assertSame(ArithmeticException.class, ex.getClass());
    }
}
