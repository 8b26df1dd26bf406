package lannotro.tagmanager.sdk.util.concurrent;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * Use this annotation on a field to indicate that it is 'sharable', which means that multiple threads can access that field.
 * </p>
 * <p>
 * It's up to the developer to ensure that the field is really concurrent-safe.
 * </p>
 * <p>
 * That annotation is only for documentation purpose. It has no impact in runtime.
 * </p>
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Shared {

}
