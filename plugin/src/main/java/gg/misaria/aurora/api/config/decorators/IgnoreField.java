/*
 * Marks a field of a config class that isn't read from the config.
 */
package gg.misaria.aurora.api.config.decorators;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Leaves the field out of config loading, so it keeps the value its class gives it.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface IgnoreField {
}
