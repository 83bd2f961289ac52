/*
 * Checks that every mixin listed in vulkanmods.mixins.json would apply to the game, using ASM on
 * the compiled classes found on the test class path. The test reads the "package", "mixins" and
 * "client" entries, then hands each class name to check. check loads the mixin's bytecode, finds
 * its @Mixin targets and passes each method to members, which passes injector selectors on to at
 * and constant. Every mismatch is added to the shared problems list rather than failing at once,
 * so one run reports them all. Classes, superclasses and interfaces are loaded on demand through
 * node, so nothing is cached between lookups.
 */
package dev.ralvevo.vulkanmods.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

/**
 * Every mixin listed in vulkanmods.mixins.json exists, carries @Mixin, and names target classes,
 * methods, shadows, accessors, invokers and INVOKE/NEW/FIELD/constant targets that exist in the
 * game's classes, so that the config would apply in the game.
 */
class MixinConfigTest {

    /**
     * Mixin annotation descriptors are built from this prefix in internal form, so a lookup such
     * as ann(..., M + "Mixin;") compares against AnnotationNode.desc exactly.
     */
    private static final String M = "Lorg/spongepowered/asm/mixin/";
    private static final Set<String> INJECTORS = Set.of(M + "injection/Inject;", M + "injection/Redirect;",
            M + "injection/ModifyArg;", M + "injection/ModifyVariable;", M + "injection/ModifyConstant;",
            "Lcom/llamalad7/mixinextras/injector/wrapoperation/WrapOperation;");

    /**
     * Filled by check, members, at and constant in turn; JUnit's default per-method lifecycle
     * gives each test a fresh instance, so the list starts empty.
     */
    private final List<String> problems = new ArrayList<>();

    @Test
    void listedMixinsNameMembersThatExist() throws IOException {
        JsonObject cfg;
        try (var r = new InputStreamReader(res("vulkanmods.mixins.json"), StandardCharsets.UTF_8)) {
            cfg = JsonParser.parseReader(r).getAsJsonObject();
        }
        String pkg = cfg.get("package").getAsString();
        List<String> names = new ArrayList<>();
        // Only these two arrays are read; any other side list in the config is not checked.
        for (String side : List.of("mixins", "client"))
            if (cfg.has(side)) for (JsonElement e : cfg.getAsJsonArray(side)) names.add(e.getAsString());
        // Stops a misread or empty config from passing with zero checks.
        assertFalse(names.isEmpty());
        for (String n : names) check(pkg + "." + n);
        // Comparing with an empty list makes a failure print every collected problem at once.
        assertEquals(List.of(), problems);
    }

    private void check(String name) {
        ClassNode m = node(name.replace('.', '/'));
        if (m == null) { problems.add(name + ": no such class"); return; }
        // Only the invisible (class-retained) annotations are searched for @Mixin.
        AnnotationNode mixin = ann(m.invisibleAnnotations, M + "Mixin;");
        if (mixin == null) { problems.add(name + ": no @Mixin"); return; }
        List<String> targets = new ArrayList<>();
        // ASM gives class literals in "value" as Type objects, while "targets" holds dotted
        // strings, so both are normalised to internal names like net/minecraft/Foo.
        for (Object t : list(mixin, "value")) targets.add(((Type) t).getInternalName());
        for (Object t : list(mixin, "targets")) targets.add(((String) t).replace('.', '/'));
        // For @Pseudo mixins the targets may be absent, so no member is checked.
        if (ann(m.invisibleAnnotations, M + "Pseudo;") != null) return;
        for (String t : targets) {
            ClassNode target = node(t);
            if (target == null) { problems.add(name + ": target " + t + " missing"); continue; }
            // A "shadow$" prefix is removed before lookup, so shadow$level is looked up as level;
            // field also searches superclasses.
            for (FieldNode f : m.fields)
                if (ann(f.invisibleAnnotations, M + "Shadow;") != null && field(target, f.name.replace("shadow$", "")) == null)
                    problems.add(name + ": @Shadow field " + f.name + " not in " + t);
            // Each method is checked against every target in turn, so a mixin with two targets
            // must fit both.
            for (MethodNode mm : m.methods) members(name, target, mm);
        }
    }

