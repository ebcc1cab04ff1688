package app.hash;

import kotlinx.serialization.descriptors.SerialKind;
import kotlinx.serialization.descriptors.SerialDescriptorKt;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;
import java.util.Iterator;

public final class TypeHashing {
    // Combines the name, the type parameters and the names and owners of all elements
    public static final int computeHash(SerialDescriptor $this$computeHash, SerialDescriptor[] typeParams) {
        Intrinsics.checkNotNullParameter($this$computeHash, "<this>");
        Intrinsics.checkNotNullParameter(typeParams, "typeParams");
        // Each step is hash * 31 + next, as in Arrays.hashCode. Int overflow wraps silently, and
        // reordering elements changes the result.
        int result = $this$computeHash.getSerialName().hashCode();
        result = 31 * result + Arrays.hashCode(typeParams);
        Iterable<SerialDescriptor> elements = SerialDescriptorKt.getElementDescriptors($this$computeHash);
        // With no elements, namesHash and ownersHash both stay 1.
        int namesHash = 1;

        Iterator<SerialDescriptor> iterator = elements.iterator();

        while (iterator.hasNext()) {
            SerialDescriptor it = iterator.next();
            String name = it.getSerialName();
            namesHash = namesHash * 31 + (name != null ? name.hashCode() : 0);
        }

        int ownersHash = 1;

        // This walks elements a second time, so getElements must return an Iterable that yields
        // the same elements again.
        for (SerialDescriptor element : elements) {
            SerialKind owner = element.getKind();
            ownersHash = ownersHash * 31 + (owner != null ? owner.hashCode() : 0);
        }

        return (result * 31 + namesHash) * 31 + ownersHash;
    }
}
