// Stand-in for the support library's ArrayMap (android.support.v4.util.ArrayMap): a plain Map.
package android.support.v4.util;

import java.util.HashMap;

public class ArrayMap<K, V> extends HashMap<K, V> {
}
