// Stand-in of piston's @Arg annotation (not on Maven Central), for compiling the plug-in's command classes.
package org.enginehub.piston.annotation.param;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for piston's annotation (not served by Maven Central). Describes a command argument for
 * piston's annotation processor, which never runs here.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.PARAMETER)
public @interface Arg {
    String name() default "";

    String desc();

    String[] def() default {};

    boolean variable() default false;
}
