// Stand-in for lottie's layer model (named layer.Layer in this tree; library not served here): a named layer of a composition.
package layer;

public class Layer {
    private final String name;

    public Layer(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Layer{name=" + name + '}';
    }
}
