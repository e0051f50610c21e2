package app.core;

/**
 * Holds only the BearerType enum. Reordering its constants changes their ordinals.
 */
public class BearerConstants {

    /** The aircraft's data bearer. The code relies on ATG being ordinal 0 and SBB ordinal 1. */
    public enum BearerType { ATG, SBB, TM, NONE, UNKNOWN }
}
