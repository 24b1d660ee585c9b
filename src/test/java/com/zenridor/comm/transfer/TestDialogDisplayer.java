package com.zenridor.comm.transfer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.WizardDescriptor;

/**
 * Answers each dialog of the code under test as a user would and keeps what was shown.
 */
public class TestDialogDisplayer extends DialogDisplayer {

    static final List<NotifyDescriptor> shown = new ArrayList<>();
    static Function<NotifyDescriptor, Object> answer;

    /**
     * From now on the transfer dialog gets the adapter lo and the texts typed into its fields in
     * order (device IP, subnet mask, local folder) and is confirmed; every other dialog gets OK.
     */
    static void answerWith(String... fields) {
        shown.clear();
        answer = descriptor -> {
            // a wizard puts its panel in a little later
            for (int i = 0; i < 100 && descriptor instanceof WizardDescriptor && !(descriptor.getMessage() instanceof Container); i++) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                    throw new IllegalStateException(ex);
                }
            }
            if (descriptor.getMessage() instanceof Container) {
                type((Container) descriptor.getMessage(), new ArrayList<>(List.of(fields)));
            }
            return descriptor instanceof WizardDescriptor ? WizardDescriptor.FINISH_OPTION : NotifyDescriptor.OK_OPTION;
        };
    }

    private static void type(Container panel, List<String> fields) {
        for (Component child : panel.getComponents()) {
            if (child instanceof JComboBox) {
                ((JComboBox<?>) child).setSelectedItem("lo");
            } else if (child instanceof JTextField && !fields.isEmpty()) {
                ((JTextField) child).setText(fields.remove(0));
            } else if (child instanceof Container) {
                type((Container) child, fields);
            }
        }
    }

    static List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (NotifyDescriptor descriptor : shown) {
            messages.add(String.valueOf(descriptor.getMessage()));
        }
        return messages;
    }

    @Override
    public Object notify(NotifyDescriptor descriptor) {
        shown.add(descriptor);
        return answer.apply(descriptor);
    }

    @Override
    public Dialog createDialog(DialogDescriptor descriptor) {
        throw new UnsupportedOperationException();
    }
}
