/*
 * A value with a weight and an arrival index, kept in the sliding window.
 */
package app.buffer;

public final class Sample {
    public int index;
    public int weight;
    public float value;
}
