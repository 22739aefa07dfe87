package qstile;

import com.miui.mishare.IMiShareService;

/**
 * What the quick-settings tile service asks of its controller: follow the switch while the tile
 * is listening, flip the switch when the tile is clicked, and hear which way the switch went
 * together with the share service's binder (null while not bound).
 */
public interface TileController {
    void onStartListening();

    void onStopListening();

    /**
     * @param to true to switch on, false to switch off
     */
    void toggle(boolean to);

    void onServiceChanged(boolean isOpen, IMiShareService service);
}
