// Stand-in for lottie's Content interface (named content.Content in this tree; library not served here): what a shape model turns into inside a drawable.
package content;

public interface Content {
    /**
     * The layer this content belongs to.
     */
    layer.Layer getLayer();
}
