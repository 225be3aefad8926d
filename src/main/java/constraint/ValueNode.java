/*
 * StateNode carrying a float value that re-fires its dependents when the value changes or the node
 * is inactive. State 2 marks the node finished.
 */
package constraint;

public class ValueNode extends StateNode {

    public float value = 0;

    public ValueNode(){

    }
    @Override
    public void reset() {
        super.reset();
        value = 0;
    }

    public void setValue (int value) {
        // For example, when active with value 3, setValue(3) does nothing, while setValue(4)
        // deactivates dependents, stores 4 and activates again. From state 2, a new value skips
        // deactivate and goes straight to activate.
        if (state == 0 || this.value != value) {

            this.value = value;
            if (state == 1) {
                deactivate();
            }
            activate();
        }
    }

    public void setFinished() {
        this.state = 2;
    }
}
