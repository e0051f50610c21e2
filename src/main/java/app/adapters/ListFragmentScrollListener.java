package app.adapters;

/**
 * Receives changes of the scroll state of a list.
 */
public interface ListFragmentScrollListener {
    
    /*
     * SCROLL_STATE_FLING = 2;
     * SCROLL_STATE_IDLE = 0;
     * SCROLL_STATE_TOUCH_SCROLL = 1;
     */
    public void onListFragmentScrollStateChange(int scrollState);

}
