package base;

/**
 * A preference that has a simple (flat) and a card layout mode; the list asks which it uses.
 */
public interface LayoutModeProvider {
    boolean usesSimpleLayout();
}
