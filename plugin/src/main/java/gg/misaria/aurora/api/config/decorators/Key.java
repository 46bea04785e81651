/*
 * Names the config key a field is read from, in place of the field name in kebab-case.
 */
package gg.misaria.aurora.api.config.decorators;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Sets the key a config field maps to.
 *
 * @see gg.misaria.aurora.api.config.ConfigLoader#key(java.lang.reflect.Field)
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Key {

    /**
     * The key in the section, used as it is.
     */
    String value();
}
