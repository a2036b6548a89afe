// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

/** OrderedText: a line ready to draw. The stand-in lets the host read what it carries. */
public interface class_5481 {
    /** styledForwardsVisitedString */
    static class_5481 method_30747(String string, class_2583 style) {
        return class_2561.method_43470(string).method_10862(style).method_30937();
    }

    /** The plain string this ordered text carries. */
    String standinString();

    /** The text this ordered text was made from. */
    default class_2561 standinText() {
        return class_2561.method_43470(standinString());
    }
}
