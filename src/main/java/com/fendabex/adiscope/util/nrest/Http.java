package com.fendabex.adiscope.util.nrest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotations of the service interfaces {@link NRest#create} implements: the method and path of a
 * call ({@code {name}} in the path is filled from the {@link Path} parameter of that name) and the
 * form fields (query string for GET, form body otherwise).
 */
public final class Http {
    private Http() {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface GET {
        String value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface POST {
        String value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    public @interface Field {
        String value();

        /** True when the caller hands over a value already form-encoded. */
        boolean encoded() default false;
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    public @interface Path {
        String value();
    }
}
