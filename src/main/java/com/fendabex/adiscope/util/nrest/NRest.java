/*
 * create returns a dynamic proxy, and each call on it becomes an Executor built from the method's
 * annotations and arguments. Nothing is sent until that Executor runs. The Executor reads the base
 * URL, headers, converter and interceptor from this instance when it executes, so later settings
 * also affect executors already created.
 */
package com.fendabex.adiscope.util.nrest;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small REST client over HttpURLConnection: {@link #create} implements a service interface whose
 * methods return {@link Executor}, built from the {@link Http} annotations. Default headers and the
 * interceptor apply to every connection; the body converter turns a JSON answer into the type
 * argument of the method's Executor.
 */
public class NRest {
    public interface BodyConverter {
        Object convert(Class<?> type, String json);
    }

    public interface ConnectionInterceptor {
        void intercept(java.net.HttpURLConnection connection);
    }

    /**
     * Volatile, so a URL set on one thread is seen by executors running on pool threads.
     */
    private volatile String baseUrl = "";
    /**
     * Guarded by its own lock. Executor iterates the copy from getDefaultHeaders, so adding a
     * header during a request cannot disturb that iteration.
     */
    private final Map<String, String> defaultHeaders = new LinkedHashMap<>();
    private boolean showDebugLog;
    private BodyConverter bodyConverter;
    private ConnectionInterceptor connectionInterceptor;

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void addDefaultHeader(String name, String value) {
        synchronized (defaultHeaders) {
            defaultHeaders.put(name, value);
        }
    }

    Map<String, String> getDefaultHeaders() {
        synchronized (defaultHeaders) {
            return new LinkedHashMap<>(defaultHeaders);
        }
    }

    public void setShowDebugLog(boolean show) {
        this.showDebugLog = show;
    }

    void debug(String message) {
        if (showDebugLog) {
            Log.d("NRest", message);
        }
    }

    public void setBodyConverter(BodyConverter converter) {
        this.bodyConverter = converter;
    }

    BodyConverter getBodyConverter() {
        return bodyConverter;
    }

    public void setConnectionInterceptor(ConnectionInterceptor interceptor) {
        this.connectionInterceptor = interceptor;
    }

    ConnectionInterceptor getConnectionInterceptor() {
        return connectionInterceptor;
    }

    @SuppressWarnings("unchecked")
    public <T> T create(Class<T> service) {
        // Object methods such as toString and equals run on this NRest instead of the proxy; every
        // other method builds an Executor.
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service},
                (proxy, method, args) -> method.getDeclaringClass() == Object.class
                        ? method.invoke(this, args) : newExecutor(method, args));
    }

    private Executor<?> newExecutor(Method method, Object[] args) throws UnsupportedEncodingException {
        Http.GET get = method.getAnnotation(Http.GET.class);
        Http.POST post = method.getAnnotation(Http.POST.class);
        // Each service method must carry GET or POST; if both are present, GET wins.
        String path = get != null ? get.value() : post.value();
        StringBuilder form = new StringBuilder();
        Annotation[][] annotations = method.getParameterAnnotations();
        for (int i = 0; i < annotations.length; i++) {
            // A null argument becomes an empty value, so Field a with null yields a=.
            String value = args[i] == null ? "" : String.valueOf(args[i]);
            for (Annotation a : annotations[i]) {
                if (a instanceof Http.Path) {
                    // For the path users/{id} with Path id set to "a b", the path becomes
                    // users/a+b, because URLEncoder form-encodes spaces as plus signs.
                    path = path.replace("{" + ((Http.Path) a).value() + "}", URLEncoder.encode(value, "UTF-8"));
                } else if (a instanceof Http.Field) {
                    // Fields are joined with & in parameter order. Field n = "x y" followed by
                    // Field m = 2 gives n=x+y&m=2, and field names are not encoded.
                    form.append(form.length() == 0 ? "" : "&").append(((Http.Field) a).value())
                            .append('=').append(((Http.Field) a).encoded() ? value : URLEncoder.encode(value, "UTF-8"));
                }
            }
        }
        // Takes T from the declared return type Executor<T>, so the return type must be
        // parameterized for this cast to work.
        Class<?> type = (Class<?>) ((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments()[0];
        return new Executor<>(this, get != null ? "GET" : "POST", path, form.toString(), type);
    }
}
