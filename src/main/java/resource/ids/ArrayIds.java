/*
 * Holds resource ids as integer constants: a zero id and a one-entry array.
 */
package resource.ids;

public final class ArrayIds
{
    public static final int zeroId = 0;

    public static final int[] arrayIds = { 2130968921 };
}
