/*
 * Bounds a numeric config field; a value outside them is ignored with a warning and the layer
 * below is used.
 */
package gg.misaria.aurora.api.config.decorators;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The inclusive bounds a numeric config value has to be within. Either bound can be left out.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Range {

    /**
     * The lowest value allowed.
     */
    double min() default Double.NEGATIVE_INFINITY;

    /**
     * The highest value allowed.
     */
    double max() default Double.POSITIVE_INFINITY;
}
