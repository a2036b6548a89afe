// Stand-in for the host's mixin loader (Fabric's Mixin) for running the mod here: not its code. A small applier
// that knows only what the mod's mixins use: @Inject at HEAD or TAIL, cancellable or not, and @Shadow fields.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Java agent: reads the mixin configs named by {@code fabric.mod.json} and, as each target class loads, copies the
 * mixin's handlers (and its lambdas and helper methods) into it and calls them at HEAD or before the last return.
 */
public final class MixinAgent implements ClassFileTransformer {
    private static final String CI = "org/spongepowered/asm/mixin/injection/callback/CallbackInfo";
    private static final String CIR = "org/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable";
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String SHADOW = "Lorg/spongepowered/asm/mixin/Shadow;";
    private static final String INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;";

    /** Target class (internal name) to the mixin classes applied to it, in config order. */
    private final Map<String, List<ClassNode>> mixinsByTarget = new HashMap<>();
    /** Internal names of the mixin classes. */
    private final List<String> mixinNames = new ArrayList<>();

    public static void premain(String args, Instrumentation inst) {
        MixinAgent agent = new MixinAgent();
        agent.readConfigs(ClassLoader.getSystemClassLoader());
        inst.addTransformer(agent);
    }

    private void readConfigs(ClassLoader loader) {
        for (JsonObject mod : StandinLoader.readModJsons(loader)) {
            if (!mod.has("mixins")) continue;
            for (JsonElement entry : mod.getAsJsonArray("mixins")) {
                String file = entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString();
                JsonObject config = JsonParser.parseReader(reader(loader, file)).getAsJsonObject();
                String pkg = config.get("package").getAsString();
                for (String list : new String[]{"mixins", "client"}) {
                    if (!config.has(list)) continue;
                    for (JsonElement name : config.getAsJsonArray(list)) {
                        String internal = (pkg + "." + name.getAsString()).replace('.', '/');
                        ClassNode mixin = new ClassNode();
                        try (InputStream in = loader.getResourceAsStream(internal + ".class")) {
                            if (in == null) throw new IOException("no class file");
                            new ClassReader(in).accept(mixin, ClassReader.EXPAND_FRAMES);
                        } catch (IOException e) {
                            System.err.println("[standin mixin] ERROR: mixin " + internal + " of " + file + ": " + e);
                            continue;
                        }
                        mixinNames.add(internal);
                        for (String target : targets(mixin)) {
                            mixinsByTarget.computeIfAbsent(target, k -> new ArrayList<>()).add(mixin);
                        }
                    }
                }
            }
        }
    }

    private static Reader reader(ClassLoader loader, String resource) {
        InputStream in = loader.getResourceAsStream(resource);
        if (in == null) throw new IllegalStateException("mixin config " + resource + " not on the class path");
        return new InputStreamReader(in, StandardCharsets.UTF_8);
    }

    private static List<String> targets(ClassNode mixin) {
        List<String> out = new ArrayList<>();
        AnnotationNode ann = annotation(mixin.visibleAnnotations, mixin.invisibleAnnotations, MIXIN);
        if (ann == null) return out;
        for (Object value : (List<?>) valueOf(ann, "value", List.of())) out.add(((Type) value).getInternalName());
        for (Object value : (List<?>) valueOf(ann, "targets", List.of())) out.add(((String) value).replace('.', '/'));
        return out;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        try {
            List<ClassNode> mixins = mixinsByTarget.get(className);
            if (mixins != null) return apply(className, mixins, bytes);
            for (String mixin : mixinNames) {
                if (className != null && className.startsWith(mixin + "$")) return opened(bytes);
            }
        } catch (Throwable t) {
            System.err.println("[standin mixin] ERROR: applying mixins to " + className + " failed:");
            t.printStackTrace();
        }
        return null;
    }

