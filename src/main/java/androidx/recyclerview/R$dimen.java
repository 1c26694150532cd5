package androidx.recyclerview;

/**
 * Dimension resource IDs that size the RecyclerView fast scroller.
 */
public abstract class R$dimen {
  public static int fastscroll_default_thickness = 0x7f0700ab;
  public static int fastscroll_margin = 0x7f0700ac;
  public static int fastscroll_minimum_range = 0x7f0700ad;
}
