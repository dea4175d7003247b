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
        try (InputStream in = DispatchServiceHelper.class.getClassLoader().getResourceAsStream("bizservice.properties")) {
            props.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String className = props.getProperty(key);
        if (className == null) {
            throw new KDException("No business service " + key + " in bizservice.properties");
        }
        try {
            Class<?> type = Class.forName(className);
            for (Method m : type.getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return m.invoke(type.getDeclaredConstructor().newInstance(), args);
                }
            }
            throw new KDException("No public method " + method + " with " + args.length + " parameters in " + className);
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
