/*
 * A callback contract with one method and no arguments, so the listener learns nothing about which
 * clip ended.
 */
package handler;

/**
 * Told by MediaHandler when a clip has played to its end.
 */
public interface MediaHandlerInterface {
    public void onMediaReady();
}
