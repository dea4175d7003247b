// Stand-in for the host platform's kd.bos.servicehelper.DispatchServiceHelper: calls a service class named in bizservice.properties.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import kd.bos.exception.KDException;

public class DispatchServiceHelper {

    /**
     * Looks up {@code cloud.app.service} in bizservice.properties (classpath), creates the class (no-arg) and calls its
     * public method {@code method} taking as many parameters as {@code args}.
     */
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        String key = cloud + "." + app + "." + service;
        Properties props = new Properties();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = DispatchServiceHelper.class.getClassLoader();
        }
        try (InputStream in = cl.getResourceAsStream("bizservice.properties")) {
            if (in != null) {
                props.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String className = props.getProperty(key);
        if (className == null) {
            throw new KDException("No business service " + key + " in bizservice.properties");
        }
        Object[] actual = args == null ? new Object[0] : args;
        try {
            Class<?> type = Class.forName(className.trim(), true, cl);
            for (Method m : type.getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == actual.length) {
                    return m.invoke(type.getDeclaredConstructor().newInstance(), actual);
                }
            }
            throw new KDException("No public method " + method + " with " + actual.length + " parameters in " + className);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new KDException("Business service " + key + " failed", cause);
        } catch (ReflectiveOperationException e) {
            throw new KDException("Cannot call business service " + key + ": " + e, e);
        }
    }
}
