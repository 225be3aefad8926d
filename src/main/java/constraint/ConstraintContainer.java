/*
 * Widget that owns a list of child constraint widgets and pushes its own layout state down to
 * them. Adding a child first detaches it from its previous ConstraintContainer parent. Offset,
 * draw position and solver-variable resets run on this widget through the superclass and then on
 * each child. updateRecursively descends into nested containers.
 */
package constraint;

import androidx.constraintlayout.solver.Cache;
import androidx.constraintlayout.solver.widgets.ConstraintWidget;
import androidx.constraintlayout.solver.widgets.ConstraintWidgetContainer;

import java.util.ArrayList;

/**
 * Each child in children gets setParent(this) when added and setParent(null) when removed.
 */
public class ConstraintContainer extends ConstraintWidget {
    public ArrayList<ConstraintWidget> children = new ArrayList<ConstraintWidget>();

    public ConstraintContainer() {
    }
    @Override
    public void updateDrawPosition() {
        super.updateDrawPosition();
        // children is public and may be replaced, so a null list skips the child pass after the
        // superclass update has run.
        if (children == null) {
            return;
        }
        int widgets = children.size();
        for (int i = 0; i < widgets; i++) {
            ConstraintWidget widget = children.get(i);
            // Each child is offset by this container's draw coordinates, which the super call
            // above has just refreshed.
            widget.setOffset(getDrawX(), getDrawY());
            // Root containers update themselves
            if (!(widget instanceof ConstraintWidgetContainer)) {
                widget.updateDrawPosition();
            }
        }
    }

    public void addChild(ConstraintWidget widget) {
        // The widget is appended before its old parent drops it, so re-adding an existing child
        // moves it to the end. For example, [A, B] plus A becomes [A, B, A], removeChild drops the
        // first A to give [B, A], and then the parent is set back to this.
        children.add(widget);

        // Any non-null getParent() must be a ConstraintContainer, or this cast throws
        // ClassCastException.
        if (widget.getParent() != null) {
            ConstraintContainer container = (ConstraintContainer) widget.getParent();
            container.removeChild(widget);
        }
        widget.setParent(this);
    }

    /**
     * Walks the getParent() chain and returns the outermost ConstraintWidgetContainer. This counts
     * only if no ancestor is one, and the result is null when none is found.
     */
    public ConstraintWidgetContainer getRootContainer() {
        ConstraintWidget c = getParent();
        ConstraintWidget self = this;
        ConstraintWidgetContainer root = self instanceof ConstraintWidgetContainer ? (ConstraintWidgetContainer) self : null;
        // Each match overwrites root, so the last container met on the way up wins. For this → P →
        // Q, with both P and Q being containers, the result is Q.
        while (c != null) {
            ConstraintWidget next = c.getParent();
            if (c instanceof ConstraintWidgetContainer) {
                root = (ConstraintWidgetContainer) c;
            }
            c = next;
        }
        return root;
    }

    /**
     * updateDrawPosition runs on this container before the container children recurse.
     */
    public void updateRecursively() {
        updateDrawPosition();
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

    /**
     * ArrayList.remove drops only the first occurrence, and the parent link is cleared even if the
     * widget was not in this list.
     */
    public void removeChild(ConstraintWidget widget) {
        children.remove(widget);
        widget.setParent(null);
    }

    @Override
    public void reset() {
        // The child list is emptied before the superclass resets this widget's own state.
        children.clear();
        super.reset();
    }

    @Override
    public void resetSolverVariables(Cache system) {
        super.resetSolverVariables(system);
        // Children reset against the same Cache after this widget's own variables have been reset.
        int count = children.size();
        for (int i = 0; i < count; i++) {
            ConstraintWidget widget = children.get(i);
            widget.resetSolverVariables(system);
        }
    }

    @Override
    public void setOffset(int w, int h) {
        super.setOffset(w, h);
        int count = children.size();
        for (int i = 0; i < count; i++) {
            ConstraintWidget widget = children.get(i);
            // Children receive this container's root coordinates, read after the superclass call,
            // not the raw w and h passed in.
            widget.setOffset(getRootX(), getRootY());
        }

    }

    public void clearChildren() {
        children.clear();
    }
}
