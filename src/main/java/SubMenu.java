/**
 * A menu item that opens a list of its own items. CommandBar builds its menuBox and keeps its
 * selection and open state.
 */
public class SubMenu extends Command2 {

    public Command2[] items;
    public Region menuBox;
    public int markedIndex;
    public int selectedIndex;
    public boolean open;

    public SubMenu(int id, String label, Command2[] items) {
        this(id, label, items, -1);
    }

    /**
     * markedIndex is the item with a separator line below it, -1 for none.
     */
    public SubMenu(int id, String label, Command2[] items, int markedIndex) {
        super(id, label);
        this.items = items;
        this.markedIndex = markedIndex;
    }
}
