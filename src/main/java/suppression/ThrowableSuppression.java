/*
 * Looks up Throwable's public addSuppressed(Throwable) by reflection once, when the class loads,
 * and keeps it in addSuppressedMethod. The field stays null when the runtime has no such method.
 */
package suppression;

import java.lang.reflect.Method;

import kotlin.jvm.internal.Intrinsics;

public abstract class ThrowableSuppression {
    public static final Method addSuppressedMethod;

    static {
        // getMethods lists only public methods, inherited ones included, in no guaranteed order.
        Method[] methods = Throwable.class.getMethods();
        int count = methods.length;
        int index = 0;
        Method addSuppressed = null;
        while(index < count) {
            Method elem = methods[index];
            if (Intrinsics.areEqual(elem.getName(), "addSuppressed")) {
                Class[] params = elem.getParameterTypes();
                // Only the overload with a single Throwable parameter is taken, and the first
                // match ends the search.
                if (params.length == 1 && Intrinsics.areEqual(params[0], Throwable.class)) {
                    addSuppressed = elem;
                    break;
                }
            }

            ++index;
        }

        // getSuppressed is searched for as well, but the result is not kept
        index = 0;

        while(true) {
            Method candidate;
            if (index >= count) {
                candidate = null;
                break;
            }

            candidate = methods[index];
            if (Intrinsics.areEqual(candidate.getName(), "getSuppressed")) {
                break;
            }

            ++index;
        }
        addSuppressedMethod = addSuppressed;
    }
}
