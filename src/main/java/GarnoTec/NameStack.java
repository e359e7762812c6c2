package GarnoTec;

/**
 * Names stack class for use in document parsing.  Each push increments a
 * count kept per stack depth (stored in a separate array); the path uses
 * this count for elements with an empty name.
 */
class NameStack {
  /**
   * The arrays grow together. For each depth, counts holds how many elements have been pushed
   * there under the current parent.
   */
  private String[] names = new String[16];
  private int[]    positions = new int[16];
  private int[]    counts = new int[16];
  private int      capacity = 16;
  private int      size = 0;
  private int      mark = 0;

  /**
   * Push a name to the stack, and increment the count kept for this depth.
   */
  public void push(String name) {
    // Capacity doubles when full, for example from 16 to 32. Only the used part of each array is
    // copied.
    if (size == capacity) {
    	// expand collection
    	capacity *= 2;    

    	// allocate new space
    	String[] newNames = new String[capacity];
    	System.arraycopy(names, 0, newNames, 0, size);
    	names = newNames;

    	int[] newPositions = new int[capacity];
    	System.arraycopy(positions, 0, newPositions, 0, size);
    	positions = newPositions;

    	int[] newCounts = new int[capacity];
      System.arraycopy(counts, 0, newCounts, 0, size);
    	counts = newCounts;
    }

    // increment count
    counts[size]++;

    // The position restarts at 0 for each pushed element.
    names[size] = name;
    positions[size] = 0;
    size++;
  }

  /**
   * Pop a name from the stack, zeroing the count of the depth above it.
   */
  public void pop() {
    // reset the count for the depth above this element
    if (size < capacity) counts[size] = 0;

    // Before this, the count for the depth above is zeroed, so children of the next sibling are
    // numbered afresh. The popped depth keeps its count, so the next push there continues
    // counting.
    size--;
  }

  /**
   * Sets the mark.
   */
  public void setMark(int mark) {
    this.mark = mark;
  }

  /**
   * Returns the mark, which was previously set by
   * a call to setMark().
   */
  public int getMark() {
    return mark;
  }

  /**
   * Returns the name at the given index.
   */
  public String getName(int index) {
    return names[index];
  }

  /**
   * Sets the position for the top element of the stack.
   */
  public void setPosition(int position) {
    positions[size-1]=position;
  }

  /**
   * Returns the position for the given stack index.
   */
  public int getPosition(int index) {
    return positions[index];
  }

  /**
   * Increments the position of the top element of the stack.
   */
  public void increment() {
    positions[size-1]++;
  }

  /**
   * Returns the top element of the stack.
   */
  public String peek() {
    return names[size - 1];
  }

  /**
   * Returns the size of the current stack.
   */
  public int size() {
    return size;
  }

  /**
   * Returns the path delimited with forward slashes (like a unix-y
   * filesystem path).
   */
  public String getPath() {
    String path = "";

    // An empty name is shown by its count. For example, the names "a", "" (count 2) and "b" give
    // "/a/[2]/b".
    for (int i = 0; i < size; i++) {
      if (names[i].length() > 0)
	path += "/" + names[i];
      else path += "/[" + counts[i] + "]";
    }

    return path;
  }
}
