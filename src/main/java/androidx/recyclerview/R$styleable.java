/*
 * Holds the styleable attribute tables as static int arrays, plus the indices of the RecyclerView
 * entries within their array. The index fields and the arrays are all filled in the static
 * initializer. A caller reads attribute values into a typed array that follows one of these
 * tables, then reads each value at the index named by the matching RecyclerView_ constant.
 */
package androidx.recyclerview;

public final class R$styleable {
    public static final int[] ColorStateListItem;
    public static final int[] FontFamily;
    public static final int[] FontFamilyFont;
    public static final int[] GradientColorItem;
    public static final int[] GradientColor;
    /**
     * Each RecyclerView_ int is a position in the RecyclerView array, not an identifier itself, so
     * RecyclerView_android_orientation = 0 selects its first entry.
     */
    public static final int RecyclerView_android_clipToPadding;
    public static final int RecyclerView_android_descendantFocusability;
    public static final int RecyclerView_android_orientation;
    public static final int RecyclerView_fastScrollEnabled;
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable;
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable;
    public static final int RecyclerView_fastScrollVerticalThumbDrawable;
    public static final int RecyclerView_fastScrollVerticalTrackDrawable;
    public static final int RecyclerView_layoutManager;
    public static final int[] RecyclerView;
    public static final int RecyclerView_reverseLayout;
    public static final int RecyclerView_spanCount;
    public static final int RecyclerView_stackFromEnd;

    static {
        // The twelve indices run from 0 to 11 with none repeated, which matches the twelve entries
        // of the RecyclerView array assigned below.
        RecyclerView_android_clipToPadding = 1;
        RecyclerView_android_descendantFocusability = 2;
        RecyclerView_android_orientation = 0;
        RecyclerView_fastScrollEnabled = 3;
        RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        RecyclerView_fastScrollVerticalThumbDrawable = 6;
        RecyclerView_fastScrollVerticalTrackDrawable = 7;
        RecyclerView_layoutManager = 8;
        RecyclerView_reverseLayout = 9;
        RecyclerView_spanCount = 10;
        RecyclerView_stackFromEnd = 11;
        // Every array here is in ascending numeric order. An index constant stays valid only while
        // its array keeps this exact order and length.
        ColorStateListItem = new int[]{16843173, 16843551, 16844359, 2130968632, 2130969196};
        FontFamily = new int[]{2130969085, 2130969086, 2130969087, 2130969088, 2130969089, 2130969090, 2130969091};
        FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969083, 2130969092, 2130969093, 2130969094, 2130969841};
        GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        GradientColorItem = new int[]{16843173, 16844052};
        RecyclerView = new int[]{16842948, 16842987, 16842993, 2130969039, 2130969040, 2130969041, 2130969042, 2130969043, 2130969205, 2130969538, 2130969607, 2130969622};
    }
}
