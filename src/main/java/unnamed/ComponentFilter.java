/*
 * Decides whether a given check-box item is accepted.
 */
package unnamed;

public interface ComponentFilter {

    public boolean accepts(CheckBoxItem item);
}
