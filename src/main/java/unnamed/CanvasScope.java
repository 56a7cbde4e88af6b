/*
 * A scope that draws on a canvas.
 */
package unnamed;

public interface CanvasScope {
}
