// Stand-in of piston's @CommandContainer annotation (not on Maven Central), for compiling the plug-in's command classes.
package org.enginehub.piston.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for piston's annotation (not served by Maven Central). Marks a class of commands; only
 * piston's annotation processor reads it, and that never runs here: the committed *Registration
 * classes are its output.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface CommandContainer {
    Class<?>[] superTypes() default {};
}
