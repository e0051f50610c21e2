package app.sip.model;

/**
 * Model object without any data.
 *
 */
public class EmptyHolder {

    /**
     * Default Constructor.
     */
    public EmptyHolder() {
    }

}
