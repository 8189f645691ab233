package dtv.util;

/**
 * Holders for several objects handed around as one.
 */
public final class CompositeObject {

  private CompositeObject() {}

  /**
   * Makes a pair.
   *
   * @param <A> the type of the first piece
   * @param <B> the type of the second piece
   * @param argA the first piece
   * @param argB the second piece
   * @return the pair
   */
  public static <A, B> TwoPiece<A, B> make(A argA, B argB) {
    return new TwoPiece<>(argA, argB);
  }

  /**
   * A pair of objects.
   *
   * @param <A> the type of the first piece
   * @param <B> the type of the second piece
   */
  public static final class TwoPiece<A, B> {
    private final A _a;
    private final B _b;

    private TwoPiece(A argA, B argB) {
      _a = argA;
      _b = argB;
    }

    /**
     * Gets the first piece.
     *
     * @return the first piece
     */
    public A a() {
      return _a;
    }

    /**
     * Gets the second piece.
     *
     * @return the second piece
     */
    public B b() {
      return _b;
    }
  }
}
