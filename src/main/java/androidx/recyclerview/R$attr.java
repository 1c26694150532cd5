package androidx.recyclerview;

/**
 * Resource ID of the theme attribute that supplies the default RecyclerView style.
 */
public abstract class R$attr {
  public static int recyclerViewStyle = 0x7f0402c0;
}
