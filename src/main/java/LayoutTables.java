/**
 * Layout values derived from the base metrics.
 */
public interface LayoutTables {
  int primaryMetric = FrameSize.width;
  int secondaryMetric = FrameSize.height;
  
  /**
   * Arithmetic shift halves and rounds toward negative infinity, so 641 gives 320 and -3 gives -2.
   */
  int halfPrimaryMetric = primaryMetric >> 1;
  int halfSecondaryMetric = secondaryMetric >> 1;
  
  // aliases of the base metrics
  int primaryAlias = primaryMetric;
  int secondaryAlias = secondaryMetric;
  
  int primaryAliasCopy = primaryAlias;
  int secondaryAliasCopy = secondaryAlias;
  
  /**
   * Shifts an unshifted copy of primaryMetric, so this equals halfPrimaryMetric rather than a
   * quarter.
   */
  int quarterPrimaryMetric = primaryAliasCopy >> 1;
  int quarterSecondaryMetric = secondaryAliasCopy >> 1;
  
  /**
   * Interface fields initialize in textual order, so halfPrimaryMetric is already set when this
   * call reads it.
   */
  int baseOffset = computeBaseOffset();
  
  // three-element lookup tables
  int[] tierSizesA = new int[] { 154, 218, 284 };
  int[] tierSizesB = new int[] { 165, 215, 280 };
  int[] tierSizesC = new int[] { 90, 86, 90 };
  int[] tierSizesD = new int[] { 246, 228, 234 };
  
  int secondaryOffset = secondaryMetric - 26;
  
  /**
   * Eight (x, y) pairs, covering every non-zero offset in the range -1 to 1, stepping around a
   * cell.
   */
  int[] neighborOffsets = new int[] { 1, 0, 1, (-1), 0, (-1), (-1), (-1), (-1), 0, (-1), 1, 0, 1, 1, 1 };
  
  /**
   * Runs initialize during interface initialization; the value is always true.
   */
  boolean initialized = initialize();
  
  static int computeBaseOffset() {
    // colour table; not used by the result
    int[] palette = new int[] { -16777216, -65536, -1 };
    // For example, a halfPrimaryMetric of 320 yields 300.
    return halfPrimaryMetric - 20;
  }
  
  static boolean initialize() {
    // parameter tables; built but not returned
    int[] params = new int[] { 2, 30, 128, 0, 30, 128, 0, 50, 128, 1, 70, 55, 3, 0, 0 };
    // Each entry adds primaryMetric and subtracts 240, so the first equals primaryMetric + 60.
    int[] thresholds = new int[] { 100 + primaryMetric + 200 - 240, 140 + primaryMetric - 240, 100 + primaryMetric - 240, 170 + primaryMetric - 240, 100 + 200 + primaryMetric - 240 };
    int[] limits = new int[] { 120, 110, 95, 80, 80 };
    int[] weights = new int[] { 768 * 6, 32 * 64, 32 * 64, 32 * 64, 32 * 96 };
    int[] offsets = new int[] { 0, 500, 500, 200, 0 };
    int[] widths = new int[] { 120, 100, 140, 120 };
    int[] heights = new int[] { 100, 120, 120, 100 };
    int[] masks = new int[] { 3840, 3840, 3840, 3840 };
    int[] steps = new int[] { 100, 800, 500, 500 };
    return true;
  }
}