    private void members(String name, ClassNode target, MethodNode mm) {
        String where = name + "." + mm.name + ": ";
        // A @Shadow method must match name and full descriptor somewhere in the target's
        // superclass and interface hierarchy.
        if (ann(mm.invisibleAnnotations, M + "Shadow;") != null && method(target, mm.name.replace("shadow$", ""), mm.desc) == null)
            problems.add(where + "@Shadow method not in " + target.name);
        AnnotationNode acc = ann(mm.invisibleAnnotations, M + "gen/Accessor;");
        if (acc != null) {
            // Without an explicit value, the field name comes from the method name: getMaxSpeed
            // gives maxSpeed, and isOpen gives open.
            String f = value(acc, "value", strip(mm.name, "get", "set", "is"));
            if (field(target, f) == null) problems.add(where + "@Accessor field " + f + " not in " + target.name);
        }
        AnnotationNode inv = ann(mm.invisibleAnnotations, M + "gen/Invoker;");
        if (inv != null) {
            String f = value(inv, "value", strip(mm.name, "invoke", "call"));
            // A constructor invoker returns the new object, but the constructor itself is void, so
            // (I)Lpkg/Foo; is checked as (I)V.
            String desc = f.equals("<init>") ? Type.getMethodDescriptor(Type.VOID_TYPE, Type.getArgumentTypes(mm.desc)) : mm.desc;
            if (method(target, f, desc) == null) problems.add(where + "@Invoker " + f + desc + " not in " + target.name);
        }
        // Both retention lists are merged, so an injector is found whichever retention it was
        // compiled with.
        List<AnnotationNode> all = new ArrayList<>();
        if (mm.invisibleAnnotations != null) all.addAll(mm.invisibleAnnotations);
        if (mm.visibleAnnotations != null) all.addAll(mm.visibleAnnotations);
        for (AnnotationNode a : all) {
            if (!INJECTORS.contains(a.desc)) continue;
            List<MethodNode> hit = new ArrayList<>();
            for (Object sel : list(a, "method")) {
                String s = (String) sel;
                // A selector such as tick()V splits into name tick and descriptor ()V; a bare tick
                // matches every overload.
                int p = s.indexOf('(');
                String n = p < 0 ? s : s.substring(0, p), d = p < 0 ? null : s.substring(p);
                List<MethodNode> found = target.methods.stream()
                        .filter(x -> x.name.equals(n) && (d == null || x.desc.equals(d))).toList();
                if (found.isEmpty()) problems.add(where + "target method " + s + " not in " + target.name);
                // All matched methods are collected so that @At and constant checks search their
                // instructions; when nothing matched, at and constant skip silently and no second
                // problem is reported.
                hit.addAll(found);
            }
            List<Object> ats = new ArrayList<>(list(a, "at"));
            for (Object at : ats) at(where, (AnnotationNode) at, hit);
            for (Object c : list(a, "constant")) constant(where, (AnnotationNode) c, hit);
        }
    }

    private void at(String where, AnnotationNode at, List<MethodNode> hit) {
        String kind = value(at, "value", "");
        String t = value(at, "target", "");
        // Points with no target, such as HEAD or RETURN, are skipped, as is any injector whose
        // method was already reported missing.
        if (t.isEmpty() || hit.isEmpty()) return;
        switch (kind) {
            case "INVOKE", "INVOKE_ASSIGN" -> {
                // For a target like Lpkg/Owner;name(I)V, the owner lies between L and ';', the
                // name runs up to '(' and the descriptor follows it.
                int dot = t.indexOf(';'), p = t.indexOf('(');
                String owner = t.substring(1, dot), n = t.substring(dot + 1, p), d = t.substring(p);
                ClassNode o = node(owner);
                // The call instruction must match name and descriptor, but its owner is not
                // compared.
                if (o == null || method(o, n, d) == null) problems.add(where + "INVOKE target " + t + " does not exist");
                else if (!contains(hit, i -> i instanceof MethodInsnNode mi && mi.name.equals(n) && mi.desc.equals(d)))
                    problems.add(where + "no call to " + t + " in the target method");
            }
            case "FIELD" -> {
                int dot = t.indexOf(';'), c = t.indexOf(':');
                // For Lpkg/Owner;name:I, the type after ':' is dropped and only the name is
                // compared.
                String owner = t.substring(1, dot), n = t.substring(dot + 1, c < 0 ? t.length() : c);
                ClassNode o = node(owner);
                if (o == null || field(o, n) == null) problems.add(where + "FIELD target " + t + " does not exist");
                else if (!contains(hit, i -> i instanceof FieldInsnNode fi && fi.name.equals(n)))
                    problems.add(where + "no access to " + t + " in the target method");
            }
            case "NEW" -> {
                // A NEW target may be a descriptor like Lpkg/Foo; or a dotted class name; both are
                // reduced to an internal name.
                String owner = t.startsWith("L") ? t.substring(1, t.indexOf(';')) : t.replace('.', '/');
                if (node(owner) == null) problems.add(where + "NEW target " + t + " does not exist");
                else if (!contains(hit, i -> i instanceof TypeInsnNode ti && ti.desc.equals(owner)))
                    problems.add(where + "no new " + owner + " in the target method");
            }
            // Other injection point kinds are not checked.
            default -> { }
        }
    }

