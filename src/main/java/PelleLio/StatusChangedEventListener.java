package PelleLio;

/**
 * MainForm uses this to reapply its settings and to restart finished playback.
 */
public interface StatusChangedEventListener {
    /**
     * Called to indicate that the state of the player has changed
     */
    public void StatusChanged();
}
