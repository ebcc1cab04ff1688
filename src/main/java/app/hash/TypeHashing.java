/*
 * Computes an int hash for a kotlinx.serialization descriptor from its serial name, its
 * type-parameter descriptors, and the serial names and kinds of its element descriptors. Each part
 * is mixed in by multiplying the running value by 31.
 */
package app.hash;

import kotlinx.serialization.descriptors.SerialKind;
import kotlinx.serialization.descriptors.SerialDescriptorKt;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;
import java.util.Iterator;

public final class TypeHashing {
    // Combines the name, the type parameters and the names and kinds of all elements
    public static final int computeHash(SerialDescriptor descriptor, SerialDescriptor[] typeParams) {
        Intrinsics.checkNotNullParameter(descriptor, "<this>");
        Intrinsics.checkNotNullParameter(typeParams, "typeParams");
        int result = descriptor.getSerialName().hashCode();
        // Arrays.hashCode works element by element, so equal parameter arrays give equal values,
        // and an empty array contributes 1.
        result = 31 * result + Arrays.hashCode(typeParams);
        Iterable<SerialDescriptor> elements = SerialDescriptorKt.getElementDescriptors(descriptor);
        // With no elements, namesHash and kindsHash both stay 1.
        int namesHash = 1;

        Iterator<SerialDescriptor> iterator = elements.iterator();

        while (iterator.hasNext()) {
            SerialDescriptor it = iterator.next();
            String name = it.getSerialName();
            namesHash = namesHash * 31 + (name != null ? name.hashCode() : 0);
        }

        int kindsHash = 1;

        for (SerialDescriptor element : elements) {
            SerialKind kind = element.getKind();
            kindsHash = kindsHash * 31 + (kind != null ? kind.hashCode() : 0);
        }

        // The parts are folded in the order result, namesHash, kindsHash; changing that order
        // changes every hash.
        return (result * 31 + namesHash) * 31 + kindsHash;
    }
}