    private void constant(String where, AnnotationNode c, List<MethodNode> hit) {
        // Annotation values alternate name and value, so k steps by two and every numeric value is
        // tested, whatever its key.
        for (int k = 0; k + 1 < c.values.size(); k += 2) {
            Object v = c.values.get(k + 1);
            if (!(v instanceof Number num)) continue;
            // Three encodings count as present: an LDC constant, a BIPUSH/SIPUSH operand, or an
            // ICONST opcode, where opcode 2 (ICONST_M1) minus 3 gives -1 and opcode 8 (ICONST_5)
            // gives 5. Number.equals needs the same boxed type, so an Integer never matches a
            // Float.
            if (!contains(hit, i -> i instanceof LdcInsnNode l && num.equals(l.cst)
                    || i instanceof IntInsnNode ii && num.equals(ii.operand)
                    || i.getOpcode() >= 2 && i.getOpcode() <= 8 && num.equals(i.getOpcode() - 3)))
                problems.add(where + "constant " + v + " not in the target method");
        }
    }

    private static boolean contains(List<MethodNode> ms, java.util.function.Predicate<AbstractInsnNode> p) {
        // All matched methods are scanned, returning on the first instruction the predicate
        // accepts.
        for (MethodNode m : ms) for (AbstractInsnNode i : m.instructions) if (p.test(i)) return true;
        return false;
    }

    /**
     * The first matching prefix wins, and only if a character follows it: setFoo gives foo, while
     * "is" alone stays unchanged.
     */
    private static String strip(String name, String... prefixes) {
        for (String p : prefixes)
            if (name.startsWith(p) && name.length() > p.length())
                return Character.toLowerCase(name.charAt(p.length())) + name.substring(p.length() + 1);
        return name;
    }

    private static FieldNode field(ClassNode c, String name) {
        // Walks the superclass chain, loading each class from the class path; it stops at a class
        // without a super or one that cannot be loaded. Interfaces are not searched.
        for (ClassNode k = c; k != null; k = k.superName == null ? null : node(k.superName))
            for (FieldNode f : k.fields) if (f.name.equals(name)) return f;
        return null;
    }

    private static MethodNode method(ClassNode c, String name, String desc) {
        // A null class ends the recursion when a superclass or interface cannot be loaded.
        if (c == null) return null;
        for (MethodNode m : c.methods) if (m.name.equals(name) && m.desc.equals(desc)) return m;
        MethodNode m = c.superName == null ? null : method(node(c.superName), name, desc);
        // Interfaces are tried only after the whole superclass chain, in declaration order, depth
        // first.
        for (int i = 0; m == null && i < c.interfaces.size(); i++) m = method(node(c.interfaces.get(i)), name, desc);
        return m;
    }

    private static AnnotationNode ann(List<AnnotationNode> as, String desc) {
        // ASM leaves annotation lists null when a member has none.
        if (as != null) for (AnnotationNode a : as) if (a.desc.equals(desc)) return a;
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(AnnotationNode a, String key) {
        // values is null when the annotation sets nothing, and defaults are not stored, so an
        // unset key yields an empty list.
        for (int i = 0; a.values != null && i < a.values.size(); i += 2)
            if (a.values.get(i).equals(key)) {
                Object v = a.values.get(i + 1);
                // Array values arrive as Lists; a single value is wrapped so callers can always
                // iterate.
                return v instanceof List<?> l ? (List<Object>) l : List.of(v);
            }
        return List.of();
    }

    private static String value(AnnotationNode a, String key, String def) {
        List<Object> l = list(a, key);
        return l.isEmpty() ? def : (String) l.get(0);
    }

    private static ClassNode node(String internal) {
        // getResourceAsStream returns null for a missing class, and try-with-resources skips
        // closing a null resource, so this returns null rather than throwing.
        try (InputStream in = res(internal + ".class")) {
            if (in == null) return null;
            ClassNode n = new ClassNode();
            // Stack map frames are skipped because only members and instructions are inspected.
            new ClassReader(in).accept(n, ClassReader.SKIP_FRAMES);
            return n;
        } catch (IOException e) {
            return null;
        }
    }

    private static InputStream res(String path) {
        // Class loader resource paths have no leading slash, which matches internal names such as
        // net/minecraft/Foo.class.
        return MixinConfigTest.class.getClassLoader().getResourceAsStream(path);
    }
}
