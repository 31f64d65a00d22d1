/*
 * Takes three arguments: the path-separated AAR list, the class folder and the resource root. The
 * nested jars are read as streams straight out of each AAR, with no temporary file. unjar writes
 * their entries over any file already there, so on a clash the AAR or jar handled last wins.
 */
import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

/**
 * Build helper: Maven puts no AAR on a class path. For each AAR given (path-separated), this
 * writes the classes of its classes.jar and libs/*.jar into the class folder and copies its res/
 * to resFolder/artifactId/res.
 */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        Path classes = Paths.get(args[1]);
        for (String aar : args[0].split(File.pathSeparator)) {
            if (aar.isEmpty()) continue;
            Path aarPath = Paths.get(aar);
            // The artifact id is the folder two levels above the AAR, as in Maven's repository
            // layout: ".../lib/ver/x.aar" gives "lib".
            String artifactId = aarPath.getParent().getParent().getFileName().toString();
            Path res = Paths.get(args[2], artifactId, "res");
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                    String name = e.getName();
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), classes);
                    } else if (name.startsWith("res/") && !e.isDirectory()) {
                        // Drops the leading "res/", so "res/values/v.xml" lands at
                        // root/lib/res/values/v.xml.
                        Path out = res.resolve(name.substring(4));
                        Files.createDirectories(out.getParent());
                        try (InputStream in = zip.getInputStream(e)) {
                            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
            // Creates the folder even for an AAR without resources, so each artifact has one.
            Files.createDirectories(res);
        }
    }

    private static void unjar(InputStream jar, Path classes) throws IOException {
        ZipInputStream in = new ZipInputStream(jar);
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            // Manifest and signature entries are skipped, so they do not pile up in the shared
            // folder.
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path out = classes.resolve(e.getName());
            Files.createDirectories(out.getParent());
            // Copies only the current entry, up to its end.
            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
