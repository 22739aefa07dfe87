package ordering;

/**
 * Root of the ordering helpers; they are static only, so it cannot be made.
 */
public abstract class OrderingBase {
    protected OrderingBase() {
    }
}
