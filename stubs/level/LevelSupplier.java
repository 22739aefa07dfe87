// Stand-in for the vendor flexible-layout library's LevelSupplier (named level.LevelSupplier in this tree; library not served here): supplies the current layout level.
package level;

public interface LevelSupplier {
    int getLevel();
}
