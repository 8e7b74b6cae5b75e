package unnamed;

/**
 * Receives selection and change notices from a list.
 */
public interface ListListener {

    /**
     * Called when an item in the list is selected.
     * 
     * @param source the item selected
     */
    void onItemSelected(ListEntry source);
    
    /**
     * Called when changes within the list are made.
     */
    void onUpdate();

}
