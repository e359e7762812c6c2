/*
 * Pairs an index with a value handler; both fields are final.
 */
package GarnoTec;

class ValueIndexPair {

  public final int    index;
  public final ValueHandler handler;

  ValueIndexPair(int index, ValueHandler handler) {
    this.index   = index;
    this.handler = handler;
  }
}
