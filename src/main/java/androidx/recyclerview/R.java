package androidx.recyclerview;

/**
 * The recyclerview library's resource ids (R$attr, R$dimen and R$styleable in one R, as the library's classes look them up).
 */
public final class R {
  /**
   * Resource ID of the theme attribute that supplies the default RecyclerView style.
   */
  public static final class attr {
    public static int recyclerViewStyle = 0x7f0402c0;
  }
  /**
   * Dimension resource IDs that size the RecyclerView fast scroller.
   */
  public static final class dimen {
    public static int fastscroll_default_thickness = 0x7f0700ab;
    public static int fastscroll_margin = 0x7f0700ac;
    public static int fastscroll_minimum_range = 0x7f0700ad;
  }
  public static final class styleable {
    public static int[] ColorStateListItem = {0x10101a5, 0x101031f, 0x1010647, 0x7f04002d, 0x7f0401d8};
    public static int[] FontFamily = {0x7f040182, 0x7f040183, 0x7f040184, 0x7f040185, 0x7f040186, 0x7f040187, 0x7f040188};
    public static int[] FontFamilyFont = {0x1010532, 0x1010533, 0x101053f, 0x101056f, 0x1010570, 0x7f040180, 0x7f040189, 0x7f04018a, 0x7f04018b, 0x7f04038d};
    public static int[] GradientColor = {0x101019d, 0x101019e, 0x10101a1, 0x10101a2, 0x10101a3, 0x10101a4, 0x1010201, 0x101020b, 0x1010510, 0x1010511, 0x1010512, 0x1010513};
    public static int[] GradientColorItem = {0x10101a5, 0x1010514};
    /**
     * Attribute IDs read from a RecyclerView's XML. The RecyclerView_* constants below are positions
     * in this array, so the entry order and those indexes must change together.
     */
    public static int[] RecyclerView = {0x10100c4, 0x10100eb, 0x10100f1, 0x7f040166, 0x7f040167, 0x7f040168, 0x7f040169, 0x7f04016a, 0x7f0401e0, 0x7f0402c5, 0x7f0402ed, 0x7f0402f3};
    public static int RecyclerView_android_clipToPadding = 1;
    public static int RecyclerView_android_descendantFocusability = 2;
    /**
     * Indexes run 0 to 11, one per entry of the twelve-element array. The three android attributes
     * take 0 to 2 and the app attributes follow.
     */
    public static int RecyclerView_android_orientation = 0;
    public static int RecyclerView_fastScrollEnabled = 3;
    public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static int RecyclerView_layoutManager = 8;
    public static int RecyclerView_reverseLayout = 9;
    public static int RecyclerView_spanCount = 10;
    public static int RecyclerView_stackFromEnd = 11;
  }
}
