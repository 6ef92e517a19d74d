/*
 * Builds a java.lang.reflect.Proxy for one interface. Each call on it is queued with
 * display.asyncExec and returns null at once. The target method runs later on the display thread,
 * and its exceptions are logged, never thrown back to the caller.
 */
package com.dalvinia.swt.async;

import com.webperfcenter.util.Debug;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import org.eclipse.swt.widgets.Display;

/**
 * Wraps a listener so that each call runs later on the display thread.
 */
public class AsyncProxy {
    public static Object createAsyncProxy(Display display, Object target, Class<?> iface) {
        return Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, (proxy, method, args) -> {
            display.asyncExec(() -> {
                try {
                    method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    // getCause unwraps the target's own exception from the reflection wrapper.
                    Debug.log.out("AsyncProxy: " + method.getName() + " failed", e.getCause());
                } catch (IllegalAccessException e) {
                    Debug.log.out("AsyncProxy: " + method.getName() + " failed", e);
                }
            });
            // The caller gets null straight away, so the interface's methods are expected to
            // return void.
            return null;
        });
    }
}
