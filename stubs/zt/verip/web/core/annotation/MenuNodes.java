// Stand-in for the zt.verip framework's MenuNodes annotation, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.web.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MenuNodes {
	MenuNode[] menus();
}
