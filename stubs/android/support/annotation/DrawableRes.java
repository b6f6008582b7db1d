// Stand-in for the support library's @DrawableRes annotation (android.support.annotation.DrawableRes): marks an int
// as such a resource id or value; it has no effect at run time.
package android.support.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface DrawableRes {
}
