package com.zenridor.core.project;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

import org.openide.util.ContextAwareAction;
import org.openide.util.Lookup;
import org.openide.util.Utilities;

/**
 * An action on the UDWProject of its context: the given Lookup, or the global selection.
 */
public abstract class AbstractContextProjectAction extends AbstractAction implements ContextAwareAction {

    private final Lookup context;

    protected AbstractContextProjectAction(Lookup context) {
        this.context = context == null ? Utilities.actionsGlobalContext() : context;
        putValue(NAME, getDisplayName());
        putValue(SMALL_ICON, getIcon());
    }

    // null when the context holds no UDWProject
    public UDWProject getUDWProject() {
        return context.lookup(UDWProject.class);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        actionPerformed(context);
    }

    public abstract void actionPerformed(Lookup context);

    protected abstract String getDisplayName();

    protected abstract Icon getIcon();
}
