package app.hash;

import declarations.DeclarationOwner;
import declarations.DeclarationUtils;
import declarations.NamedDeclaration;
import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;
import java.util.Iterator;

public final class TypeHashing {
    // Combines the name, the type parameters and the names and owners of all elements
    public static final int computeHash(NamedDeclaration $this$computeHash, NamedDeclaration[] typeParams) {
        Intrinsics.checkNotNullParameter($this$computeHash, "<this>");
        Intrinsics.checkNotNullParameter(typeParams, "typeParams");
        // Each step is hash * 31 + next, as in Arrays.hashCode. Int overflow wraps silently, and
        // reordering elements changes the result.
        int result = $this$computeHash.getName().hashCode();
        result = 31 * result + Arrays.hashCode(typeParams);
        Iterable<NamedDeclaration> elements = DeclarationUtils.getElements($this$computeHash);
        // With no elements, namesHash and ownersHash both stay 1.
        int namesHash = 1;

        Iterator<NamedDeclaration> iterator = elements.iterator();

        while (iterator.hasNext()) {
            NamedDeclaration it = iterator.next();
            String name = it.getName();
            namesHash = namesHash * 31 + (name != null ? name.hashCode() : 0);
        }

        int ownersHash = 1;

        // This walks elements a second time, so getElements must return an Iterable that yields
        // the same elements again.
        for (NamedDeclaration element : elements) {
            DeclarationOwner owner = element.getOwner();
            ownersHash = ownersHash * 31 + (owner != null ? owner.hashCode() : 0);
        }

        return (result * 31 + namesHash) * 31 + ownersHash;
    }
}
