/*
 * Node in a dependency graph with a state flag: 0 is inactive and 1 is active, and isActive is
 * true only for 1. Activation notifies direct dependents through the onActivated hook, while
 * deactivation resets every reachable dependent recursively.
 */
package constraint;

import java.util.HashSet;

public class StateNode {
    /**
     * The HashSet ignores a dependent added twice, and notification follows set iteration order,
     * not insertion order.
     */
    public HashSet<StateNode> dependents = new HashSet<StateNode>(2);
    public int state = 0;

    public void activate() {
        state = 1;
        for (StateNode node : dependents) {
            node.onActivated();
        }
    }

    public void onActivated() {

    }

    public void deactivate() {
        state = 0;
        for (StateNode node : dependents) {
            node.deactivate();
        }
    }

    public void reset() {
        state = 0;
        dependents.clear();
    }

    public void addDependent(StateNode node) {
        dependents.add(node);
    }

    public boolean isActive() {
        return state == 1;
    }
}
