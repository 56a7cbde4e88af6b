/*
 * Something that can be switched on and off.
 */
package unnamed;

public class Toggleable {
    public boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
