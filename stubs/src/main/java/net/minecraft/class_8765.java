// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

import java.util.function.Supplier;

/** PlayerSkinWidget: draws nothing here; keeps its rotation fields (the mod sets them by reflection). */
public class class_8765 extends class_339 {
    private final class_5599 entityModels;
    private final Supplier<class_8685> skinSupplier;
    private float xRotation = -5.0F;
    private float yRotation = 30.0F;

    public class_8765(int width, int height, class_5599 entityModels, Supplier<class_8685> skinSupplier) {
        super(0, 0, width, height, class_2561.method_43473());
        this.entityModels = entityModels;
        this.skinSupplier = skinSupplier;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        skinSupplier.get();
    }
}
