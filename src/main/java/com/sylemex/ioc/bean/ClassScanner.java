/*
 * Finds classes in one package for Blade's startup scan. scan asks the context class loader for
 * every class-path location holding the package, then walks directories or jar entries. Each
 * .class file name becomes a class name, and add loads it and filters it by the Scanner's
 * annotation and parent type. Results gather in one ordered set shared by all these calls.
 */
package com.sylemex.ioc.bean;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the classes a Scanner describes, in the directories and jars of the class path.
 */
public class ClassScanner {

    private static final Logger log = LoggerFactory.getLogger(ClassScanner.class);

    private static final String CLASS_SUFFIX = ".class";

    public static Set<Class<?>> scan(Scanner scanner) {
        // Keeps discovery order and drops a class seen under two roots.
        Set<Class<?>> classes = new LinkedHashSet<>();
        String packagePath = scanner.getPackageName().replace('.', '/');
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            // A package can appear in several directories and jars; each gives one URL, and other
            // protocols are skipped.
            Enumeration<URL> urls = loader.getResources(packagePath);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    scanDirectory(Paths.get(url.toURI()), scanner, loader, classes);
                } else if ("jar".equals(url.getProtocol())) {
                    JarFile jarFile = ((JarURLConnection) url.openConnection()).getJarFile();
                    // The trailing slash keeps "com/app" from matching entries of "com/apple".
                    scanJar(jarFile, packagePath + "/", scanner, loader, classes);
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("cannot scan package " + scanner.getPackageName(), e);
        }
        return classes;
    }

    private static void scanDirectory(Path dir, Scanner scanner, ClassLoader loader, Set<Class<?>> classes) throws IOException {
        try (Stream<Path> files = scanner.isRecursive() ? Files.walk(dir) : Files.list(dir)) {
            files.filter(file -> Files.isRegularFile(file) && file.toString().endsWith(CLASS_SUFFIX))
                    .forEach(file -> {
                        // E.g. dir com/app and file com/app/web/Home.class give web.Home.class,
                        // then com.app.web.Home.class.
                        String relative = dir.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                        add(scanner.getPackageName() + "." + relative, scanner, loader, classes);
                    });
        }
    }

    private static void scanJar(JarFile jarFile, String prefix, Scanner scanner, ClassLoader loader, Set<Class<?>> classes) {
        Enumeration<JarEntry> entries = jarFile.entries();
        while (entries.hasMoreElements()) {
            String name = entries.nextElement().getName();
            if (!name.startsWith(prefix) || !name.endsWith(CLASS_SUFFIX)) {
                continue;
            }
            // Non-recursive: with prefix "com/app/", the entry com/app/web/Home.class has a
            // further slash and is skipped.
            if (!scanner.isRecursive() && name.indexOf('/', prefix.length()) >= 0) {
                continue;
            }
            add(name.replace('/', '.'), scanner, loader, classes);
        }
    }

    /**
     * Adds the class (name still ending in ".class") when it has the scanner's annotation and
     * extends its parent, where those are given.
     */
    private static void add(String fileName, Scanner scanner, ClassLoader loader, Set<Class<?>> classes) {
        String className = fileName.substring(0, fileName.length() - CLASS_SUFFIX.length());
        Class<?> cls;
        try {
            // false loads the class without running static initializers, so scanning runs no class
            // code.
            cls = Class.forName(className, false, loader);
        } catch (ClassNotFoundException | LinkageError e) {
            // A class with missing dependencies is skipped, not fatal.
            log.warn("cannot load {}", className, e);
            return;
        }
        // Only annotations retained at run time are visible here.
        if (scanner.getAnnotation() != null && !cls.isAnnotationPresent(scanner.getAnnotation())) {
            return;
        }
        // Accepts the parent type itself as well as its subtypes.
        if (scanner.getParent() != null && !scanner.getParent().isAssignableFrom(cls)) {
            return;
        }
        classes.add(cls);
    }

}
