// Stand-in of piston's @Command annotation (not on Maven Central), for compiling the plug-in's command classes.
package org.enginehub.piston.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for piston's annotation (not served by Maven Central). Describes a command method for
 * piston's annotation processor, which never runs here; the committed registrations carry the same data.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Command {
    String name();

    String[] aliases() default {};

    String desc();

    String descFooter() default "";
}
