package com.brinotix.lotcscholar.ui.widgets

import net.minecraft.class_2561
import net.minecraft.class_327
import net.minecraft.class_332
import net.minecraft.class_342

/**
 * A themed search/filter text field.
 * Wraps Minecraft's TextFieldWidget with consistent styling.
 */
class SearchBarWidget private constructor(
    val textField: class_342,
    val fieldHeight: Int
) : ScholarWidget {

    override val widgetType = "SearchBar"

    /** Current text in the search field. */
    val query: String get() = textField.method_1882()

    /** Reposition after screen resize. */
    fun reposition(x: Int, y: Int, w: Int) {
        // These 2px insets on each side must match those in create.
        textField.method_46421(x + 2)
        textField.method_46419(y + 2)
        textField.method_25358(w - 4)
    }

    /** Draw the background frame around the text field. */
    fun drawBackground(dc: class_332, x: Int, y: Int, w: Int) {
        // The frame uses the full fieldHeight, while the inner field is 4px shorter.
        dc.method_25294(x, y, x + w, y + fieldHeight, -13750760)
        dc.method_73198(x, y, w, fieldHeight, -4671366)
    }

    companion object {
        const val DEFAULT_HEIGHT = 18

        /**
         * Factory — creates the text field and returns the wrapped widget.
         */
        fun create(
            tr: class_327,
            x: Int, y: Int, w: Int,
            placeholder: String = "Search...",
            maxLength: Int = 200,
            height: Int = DEFAULT_HEIGHT,
            onChange: ((String) -> Unit)? = null
        ): SearchBarWidget {
            // The field is inset 2px on each side. The default height 18 leaves a 14px field.
            val tf = class_342(
                tr,
                x + 2, y + 2, w - 4, height - 4,
                class_2561.method_43470(placeholder)
            )
            tf.method_1880(maxLength)
            tf.method_47404(class_2561.method_43470(placeholder))
            if (onChange != null) {
                // A listener is only attached when onChange is given.
                tf.method_1863 { onChange(it) }
            }
            // The full height is stored, not height - 4, so drawBackground frames the whole
            // widget.
            return SearchBarWidget(tf, height)
        }
    }
}