    /** A javac helper class of a mixin (a switch map) is used from the target's package: make it and its fields public. */
    private static byte[] opened(byte[] bytes) {
        ClassNode node = read(bytes);
        node.access = (node.access & ~(Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED)) | Opcodes.ACC_PUBLIC;
        for (FieldNode field : node.fields) {
            field.access = (field.access & ~(Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED)) | Opcodes.ACC_PUBLIC;
        }
        return write(node);
    }

    private byte[] apply(String targetName, List<ClassNode> mixins, byte[] bytes) {
        ClassNode target = read(bytes);
        Map<MethodNode, AbstractInsnNode> starts = new IdentityHashMap<>();
        for (ClassNode original : mixins) {
            // Own methods that clash with the target's are renamed; every reference to the mixin becomes the target.
            Map<String, String> mapping = new HashMap<>();
            mapping.put(original.name, targetName);
            for (MethodNode m : original.methods) {
                // Only mixin methods that clash with a target method get a new name here (name
                // plus $standin); Mixin itself renames injector handlers with a generated prefix,
                // so the copied handlers here keep their own names in the target and in stack
                // traces.
                if (copied(m) && find(target, m.name, m.desc) != null) mapping.put(original.name + "." + m.name + m.desc, m.name + "$standin");
            }
            ClassNode mixin = new ClassNode();
            original.accept(new ClassRemapper(mixin, new SimpleRemapper(mapping)));

            for (FieldNode field : mixin.fields) {
                if (annotation(field.visibleAnnotations, field.invisibleAnnotations, SHADOW) == null) target.fields.add(field);
            }
            for (MethodNode m : mixin.methods) {
                if (!copied(m)) continue;
                target.methods.add(m);
                AnnotationNode inject = annotation(m.visibleAnnotations, m.invisibleAnnotations, INJECT);
                if (inject != null) inject(target, m, inject, original.name, starts);
            }
        }
        return write(target);
    }

    /** Constructors, abstract and @Shadow methods stay behind; handlers, lambdas and helpers are copied. */
    private static boolean copied(MethodNode m) {
        return !m.name.startsWith("<") && (m.access & Opcodes.ACC_ABSTRACT) == 0
                && annotation(m.visibleAnnotations, m.invisibleAnnotations, SHADOW) == null;
    }

    private static void inject(ClassNode target, MethodNode handler, AnnotationNode inject, String mixinName,
                               Map<MethodNode, AbstractInsnNode> starts) {
        // Only the first @At of the annotation is used; Mixin applies the handler at every @At
        // listed in the array.
        AnnotationNode at = (AnnotationNode) ((List<?>) valueOf(inject, "at", List.of())).get(0);
        boolean head = "HEAD".equals(valueOf(at, "value", ""));
        if (!head && !"TAIL".equals(valueOf(at, "value", ""))) {
            // Any other injection point stops the applier here, unlike Mixin, which also accepts
            // points such as RETURN, INVOKE and FIELD.
            throw new IllegalStateException("only @At(\"HEAD\") and @At(\"TAIL\") are applied here: " + handler.name);
        }
        boolean cancellable = (Boolean) valueOf(inject, "cancellable", false);
        int found = 0;
        for (Object selector : (List<?>) valueOf(inject, "method", List.of())) {
            String s = (String) selector;
            int paren = s.indexOf('(');
            String name = paren < 0 ? s : s.substring(0, paren);
            // The selector is matched literally apart from dropping an owner prefix, so a trailing
            // * is no wildcard here, unlike Mixin, where for example <init>* selects every
            // constructor.
            name = name.substring(name.lastIndexOf(';') + 1);
            String desc = paren < 0 ? null : s.substring(paren);
            for (MethodNode m : target.methods) {
                if (m != handler && m.name.equals(name) && (desc == null || m.desc.equals(desc)) && m.instructions.size() > 0) {
                    if (head) injectHead(target, m, handler, cancellable, starts); else injectTail(target, m, handler, cancellable);
                    found++;
                }
            }
        }
        if (found == 0) {
            System.err.println("[standin mixin] ERROR: @Inject " + mixinName + "." + handler.name + " found no target method "
                    + valueOf(inject, "method", List.of()) + " in " + target.name);
        }
    }

