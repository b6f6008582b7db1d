// Stand-in for the support library's @LayoutRes annotation (android.support.annotation.LayoutRes): marks an int
// as such a resource id or value; it has no effect at run time.
package android.support.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface LayoutRes {
}
