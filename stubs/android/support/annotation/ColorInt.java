// Stand-in for the support library's @ColorInt annotation (android.support.annotation.ColorInt): marks an int
// as such a resource id or value; it has no effect at run time.
package android.support.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface ColorInt {
}
