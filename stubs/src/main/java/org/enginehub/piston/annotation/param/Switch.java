// Stand-in of piston's @Switch annotation (not on Maven Central), for compiling the plug-in's command classes.
package org.enginehub.piston.annotation.param;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for piston's annotation (not served by Maven Central). Describes a boolean flag for
 * piston's annotation processor, which never runs here.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.PARAMETER)
public @interface Switch {
    char name();

    String desc();
}
