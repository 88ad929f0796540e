package tfcomp.utils;

import javax.swing.JOptionPane;

/**
 * Shows the dialogs of TFCompanion; each line of a message
 * is one element of the String array
 */
public class Handler {

    /**
     * The constructor is private, so this one instance is the only Handler.
     */
    private static final Handler instance = new Handler();

    private Handler() {
    }

    public static Handler instance() {
        return instance;
    }

    /**
     * @param type "info", "warning" or "error"
     */
    public void popMessage(String[] lines, String title, String type) {
        // With a null parent the dialog belongs to no frame and is centred on the screen. A
        // String[] message shows one element per line.
        JOptionPane.showMessageDialog(null, lines, title, messageType(type));
    }

    /**
     * @return index of the chosen option, -1 if the dialog was closed
     */
    public int popOptionDialog(
        String[] lines,
        String title,
        String type,
        String[] options,
        String initial) {

        // With non-null options the buttons come from that array, so the result is an index into
        // options. It is -1 (CLOSED_OPTION) when the window is closed.
        return JOptionPane.showOptionDialog(
            null,
            lines,
            title,
            JOptionPane.DEFAULT_OPTION,
            messageType(type),
            null,
            options,
            initial);
    }

    /**
     * @return the chosen value, null on Cancel
     */
    public String popInputSelectDialog(
        String[] lines,
        String title,
        String[] values,
        String initial) {

        // The cast holds because the choices are all Strings. The result is null on Cancel or
        // close.
        return (String) JOptionPane.showInputDialog(
            null,
            lines,
            title,
            JOptionPane.QUESTION_MESSAGE,
            null,
            values,
            initial);
    }

    /**
     * @return the typed text, null on Cancel
     */
    public String popInputDialog(String[] lines, String title, String type) {
        return JOptionPane.showInputDialog(
            null, lines, title, messageType(type));
    }

    private int messageType(String type) {
        if ("error".equals(type)) {
            return JOptionPane.ERROR_MESSAGE;
        } else if ("warning".equals(type)) {
            return JOptionPane.WARNING_MESSAGE;
        } else if ("info".equals(type)) {
            return JOptionPane.INFORMATION_MESSAGE;
        }
        // Any other type, null included, gives a dialog without an icon. The literal-first equals
        // keeps a null type from throwing.
        return JOptionPane.PLAIN_MESSAGE;
    }
}
