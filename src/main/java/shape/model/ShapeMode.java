package shape.model;

/**
 * How trim start and end apply to the paths of a stroke: over all paths at once as one path, or
 * to each path on its own.
 */
public enum ShapeMode {
    SIMULTANEOUSLY,
    INDIVIDUALLY;

    /**
     * The mode for the numeric type of the animation file: 1 simultaneously, 2 individually.
     */
    public static ShapeMode forId(int id) {
        switch (id) {
            case 1:
                return SIMULTANEOUSLY;
            case 2:
                return INDIVIDUALLY;
            default:
                throw new IllegalArgumentException("Unknown trim path type " + id);
        }
    }
}
