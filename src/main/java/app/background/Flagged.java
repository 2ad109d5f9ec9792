package app.background;

/**
 * Object that can be flagged.
 */
public interface Flagged {
    /**
     * @return True if element is flagged
     */
    boolean isFlagged();
}
