package request;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the ServiceInfo key whose URL a request class is sent to; read at run time by
 * {@link RequestParams#parse(Object)}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ApiUrl {
    /**
     * Must not be empty: parse refuses a blank key just as it refuses a missing annotation.
     */
    String urlKey();
}
