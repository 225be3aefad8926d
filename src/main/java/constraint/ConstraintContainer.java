package constraint;

import androidx.constraintlayout.solver.widgets.ConstraintWidget;

import java.util.ArrayList;

/**
 * Each child in children gets p0(this) when added and p0(null) when removed.
 */
public class ConstraintContainer extends ConstraintWidget {
    public ArrayList<ConstraintWidget> children = new ArrayList<ConstraintWidget>();

    public ConstraintContainer() {
    }
    @Override
    public void F0() {
        super.F0();
        if (children == null) {
            return;
        }
        // The count is read once, so the list must not change during the loop.
        int widgets = children.size();
        for (int i = 0; i < widgets; i++) {
            ConstraintWidget widget = children.get(i);
            widget.n0(p(), q());
            // Root containers update themselves
            if (!(widget instanceof androidx.constraintlayout.solver.widgets.e_2)) {
                widget.F0();
            }
        }
    }

    /**
     * Adding before detaching matters when the widget already belongs here: remove takes the first
     * entry, so it moves to the end.
     */
    public void addChild(ConstraintWidget widget) {
        children.add(widget);

        // Any non-null u() must be a ConstraintContainer, or this cast throws ClassCastException.
        if (widget.u() != null) {
            ConstraintContainer container = (ConstraintContainer) widget.u();
            container.removeChild(widget);
        }
        widget.p0(this);
    }

    /**
     * Walks the u() chain and returns the outermost e_2. This counts only if no ancestor is one,
     * and the result is null when none is found.
     */
    public androidx.constraintlayout.solver.widgets.e_2 getRootContainer() {
        ConstraintWidget c = u();
        androidx.constraintlayout.solver.widgets.e_2 root = this instanceof androidx.constraintlayout.solver.widgets.e_2 ? (androidx.constraintlayout.solver.widgets.e_2) this : null;
        while (c != null) {
            ConstraintWidget next = c.u();
            if (c instanceof androidx.constraintlayout.solver.widgets.e_2) {
                root = (androidx.constraintlayout.solver.widgets.e_2) c;
            }
            c = next;
        }
        return root;
    }

    /**
     * F0 runs on this container before the container children recurse.
     */
    public void updateRecursively() {
        F0();
        if (children == null) {
            return;
        }
        int widgets = children.size();
        for (int i = 0; i < widgets; i++) {
            ConstraintWidget widget = children.get(i);
            if (widget instanceof ConstraintContainer) {
                ConstraintContainer container = (ConstraintContainer) widget;
                container.updateRecursively();

            }
        }
    }

    public void removeChild(ConstraintWidget widget) {
        children.remove(widget);
        widget.p0(null);
    }

    @Override
    public void Q() {
        children.clear();
        super.Q();
    }

    @Override
    public void T(m.a_2 system) {
        super.T(system);
        int count = children.size();
        for (int i = 0; i < count; i++) {
            ConstraintWidget widget = children.get(i);
            widget.T(system);
        }
    }

    @Override
    public void n0(int w, int h) {
        super.n0(w, h);
        int count = children.size();
        for (int i = 0; i < count; i++) {
            ConstraintWidget widget = children.get(i);
            widget.n0(z(), A());
        }

    }

    public void clearChildren() {
        children.clear();
    }
}
