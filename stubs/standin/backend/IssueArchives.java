/*
 * Part of the backend stand-in (see BackendServer): serves each sample issue folder under
 * stubs/data/issues/<name>/ (manifest.json at its root) in the two forms the app downloads:
 *   GET /issues/<name>.zip                   the whole folder as one zip archive, zipped on the fly
 *   GET /issues/<name>/stream/manifest.json  the streaming manifest
 *   GET /issues/<name>/stream/<package>.zip  a package the manifest names: its thumbsPath (every page's
 *                                            thumbnail) or a page's downloadPackage (the files of the
 *                                            pages that name it and the files their object JSON names),
 *                                            with entries relative to the package's own directory
 *   GET /issues/<name>/stream/<file>         any other file of the folder as it is
 */
package standin.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class IssueArchives {

    private static final String[] PAGE_FILE_FIELDS = {"backgroundSrc", "objectPath", "previewPath", "thumbPath"};

    private final File issuesDir;

    IssueArchives(File issuesDir) {
        this.issuesDir = issuesDir;
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/issues/".length());
        if (!exchange.getRequestMethod().equals("GET") || path.contains("..")) {
            BackendServer.send(exchange, 400, "text/plain", "Bad request");
            return;
        }
        int slash = path.indexOf('/');
        if (slash < 0 && path.endsWith(".zip")) {
            File folder = issueFolder(path.substring(0, path.length() - ".zip".length()));
            if (folder == null) {
                BackendServer.send(exchange, 404, "text/plain", "No such issue");
            } else {
                BackendServer.send(exchange, 200, "application/zip", zipFolder(folder));
            }
            return;
        }
        File folder = slash < 0 ? null : issueFolder(path.substring(0, slash));
        String rest = slash < 0 ? "" : path.substring(slash + 1);
        if (folder == null || !rest.startsWith("stream/")) {
            BackendServer.send(exchange, 404, "text/plain", "Not found");
            return;
        }
        String file = rest.substring("stream/".length());
        File onDisk = new File(folder, file);
        if (onDisk.isFile()) {
            BackendServer.send(exchange, 200, BackendServer.contentType(file), Files.readAllBytes(onDisk.toPath()));
            return;
        }
        byte[] pack = file.endsWith(".zip") ? packageZip(folder, file) : null;
        if (pack == null) {
            BackendServer.send(exchange, 404, "text/plain", "Not found");
        } else {
            BackendServer.send(exchange, 200, "application/zip", pack);
        }
    }

    private File issueFolder(String name) {
        File folder = new File(issuesDir, name);
        return new File(folder, "manifest.json").isFile() ? folder : null;
    }

    private static byte[] zipFolder(File folder) throws IOException {
        Set<String> files = new TreeSet<>();
        try (Stream<Path> walk = Files.walk(folder.toPath())) {
            walk.filter(Files::isRegularFile)
                .forEach(p -> files.add(folder.toPath().relativize(p).toString().replace(File.separatorChar, '/')));
        }
        return zip(folder, files, "");
    }

    // The package's files, from the manifest; null when the manifest names no such package.
    private static byte[] packageZip(File folder, String packagePath) throws IOException {
        JsonObject manifest = JsonParser.parseString(Files.readString(new File(folder, "manifest.json").toPath())).getAsJsonObject();
        List<JsonObject> pages = new ArrayList<>();
        collectPages(manifest, pages);
        Set<String> files = new TreeSet<>();
        boolean thumbs = manifest.has("thumbsPath") && packagePath.equals(manifest.get("thumbsPath").getAsString());
        for (JsonObject page : pages) {
            if (thumbs && page.has("thumbPath")) {
                files.add(page.get("thumbPath").getAsString());
            }
            if (page.has("downloadPackage") && packagePath.equals(page.get("downloadPackage").getAsString())) {
                for (String field : PAGE_FILE_FIELDS) {
                    if (page.has(field)) {
                        files.add(page.get(field).getAsString());
                    }
                }
                if (page.has("objectPath")) {
                    addNamedFiles(folder, new File(folder, page.get("objectPath").getAsString()), files);
                }
            }
        }
        if (files.isEmpty()) {
            return null;
        }
        int cut = packagePath.lastIndexOf('/');
        return zip(folder, files, cut < 0 ? "" : packagePath.substring(0, cut + 1));
    }

    private static void collectPages(JsonElement element, List<JsonObject> pages) {
        if (element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
            if (obj.has("pageId")) {
                pages.add(obj);
                return;
            }
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                collectPages(entry.getValue(), pages);
            }
        } else if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                collectPages(child, pages);
            }
        }
    }

    // Adds each string in the object JSON that names a file of the issue folder.
    private static void addNamedFiles(File folder, File objectJson, Set<String> files) throws IOException {
        if (!objectJson.isFile()) {
            return;
        }
        List<String> strings = new ArrayList<>();
        collectStrings(JsonParser.parseString(Files.readString(objectJson.toPath())), strings);
        for (String s : strings) {
            if (!s.isEmpty() && !s.contains("..") && !s.contains(":") && new File(folder, s).isFile()) {
                files.add(s.startsWith("/") ? s.substring(1) : s);
            }
        }
    }

    private static void collectStrings(JsonElement element, List<String> strings) {
        if (element.isJsonObject()) {
            element.getAsJsonObject().entrySet().forEach(e -> collectStrings(e.getValue(), strings));
        } else if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(e -> collectStrings(e, strings));
        } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            strings.add(element.getAsString());
        }
    }

    // Zips the given folder-relative files that lie under baseDir, named relative to it.
    private static byte[] zip(File folder, Set<String> files, String baseDir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : files) {
                File file = new File(folder, name);
                if (!file.isFile() || !name.startsWith(baseDir)) {
                    continue;
                }
                zip.putNextEntry(new ZipEntry(name.substring(baseDir.length())));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
