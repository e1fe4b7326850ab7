/**
 * Declares one shared integer constant, defaultValue, set to -28.
 */
public interface Constants {
    public static final int defaultValue = -28;
}
