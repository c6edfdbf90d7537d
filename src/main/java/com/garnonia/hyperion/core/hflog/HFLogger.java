/*
 * Static logging front end that fans each call out to every registered LogPrinter. Callers add
 * printers with plant and remove them with uproot or uprootAll, and all three change the shared
 * static listeners list. Each public static method hands its arguments unchanged to the private
 * broadcaster. The broadcaster copies the list and calls the same method, with the same arguments,
 * on each printer in the order the printers were planted. With no printer planted, every logging
 * call does nothing.
 */
package com.garnonia.hyperion.core.hflog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HFLogger {

    /**
     * Holds the registered printers in plant order. The copy-on-write list lets broadcaster calls
     * read it while plant or uproot change it from another thread.
     */
    protected static final CopyOnWriteArrayList<LogPrinter> listeners = new CopyOnWriteArrayList<>();

    /**
     * Appends the printer to the end of listeners and ignores a null argument. The broadcaster
     * itself is refused, because planting it would make it forward each call to itself without
     * end. No duplicate check is made, so a printer planted twice receives every call twice.
     */
    public static void plant(LogPrinter tree) {
        if (null == tree) return;
        if (broadcaster == tree)
            return;

        listeners.add(tree);
    }

    /**
     * Removes only the first entry that is the very same object (compared with ==, not equals), so
     * a printer planted twice needs two uproot calls. Throws IllegalArgumentException when no
     * entry matches; because plant never adds null, this includes a null argument. Synchronized
     * with uprootAll on the class, so the two never interleave.
     */
    public static synchronized void uproot(LogPrinter tree) {
        int size = listeners.size();
        for (int i = 0; i < size; i++) {
            if (listeners.get(i) == tree) {
                listeners.remove(i);
                return;
            }
        }

        throw new IllegalArgumentException("Cannot uproot tree which is not planted:" + tree);
    }

    /**
     * Empties listeners; logging calls already in progress still finish over their own copy of the
     * old list.
     */
    public static synchronized void uprootAll() {
        listeners.clear();
    }

    /**
     * Like every static logging method below, this passes its arguments straight to the
     * broadcaster, which calls the method with the same signature on each planted printer.
     */
    public static void v(String message) {
        broadcaster.v(message);
    }

    public static void v(String sub_tag, String message) {
        broadcaster.v(sub_tag, message);
    }

    /**
     * The int argument is passed through unchanged; what it means is decided by each printer.
     */
    public static void v(String message, int sdcard_flag) {
        broadcaster.v(message, sdcard_flag);
    }

    public static void v(String sub_tag, String message, int sdcard_flag) {
        broadcaster.v(sub_tag, message, sdcard_flag);
    }

    public static void i(String message) {
        broadcaster.i(message);
    }

    public static void i(String sub_tag, String message) {
        broadcaster.i(sub_tag, message);
    }

    public static void i(String message, int sdcard_flag) {
        broadcaster.i(message, sdcard_flag);
    }

    public static void i(String sub_tag, String message, int sdcard_flag) {
        broadcaster.i(sub_tag, message, sdcard_flag);
    }

    public static void d(String message) {
        broadcaster.d(message);
    }

    public static void d(String sub_tag, String message) {
        broadcaster.d(sub_tag, message);
    }

    public static void d(String message, int sdcard_flag) {
        broadcaster.d(message, sdcard_flag);
    }

    public static void d(String sub_tag, String message, int sdcard_flag) {
        broadcaster.d(sub_tag, message, sdcard_flag);
    }

    public static void w(String message) {
        broadcaster.w(message);
    }

    public static void w(String sub_tag, String message) {
        broadcaster.w(sub_tag, message);
    }

    public static void w(String message, int sdcard_flag) {
        broadcaster.w(message, sdcard_flag);
    }

    public static void w(String sub_tag, String message, int sdcard_flag) {
        broadcaster.w(sub_tag, message, sdcard_flag);
    }

    public static void e(String message) {
        broadcaster.e(message);
    }

    public static void e(String sub_tag, String message) {
        broadcaster.e(sub_tag, message);
    }

    public static void e(String message, int sdcard_flag) {
        broadcaster.e(message, sdcard_flag);
    }

    public static void e(String sub_tag, String message, int sdcard_flag) {
        broadcaster.e(sub_tag, message, sdcard_flag);
    }

    /**
     * The exception object itself is forwarded; no stack trace is formatted here.
     */
    public static void e(Exception pException) {
        broadcaster.e(pException);
    }

    public static void e(String pPrefixMessage, Exception pException) {
        broadcaster.e(pPrefixMessage, pException);
    }

    /**
     * Prefix message, stack_tag, exception and flag reach each printer in this same order.
     */
    public static void e(String pPrefixMessage, String stack_tag, Exception pException, int sdcard_flag) {
        broadcaster.e(pPrefixMessage, stack_tag, pException, sdcard_flag);
    }

    public static void wtf(String message) {
        broadcaster.wtf(message);
    }

    public static void wtf(String sub_tag, String message) {
        broadcaster.wtf(sub_tag, message);
    }

    public static void wtf(String message, int sdcard_flag) {
        broadcaster.wtf(message, sdcard_flag);
    }

    public static void wtf(String sub_tag, String message, int sdcard_flag) {
        broadcaster.wtf(sub_tag, message, sdcard_flag);
    }

    /**
     * The single argument, though named message, is forwarded as the json text.
     */
    public static void json(String message) {
        broadcaster.json(message);
    }

    /**
     * The two-argument json and xml forms take the sub tag first and the content second.
     */
    public static void json(String sub_tag, String json) {
        broadcaster.json(sub_tag, json);
    }

    /**
     * This form reverses that order: the json text comes first, then sub_tag, then the flag.
     * Swapping the two Strings still compiles, so check the order at call sites.
     */
    public static void json(String json, String sub_tag, int sdcard_flag) {
        broadcaster.json(json, sub_tag, sdcard_flag);
    }

    public static void xml(String xml) {
        broadcaster.xml(xml);
    }

    /**
     * Takes sub_tag first and the xml text second, as json(String, String) does.
     */
    public static void xml(String sub_tag, String xml) {
        broadcaster.xml(sub_tag, xml);
    }

    /**
     * Takes the xml text and a flag with no sub tag; json has no matching form that takes a flag
     * without a sub tag.
     */
    public static void xml(String xml, int sdcard_flag) {
        broadcaster.xml(xml, sdcard_flag);
    }

    /**
     * As with the three-argument json form, the xml text comes before sub_tag here.
     */
    public static void xml(String xml, String sub_tag, int sdcard_flag) {
        broadcaster.xml(xml, sub_tag, sdcard_flag);
    }

    private HFLogger() {
        // No instances.
        throw new AssertionError("No instance.");
    }

    // Forwards every call to all planted printers.
    private static final LogPrinter broadcaster = new LogPrinter() {


        @Override
        public void v(String message) {
            // A snapshot of the listener list, so a printer planted or uprooted meanwhile does not
            // change this loop.
            List<LogPrinter> copy = new ArrayList<>(listeners);
            // Printers are called in the order they were planted. If one throws, the exception
            // reaches the caller of HFLogger, and printers later in the copy are not called for
            // this message.
            for (int i = 0, size = copy.size(); i < size; i++) {
                LogPrinter tree = copy.get(i);
                // A null entry is skipped rather than dereferenced.
                if (null != tree)
                    tree.v(message);
            }
        }

        @Override
        public void v(String sub_tag, String message) {
            // Builds a new ArrayList on every call, so each log line costs time in proportion to
            // the number of planted printers.
            List<LogPrinter> copy = new ArrayList<>(listeners);
            for (int i = 0, size = copy.size(); i < size; i++) {
                LogPrinter tree = copy.get(i);
                // sub_tag and message keep their positions when forwarded.
                if (null != tree)
                    tree.v(sub_tag, message);
            }
        }

        @Override
        public void v(String message, int sdcard_flag) {
            List<LogPrinter> copy = new ArrayList<>(listeners);
            for (int i = 0, size = copy.size(); i < size; i++) {
                LogPrinter tree = copy.get(i);
                if (null != tree)
                    tree.v(message, sdcard_flag);
            }
        }

        @Override
        public void v(String sub_tag, String message, int sdcard_flag) {
            List<LogPrinter> copy = new ArrayList<>(listeners);
            for (int i = 0, size = copy.size(); i < size; i++) {
                LogPrinter tree = copy.get(i);
                if (null != tree)
                    tree.v(sub_tag, message, sdcard_flag);
            }
        }

        // The i, d, w, e and wtf groups repeat the four v overloads, each forwarding to the
        // matching method of every planted printer.
        @Override
        public void i(String message) {
            List<LogPrinter> copy = new ArrayList<>(listeners);
            for (int i = 0, size = copy.size(); i < size; i++) {
                LogPrinter tree = copy.get(i);
                if (null != tree)
                    tree.i(message);
            }
        }

        @Override
        public void i(String sub_tag, String message) {
            List<LogPrinter> copy = new ArrayList<>(listeners);
            for (int i = 0, size = copy.size(); i < size; i++) {
                LogPrinter tree = copy.get(i);
                if (null != tree)
                    tree.i(sub_tag, message);
            }
        }

        // The flag is passed on untouched; the broadcaster never inspects it.
        @Override
        public void i(String message, int sdcard_flag) {
            List<LogPrinter> copy = new ArrayList<>(listeners);
            for (int i = 0, size = copy.size(); i < size; i++) {
                LogPrinter tree = copy.get(i);
                if (null != tree)
                    tree.i(message, sdcard_flag);
            }
        }

        @Override
        public void i(String sub_tag, String message, int sdcard_flag) {
            List<LogPrinter> copy = new ArrayList<>(listeners);
            for (int i = 0, size = copy.size(); i < size; i++) {
                LogPrinter tree = copy.get(i);
                if (null != tree)
                    tree.i(sub_tag, message, sdcard_flag);
            }
        }

        // Same copy-then-forward loop as the v overloads, aimed at each printer's d methods.
        @Override
        public void d(String message) {
            List<LogPrinter> copy = new ArrayList<>(listeners);
            for (int i = 0, size = copy.size(); i < size; i++) {
                LogPrinter tree = copy.get(i);
                if (null != tree)
                    tree.d(message);
            }
        }

        @Override
        public void d(String sub_tag, String message) {
            List<LogPrinter> copy = new ArrayList<>(listeners);
            for (int i = 0, size = copy.size(); i < size; i++) {
                LogPrinter tree = copy.get(i);
                if (null != tree)
                    tree.d(sub_tag, message);
            }
        }

        @Override
        public void d(String message, int sdcard_flag) {
            List<LogPrinter> copy = new ArrayList<>(listeners);
            for (int i = 0, size = copy.size(); i < size; i++) {
                LogPrinter tree = copy.get(i);
                if (null != tree)
                    tree.d(message, sdcard_flag);
            }
        }

        @Override
        public void d(String sub_tag, String message, int sdcard_flag) {
            List<LogPrinter> copy = new ArrayList<>(listeners);
            for (int i = 0, size = copy.size(); i < size; i++) {
                LogPrinter tree = copy.get(i);
                if (null != tree)
                    tree.d(sub_tag, message, sdcard_flag);
            }
        }

        // Same copy-then-forward loop, aimed at each printer's w methods.
        @Override
        public void w(String message) {
            List<LogPrinter> copy = new ArrayList<>(listeners);
            for (int i = 0, size = copy.size(); i < size; i++) {
                LogPrinter tree = copy.get(i);
                if (null != tree)
                    tree.w(message);
            }
        }

        @Override
        public void w(String sub_tag, String message) {
            List<LogPrinter> copy = new ArrayList<>(listeners);
            for (int i = 0, size = copy.size(); i < size; i++) {
                LogPrinter tree = copy.get(i);
                if (null != tree)
                    tree.w(sub_tag, message);
            }

        }

        @Override
        public void w(String message, int sdcard_flag) {
            List<LogPrinter> copy = new ArrayList<>(listeners);
            for (int i = 0, size = copy.size(); i < size; i++) {
                LogPrinter tree = copy.get(i);
                if (null != tree)
                    tree.w(message, sdcard_flag);
            }
        }

        @Override
        public void w(String sub_tag, String message, int sdcard_flag) {
            List<LogPrinter> copy = new ArrayList<>(listeners);
            for (int i = 0, size = copy.size(); i < size; i++) {
                LogPrinter tree = copy.get(i);
                if (null != tree)
                    tree.w(sub_tag, message, sdcard_flag);
            }
        }

        // Same copy-then-forward loop, aimed at each printer's e methods, including the three
        // Exception forms below.
        @Override
        public void e(String message) {
            List<LogPrinter> copy = new ArrayList<>(listeners);
            for (int i = 0, size = copy.size(); i < size; i++) {
                LogPrinter tree = copy.get(i);
                if (null != tree)
                    tree.e(message);
            }
        }

        @Override
        public void e(String sub_tag, String message) {
            List<LogPrinter> copy = new ArrayList<>(listeners);
            for (int i = 0, size = copy.size(); i < size; i++) {
                LogPrinter tree = copy.get(i);
                if (null != tree)
                    tree.e(sub_tag, message);
            }
        }

        @Override
        public void e(String message, int sdcard_flag) {
            List<LogPrinter> copy = new ArrayList<>(listeners);
            for (int i = 0, size = copy.size(); i < size; i++) {
                LogPrinter tree = copy.get(i);
                if (null != tree)
                    tree.e(message, sdcard_flag);
            }
        }

        @Override
        public void e(String sub_tag, String message, int sdcard_flag) {
            List<LogPrinter> copy = new ArrayList<>(listeners);
            for (int i = 0, size = copy.size(); i < size; i++) {
                LogPrinter tree = copy.get(i);
                if (null != tree)
                    tree.e(sub_tag, message, sdcard_flag);
            }
        }

        // Every printer receives the same Exception instance.
        @Override
        public void e(Exception pException) {
            List<LogPrinter> copy = new ArrayList<>(listeners);
            for (int i = 0, size = copy.size(); i < size; i++) {
                LogPrinter tree = copy.get(i);
                if (null != tree)
                    tree.e(pException);
            }
        }

        @Override
        public void e(String pPrefixMessage, Exception pException) {
            List<LogPrinter> copy = new ArrayList<>(listeners);
            for (int i = 0, size = copy.size(); i < size; i++) {
                LogPrinter tree = copy.get(i);
                if (null != tree)
                    tree.e(pPrefixMessage, pException);
            }
        }

        // Arguments keep the interface order: prefix, stack_tag, exception, flag.
        @Override
        public void e(String pPrefixMessage, String stack_tag, Exception pException, int sdcard_flag) {
            List<LogPrinter> copy = new ArrayList<>(listeners);
            for (int i = 0, size = copy.size(); i < size; i++) {
                LogPrinter tree = copy.get(i);
                if (null != tree)
                    tree.e(pPrefixMessage, stack_tag, pException, sdcard_flag);
            }
        }

        // Same copy-then-forward loop, aimed at each printer's wtf methods.
        @Override
        public void wtf(String message) {
            List<LogPrinter> copy = new ArrayList<>(listeners);
            for (int i = 0, size = copy.size(); i < size; i++) {
                LogPrinter tree = copy.get(i);
                if (null != tree)
                    tree.wtf(message);
            }
        }

        @Override
        public void wtf(String sub_tag, String message) {
            List<LogPrinter> copy = new ArrayList<>(listeners);
            for (int i = 0, size = copy.size(); i < size; i++) {
                LogPrinter tree = copy.get(i);
                if (null != tree)
                    tree.wtf(sub_tag, message);
            }
        }

        @Override
        public void wtf(String message, int sdcard_flag) {
            List<LogPrinter> copy = new ArrayList<>(listeners);
            for (int i = 0, size = copy.size(); i < size; i++) {
                LogPrinter tree = copy.get(i);
                if (null != tree)
                    tree.wtf(message, sdcard_flag);
            }
        }

        @Override
        public void wtf(String sub_tag, String message, int sdcard_flag) {
            List<LogPrinter> copy = new ArrayList<>(listeners);
            for (int i = 0, size = copy.size(); i < size; i++) {
                LogPrinter tree = copy.get(i);
                if (null != tree)
                    tree.wtf(sub_tag, message, sdcard_flag);
            }
        }

        // Forwards the text to each printer's json(String) without parsing or checking it here.
        @Override
        public void json(String json) {
            List<LogPrinter> copy = new ArrayList<>(listeners);
            for (int i = 0, size = copy.size(); i < size; i++) {
                LogPrinter tree = copy.get(i);
                if (null != tree)
                    tree.json(json);
            }
        }

        @Override
        public void json(String sub_tag, String json) {
            List<LogPrinter> copy = new ArrayList<>(listeners);
            for (int i = 0, size = copy.size(); i < size; i++) {
                LogPrinter tree = copy.get(i);
                if (null != tree)
                    tree.json(sub_tag, json);
            }
        }

        // Passes json before sub_tag, matching the interface's three-argument json form, not its
        // two-argument one.
        @Override
        public void json(String json, String sub_tag, int sdcard_flag) {
            List<LogPrinter> copy = new ArrayList<>(listeners);
            for (int i = 0, size = copy.size(); i < size; i++) {
                LogPrinter tree = copy.get(i);
                if (null != tree)
                    tree.json(json, sub_tag, sdcard_flag);
            }
        }

        // The xml forms use the same loop and pass the text on without parsing it here.
        @Override
        public void xml(String xml) {
            List<LogPrinter> copy = new ArrayList<>(listeners);
            for (int i = 0, size = copy.size(); i < size; i++) {
                LogPrinter tree = copy.get(i);
                if (null != tree)
                    tree.xml(xml);
            }
        }

        @Override
        public void xml(String sub_tag, String xml) {
            List<LogPrinter> copy = new ArrayList<>(listeners);
            for (int i = 0, size = copy.size(); i < size; i++) {
                LogPrinter tree = copy.get(i);
                if (null != tree)
                    tree.xml(sub_tag, xml);
            }
        }

        @Override
        public void xml(String xml, int sdcard_flag) {
            List<LogPrinter> copy = new ArrayList<>(listeners);
            for (int i = 0, size = copy.size(); i < size; i++) {
                LogPrinter tree = copy.get(i);
                if (null != tree)
                    tree.xml(xml, sdcard_flag);
            }
        }

        // Passes xml before sub_tag, matching the interface's three-argument xml form.
        @Override
        public void xml(String xml, String sub_tag, int sdcard_flag) {
            List<LogPrinter> copy = new ArrayList<>(listeners);
            for (int i = 0, size = copy.size(); i < size; i++) {
                LogPrinter tree = copy.get(i);
                if (null != tree)
                    tree.xml(xml, sub_tag, sdcard_flag);
            }
        }
    };

}
