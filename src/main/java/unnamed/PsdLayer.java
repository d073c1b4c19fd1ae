/*
 * Holds one layer's position, size and channel ids for the decoder.
 */
package unnamed;

public final class PsdLayer {
    int top; int left;
    int height; int width;


    int channelCount;
    int[] channelIds;

    protected PsdLayer(PsdImageDecoder decoder) {
    }
}
