package lannotro.tagmanager.sdk.util.concurrent;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a field that several threads read and write.
 */
@Documented
@Target(ElementType.FIELD)
public @interface Shared {
}