    /** HEAD: call the handler first; when it cancels, return (the CIR's value for a non-void method). */
    private static void injectHead(ClassNode target, MethodNode m, MethodNode handler, boolean cancellable,
                                   Map<MethodNode, AbstractInsnNode> starts) {
        // Handlers go before the original first instruction, in the order they are declared.
        AbstractInsnNode start = starts.computeIfAbsent(m, k -> k.instructions.getFirst());
        Type returnType = Type.getReturnType(m.desc);
        int ci = m.maxLocals++;
        InsnList code = callHandler(target.name, m, handler, cancellable, ci, null);
        if (cancellable) {
            LabelNode go = new LabelNode();
            code.add(new VarInsnNode(Opcodes.ALOAD, ci));
            code.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, CI, "isCancelled", "()Z"));
            code.add(new JumpInsnNode(Opcodes.IFEQ, go));
            if (returnType.getSort() != Type.VOID) {
                code.add(new VarInsnNode(Opcodes.ALOAD, ci));
                returnValue(code, returnType);
            }
            code.add(new InsnNode(returnType.getOpcode(Opcodes.IRETURN)));
            code.add(go);
            code.add(entryFrame(target, m));
            // When the original start is a jump target it has a frame too; two frames at one offset are invalid.
            if (startsWithFrame(start)) code.add(new InsnNode(Opcodes.NOP));
        }
        m.instructions.insertBefore(start, code);
    }

    /** TAIL: call the handler before the method's last return. */
    private static void injectTail(ClassNode target, MethodNode m, MethodNode handler, boolean cancellable) {
        AbstractInsnNode ret = m.instructions.getLast();
        while (ret != null && !(ret.getOpcode() >= Opcodes.IRETURN && ret.getOpcode() <= Opcodes.RETURN)) {
            ret = ret.getPrevious();
        }
        if (ret == null) return;
        Type returnType = Type.getReturnType(m.desc);
        int ci = m.maxLocals++;
        Integer saved = null;
        InsnList code = new InsnList();
        if (returnType.getSort() != Type.VOID) {
            saved = m.maxLocals;
            m.maxLocals += returnType.getSize();
            code.add(new VarInsnNode(returnType.getOpcode(Opcodes.ISTORE), saved));
        }
        code.add(callHandler(target.name, m, handler, cancellable, ci, saved));
        if (saved != null) {
            // The CIR holds the method's value, or the one the handler set when it cancelled.
            code.add(new VarInsnNode(Opcodes.ALOAD, ci));
            returnValue(code, returnType);
        }
        m.instructions.insertBefore(ret, code);
    }

    /** new CallbackInfo(Returnable)(name, cancellable[, value]); handler(this, args..., ci). */
    private static InsnList callHandler(String owner, MethodNode m, MethodNode handler, boolean cancellable, int ci, Integer saved) {
        Type returnType = Type.getReturnType(m.desc);
        boolean isStatic = (m.access & Opcodes.ACC_STATIC) != 0;
        String ciType = returnType.getSort() == Type.VOID ? CI : CIR;
        InsnList code = new InsnList();
        code.add(new TypeInsnNode(Opcodes.NEW, ciType));
        code.add(new InsnNode(Opcodes.DUP));
        code.add(new LdcInsnNode(m.name));
        code.add(new InsnNode(cancellable ? Opcodes.ICONST_1 : Opcodes.ICONST_0));
        String ctor = "(Ljava/lang/String;Z)V";
        if (saved != null) {
            code.add(new VarInsnNode(returnType.getOpcode(Opcodes.ILOAD), saved));
            boolean object = returnType.getSort() == Type.OBJECT || returnType.getSort() == Type.ARRAY;
            ctor = "(Ljava/lang/String;Z" + (object ? "Ljava/lang/Object;" : returnType.getDescriptor()) + ")V";
        }
        code.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, ciType, "<init>", ctor));
        code.add(new VarInsnNode(Opcodes.ASTORE, ci));
        if (!isStatic) code.add(new VarInsnNode(Opcodes.ALOAD, 0));
        if (Type.getArgumentTypes(handler.desc).length > 1) {
            int slot = isStatic ? 0 : 1;
            for (Type arg : Type.getArgumentTypes(m.desc)) {
                code.add(new VarInsnNode(arg.getOpcode(Opcodes.ILOAD), slot));
                slot += arg.getSize();
            }
        }
        code.add(new VarInsnNode(Opcodes.ALOAD, ci));
        int invoke = (handler.access & Opcodes.ACC_STATIC) != 0 ? Opcodes.INVOKESTATIC
                : (handler.access & Opcodes.ACC_PRIVATE) != 0 ? Opcodes.INVOKESPECIAL : Opcodes.INVOKEVIRTUAL;
        code.add(new MethodInsnNode(invoke, owner, handler.name, handler.desc));
        return code;
    }

    /** Pushes the CIR's return value as the method's return type (unboxed for a primitive). */
    private static void returnValue(InsnList code, Type type) {
        code.add(new TypeInsnNode(Opcodes.CHECKCAST, CIR));
        if (type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY) {
            code.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, CIR, "getReturnValue", "()Ljava/lang/Object;"));
            code.add(new TypeInsnNode(Opcodes.CHECKCAST, type.getInternalName()));
        } else {
            code.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, CIR, "getReturnValue" + type.getDescriptor(), "()" + type.getDescriptor()));
        }
    }

    private static boolean startsWithFrame(AbstractInsnNode start) {
        for (AbstractInsnNode n = start; n != null && n.getOpcode() < 0; n = n.getNext()) {
            if (n instanceof FrameNode) return true;
        }
        return false;
    }

    /** The frame at method entry: this and the arguments, empty stack (the class reader expanded all frames). */
    private static FrameNode entryFrame(ClassNode target, MethodNode m) {
        List<Object> locals = new ArrayList<>();
        if ((m.access & Opcodes.ACC_STATIC) == 0) locals.add(target.name);
        for (Type arg : Type.getArgumentTypes(m.desc)) {
            switch (arg.getSort()) {
                case Type.BOOLEAN, Type.BYTE, Type.CHAR, Type.SHORT, Type.INT -> locals.add(Opcodes.INTEGER);
                case Type.FLOAT -> locals.add(Opcodes.FLOAT);
                case Type.LONG -> locals.add(Opcodes.LONG);
                case Type.DOUBLE -> locals.add(Opcodes.DOUBLE);
                case Type.ARRAY -> locals.add(arg.getDescriptor());
                default -> locals.add(arg.getInternalName());
            }
        }
        return new FrameNode(Opcodes.F_NEW, locals.size(), locals.toArray(), 0, new Object[0]);
    }

    private static MethodNode find(ClassNode node, String name, String desc) {
        for (MethodNode m : node.methods) if (m.name.equals(name) && m.desc.equals(desc)) return m;
        return null;
    }

    private static AnnotationNode annotation(List<AnnotationNode> visible, List<AnnotationNode> invisible, String desc) {
        for (List<AnnotationNode> list : List.of(visible == null ? List.<AnnotationNode>of() : visible,
                invisible == null ? List.<AnnotationNode>of() : invisible)) {
            for (AnnotationNode a : list) if (a.desc.equals(desc)) return a;
        }
        return null;
    }

    private static Object valueOf(AnnotationNode ann, String key, Object fallback) {
        if (ann.values != null) {
            for (int i = 0; i < ann.values.size(); i += 2) if (ann.values.get(i).equals(key)) return ann.values.get(i + 1);
        }
        return fallback;
    }

    private static ClassNode read(byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, ClassReader.EXPAND_FRAMES);
        return node;
    }

    private static byte[] write(ClassNode node) {
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }
}
