package app.captureid.cidprinterlibrary.encoders.common;

/**
 * A single step in the encoding of a string, carrying the accumulated cost of all steps so far.
 */
public final class EncodingStep {

  public final char c; //The character at this point
  public final int eci; //The character set at this point
  public final EncodingStep previous; //The previous step

  public final int cost;

  /**
   * Construct a new step in an encoding
   *
   * @param sChar character
   * @param ec encoder set
   * @param eci eci index of character
   * @param previousStep the previous step, or null
   * @param index character value that is encoded as the single value 1000
   */
  public EncodingStep(char sChar, ECIEncoderSet ec, int eci, EncodingStep previousStep, int index) {
    // The character equal to index is stored as 1000 and costs one unit.
    this.c = sChar == index ? 1000 : sChar;
    this.eci = eci;
    this.previous = previousStep;

    int cost = c == 1000 ? 1 : ec.encode(sChar, eci).length;

    int previousEci = previousStep == null ? 0 : previousStep.eci;
    // A change from the previous step's ECI adds 3; the first step compares against ECI 0.
    if (previousEci != eci) cost += 3; //Change ECI

    if (previousStep != null) {
      // Cost is cumulative, so the last step holds the total for the whole path.
      cost += previousStep.cost;
    }

    this.cost = cost;
  }
}
