// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * TextFieldWidget: text with a cursor and a selection, a length limit, a predicate every change must pass, a
 * changed listener, key and character editing with the keyboard clipboard, and a click that places the cursor.
 * Render records the visible part of the text (or the placeholder) like a draw call.
 */
public class class_342 extends class_339 {
    private static final int SHIFT = 1;
    private static final int CONTROL = 2;

    private final class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;
    private boolean drawsBackground = true;
    private int firstCharacterIndex;
    private int selectionStart;
    private int selectionEnd;
    private Consumer<String> changedListener;
    private Predicate<String> textPredicate = Objects::nonNull;
    private class_2561 placeholder;
    private final List<Formatter> formatters = new ArrayList<>();

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.textRenderer = textRenderer;
    }

    /** Turns the visible text into the line drawn (addFormatter). */
    @FunctionalInterface
    public interface Formatter {
        class_5481 format(String string, int firstCharacterIndex);
    }

    /** setChangedListener */
    public void method_1863(Consumer<String> changedListener) {
        this.changedListener = changedListener;
    }

    /** addFormatter */
    public void method_73210(Formatter formatter) {
        formatters.add(formatter);
    }

    /** setText */
    public void method_1852(String text) {
        if (textPredicate.test(text)) {
            this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
            method_1872(false);
            setSelectionEnd(selectionStart);
            onChanged(text);
        }
    }

    /** getText */
    public String method_1882() {
        return text;
    }

    /** getSelectedText */
    public String method_1866() {
        return text.substring(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd));
    }

    /** setTextPredicate */
    public void method_1890(Predicate<String> textPredicate) {
        this.textPredicate = textPredicate;
    }

    /** write: replaces the selection with the text, as far as the length limit allows. */
    public void method_1867(String insert) {
        int start = Math.min(selectionStart, selectionEnd);
        int end = Math.max(selectionStart, selectionEnd);
        int room = maxLength - text.length() - (start - end);
        if (room > 0) {
            String string = stripInvalidChars(insert);
            int length = string.length();
            if (room < length) {
                if (Character.isHighSurrogate(string.charAt(room - 1))) {
                    room--;
                }
                string = string.substring(0, room);
                length = room;
            }
            String changed = new StringBuilder(text).replace(start, end, string).toString();
            if (textPredicate.test(changed)) {
                text = changed;
                setSelectionStart(start + length);
                setSelectionEnd(selectionStart);
                onChanged(text);
            }
        }
    }

    private void onChanged(String newText) {
        if (changedListener != null) {
            changedListener.accept(newText);
        }
    }

    private void erase(int offset, boolean words) {
        if (words) {
            eraseCharactersTo(getWordSkipPosition(offset));
        } else {
            eraseCharactersTo(Math.max(0, Math.min(text.length(), selectionStart + offset)));
        }
    }

    private void eraseCharactersTo(int position) {
        if (text.isEmpty()) {
            return;
        }
        if (selectionEnd != selectionStart) {
            method_1867("");
            return;
        }
        int start = Math.min(position, selectionStart);
        int end = Math.max(position, selectionStart);
        if (start != end) {
            String changed = new StringBuilder(text).delete(start, end).toString();
            if (textPredicate.test(changed)) {
                text = changed;
                method_1883(start, false);
            }
        }
    }

    /** The cursor position after skipping wordOffset words (negative: backwards). */
    private int getWordSkipPosition(int wordOffset) {
        int position = selectionStart;
        boolean backwards = wordOffset < 0;
        for (int n = 0; n < Math.abs(wordOffset); n++) {
            if (backwards) {
                while (position > 0 && text.charAt(position - 1) == ' ') position--;
                while (position > 0 && text.charAt(position - 1) != ' ') position--;
            } else {
                int length = text.length();
                position = text.indexOf(' ', position);
                if (position == -1) {
                    position = length;
                } else {
                    while (position < length && text.charAt(position) == ' ') position++;
                }
            }
        }
        return position;
    }

    /** getCursor */
    public int method_1881() {
        return selectionStart;
    }

    /** setCursor: with shift held the selection end stays where it is. */
    public void method_1883(int cursor, boolean shift) {
        setSelectionStart(cursor);
        if (!shift) {
            setSelectionEnd(selectionStart);
        }
        onChanged(text);
    }

    /** setCursorToStart */
    public void method_1870(boolean shift) {
        method_1883(0, shift);
    }

    /** setCursorToEnd */
    public void method_1872(boolean shift) {
        method_1883(text.length(), shift);
    }

    private void setSelectionStart(int cursor) {
        selectionStart = Math.max(0, Math.min(cursor, text.length()));
        updateFirstCharacterIndex(selectionStart);
    }

    private void setSelectionEnd(int index) {
        selectionEnd = Math.max(0, Math.min(index, text.length()));
        updateFirstCharacterIndex(selectionEnd);
    }

    /** Scrolls the visible part so the given position stays in view. */
    private void updateFirstCharacterIndex(int position) {
        if (textRenderer == null) {
            return;
        }
        firstCharacterIndex = Math.min(firstCharacterIndex, text.length());
        int shown = textRenderer.method_27523(text.substring(firstCharacterIndex), getInnerWidth()).length();
        int lastShown = firstCharacterIndex + shown;
        if (position > lastShown) {
            firstCharacterIndex += position - lastShown;
        } else if (position < firstCharacterIndex) {
            firstCharacterIndex = position;
        }
        firstCharacterIndex = Math.max(0, Math.min(firstCharacterIndex, text.length()));
    }

    /** setMaxLength */
    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
            onChanged(text);
        }
    }

    /** setDrawsBackground */
    public void method_1858(boolean drawsBackground) {
        this.drawsBackground = drawsBackground;
    }

    /** setPlaceholder */
    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    private int getInnerWidth() {
        return drawsBackground ? width - 8 : width;
    }

    private int textX() {
        return drawsBackground ? method_46426() + 4 : method_46426();
    }

    private int textY() {
        return drawsBackground ? method_46427() + (height - 8) / 2 : method_46427();
    }

    private boolean isActive() {
        // The host's isActive also requires the field to be editable. This stub has no editable
        // flag, so a visible, focused field takes every key and character.
        return field_22764 && method_25370();
    }

    /** keyPressed: editing, cursor movement and Ctrl+A/C/V/X while focused. */
    @Override
    public boolean method_25404(class_11908 input) {
        if (!isActive()) {
            return false;
        }
        int key = input.comp_4795();
        boolean shift = (input.comp_4797() & SHIFT) != 0;
        boolean control = (input.comp_4797() & CONTROL) != 0;
        class_309 keyboard = class_310.method_1551().field_1774;
        if (control && !shift) {
            switch (key) {
                case 65 -> {
                    method_1872(false);
                    setSelectionEnd(0);
                    return true;
                }
                case 67 -> {
                    keyboard.method_1455(method_1866());
                    return true;
                }
                case 86 -> {
                    method_1867(keyboard.method_1460());
                    return true;
                }
                case 88 -> {
                    keyboard.method_1455(method_1866());
                    method_1867("");
                    return true;
                }
                default -> {
                }
            }
        }
        switch (key) {
            case 259 -> {
                erase(-1, control);
                return true;
            }
            case 261 -> {
                erase(1, control);
                return true;
            }
            case 262 -> {
                method_1883(control ? getWordSkipPosition(1) : Math.min(text.length(), selectionStart + 1), shift);
                return true;
            }
            case 263 -> {
                method_1883(control ? getWordSkipPosition(-1) : Math.max(0, selectionStart - 1), shift);
                return true;
            }
            case 268 -> {
                method_1870(shift);
                return true;
            }
            case 269 -> {
                method_1872(shift);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /** charTyped: inserts a printable character while focused. */
    @Override
    public boolean method_25400(class_11905 input) {
        if (!isActive()) {
            return false;
        }
        int codePoint = input.comp_4793();
        if (isValidChar(codePoint)) {
            method_1867(Character.toString(codePoint));
            return true;
        }
        return false;
    }

    /** onClick: places the cursor at the clicked character. */
    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        int offset = (int) Math.floor(click.comp_4798()) - textX();
        String shown = textRenderer.method_27523(text.substring(firstCharacterIndex), getInnerWidth());
        method_1883(textRenderer.method_27523(shown, offset).length() + firstCharacterIndex, false);
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        // Only the visible text and the placeholder are recorded. The host also draws the
        // background and border when drawsBackground is set, the blinking cursor and the selection
        // highlight. None of these is drawn here, and drawsBackground only moves the text inward
        // and narrows its width.
        String shown = textRenderer.method_27523(text.substring(firstCharacterIndex), getInnerWidth());
        if (!shown.isEmpty()) {
            context.method_35720(textRenderer, format(shown, firstCharacterIndex), textX(), textY(),
                    0xFFE0E0E0);
        }
        if (placeholder != null && text.isEmpty() && !method_25370()) {
            context.method_27535(textRenderer, placeholder, textX(), textY(), 0xFF808080);
        }
    }

    private class_5481 format(String string, int firstCharacterIndex) {
        for (Formatter formatter : formatters) {
            class_5481 formatted = formatter.format(string, firstCharacterIndex);
            if (formatted != null) {
                return formatted;
            }
        }
        return class_5481.method_30747(string, class_2583.field_24360);
    }

    private static boolean isValidChar(int codePoint) {
        return codePoint != '\u00a7' && codePoint >= ' ' && codePoint != 127;
    }

    private static String stripInvalidChars(String string) {
        StringBuilder sb = new StringBuilder();
        string.codePoints().filter(class_342::isValidChar).forEach(sb::appendCodePoint);
        return sb.toString();
    }
}
