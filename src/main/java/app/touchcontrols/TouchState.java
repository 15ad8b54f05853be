/*
 * A mutable per-pointer touch record: plain public fields with no behavior of its own.
 */
package app.touchcontrols;

public final class TouchState {
    public int   pointerId;
    public int   slot;
    public TouchControl item;
    public float startX, startY;
    public float curX, curY;
    public long  lastTime;
    public boolean active;
    public int   type;
}
