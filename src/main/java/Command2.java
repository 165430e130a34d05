/**
 * A command id with its label.
 */
public class Command2 {

    public int id;
    public String label;

    public Command2(int id, String label) {
        // Plain holder of a numeric id and its label. Neither value is checked.
        this.id = id;
        this.label = label;
    }
}
