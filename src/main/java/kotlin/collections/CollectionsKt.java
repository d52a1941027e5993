/*
 * Exposes static entry points for common Kotlin collection helpers, each one forwarding its
 * arguments unchanged to the matching static method in one of the CollectionsKt__ or
 * CollectionsKt___ classes. The class holds no state and does no work of its own, so behaviour and
 * exceptions are those of the target method.
 */
package kotlin.collections;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kotlin.jvm.functions.Function1;

/**
 * Extending CollectionsKt___CollectionsKt lets callers reach that class's other static helpers
 * through this name as well.
 */
public final class CollectionsKt extends CollectionsKt___CollectionsKt {
    public static boolean addAll(Collection collection, Iterable elements) {
        return CollectionsKt__MutableCollectionsKt.addAll(collection, elements);
    }

    public static int collectionSizeOrDefault(Iterable iterable, int defaultSize) {
        // Returns the element count when the iterable is a Collection, otherwise defaultSize, for
        // use as a capacity hint.
        return CollectionsKt__IterablesKt.collectionSizeOrDefault(iterable, defaultSize);
    }

    public static List emptyList() {
        return CollectionsKt__CollectionsKt.emptyList();
    }

    public static int getLastIndex(List list) {
        // Yields size minus one, so -1 for an empty list.
        return CollectionsKt__CollectionsKt.getLastIndex(list);
    }

    public static Appendable joinTo$default(Iterable iterable, Appendable buffer, CharSequence separator,
            CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Function1 transform,
            int mask, Object marker) {
        // mask and marker travel through with the other arguments; the mask's bits mark which
        // parameters take their default values.
        return CollectionsKt___CollectionsKt.joinTo$default(iterable, buffer, separator, prefix, postfix, limit,
                truncated, transform, mask, marker);
    }

    public static String joinToString$default(Iterable iterable, CharSequence separator, CharSequence prefix,
            CharSequence postfix, int limit, CharSequence truncated, Function1 transform, int mask, Object marker) {
        return CollectionsKt___CollectionsKt.joinToString$default(iterable, separator, prefix, postfix, limit,
                truncated, transform, mask, marker);
    }

    public static List listOf(Object... elements) {
        return CollectionsKt__CollectionsKt.listOf(elements);
    }

    public static Comparable minOrNull(Iterable iterable) {
        // Returns null for an empty iterable instead of throwing.
        return CollectionsKt___CollectionsKt.minOrNull(iterable);
    }

    public static List optimizeReadOnlyList(List list) {
        return CollectionsKt__CollectionsKt.optimizeReadOnlyList(list);
    }

    public static Object single(Iterable iterable) {
        // Throws when the iterable is empty or holds more than one element.
        return CollectionsKt___CollectionsKt.single(iterable);
    }

    public static void throwIndexOverflow() {
        // Always throws; called when an index counter passes the largest Int.
        CollectionsKt__CollectionsKt.throwIndexOverflow();
    }

    public static List toList(Iterable iterable) {
        return CollectionsKt___CollectionsKt.toList(iterable);
    }

    public static Set toSet(Iterable iterable) {
        return CollectionsKt___CollectionsKt.toSet(iterable);
    }

    public static List zip(Iterable iterable, Iterable other) {
        return CollectionsKt___CollectionsKt.zip(iterable, other);
    }
}
