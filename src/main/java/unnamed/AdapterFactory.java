/*
 * Makes type adapters for the settings that it is registered in.
 */
package unnamed;

public interface AdapterFactory {
}
