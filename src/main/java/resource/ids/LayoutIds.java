/*
 * Holds a single layout resource id as an integer constant.
 */
package resource.ids;

public final class LayoutIds
{
    public static final int layoutRes = 2130968912;
}
