/*
 * Rewrites Android resource ids so that types 0x01 and 0x04 of package 0x7f trade places: in a
 * public.xml of pinned ids fed to aapt, in the linked apk, and in generated R sources. readR turns
 * an R.java into a type/name to id map that pins and verify share. swap is the one rule every path
 * applies to a 32-bit id. swapApk copies each zip entry and hands resources.arsc to arsc and pkg,
 * and binary XML to xml, which patch the bytes in place through a little-endian ByteBuffer.
 */
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build helper for resources.sh (run as "java build/ResTool.java CMD ...").
 * The committed R.java gives anim type 0x01 and attr type 0x04, while aapt1 insists on attr being type 0x01.
 * So the pins are written with the two types exchanged, aapt links, and the linked apk and the generated
 * library R sources get the two type ids exchanged back.
 *   pins    R.java R.txt resDir public.xml : pins for each R.java resource that the linked res define
 *   verify  R.java generatedR.java          : fails when a pinned id differs from R.java
 *   swapapk in.apk out.apk                  : exchanges types 0x01 and 0x04 of package 0x7f in arsc and binary XML
 *   swapsrc dir                             : the same in the generated R sources
 */
public class ResTool {
    static final Pattern R_CLASS = Pattern.compile("public static final class (\\w+) \\{");
    /**
     * Only int fields with a hex literal match, so int[] styleable arrays are never read.
     */
    static final Pattern R_INT = Pattern.compile("public static final int (\\w+) = (0x[0-9a-fA-F]+);");

    public static void main(String[] a) throws Exception {
        switch (a[0]) {
            case "pins" -> pins(a[1], a[2], a[3], a[4]);
            case "verify" -> verify(a[1], a[2]);
            case "swapapk" -> swapApk(a[1], a[2]);
            case "swapsrc" -> swapSrc(Paths.get(a[1]));
            default -> throw new IllegalArgumentException(a[0]);
        }
    }

    /** type/name to id, from an R.java (styleables left out) */
    static Map<String, Integer> readR(String file) throws IOException {
        Map<String, Integer> ids = new LinkedHashMap<>();
        String type = null;
        for (String line : Files.readAllLines(Paths.get(file))) {
            Matcher c = R_CLASS.matcher(line);
            if (c.find()) type = c.group(1);
            Matcher m = R_INT.matcher(line);
            // Parsing as long accepts values above 0x7fffffff, and the cast keeps the low 32 bits.
            // An int field seen before any class header is keyed "null/name".
            if (m.find() && !"styleable".equals(type))
                ids.put(type + "/" + m.group(1), (int) Long.parseLong(m.group(2).substring(2), 16));
        }
        return ids;
    }

    static int swap(int v) {
        if ((v >>> 24) != 0x7f) return v;
        // The type byte is bits 16-23, so 0x7f010005 becomes 0x7f040005 and 0x7f040002 becomes
        // 0x7f010002. Other types pass unchanged, and two calls give back the input.
        int t = (v >> 16) & 0xff;
        return t == 1 ? (v & 0xff00ffff) | 0x040000 : t == 4 ? (v & 0xff00ffff) | 0x010000 : v;
    }

    static void pins(String rJava, String rTxt, String resDir, String out) throws IOException {
        Set<String> defined = new HashSet<>();
        // An R.txt line reads "int type name value", so fields 1 and 2 build the same type/name
        // key as readR.
        for (String line : Files.readAllLines(Paths.get(rTxt))) {
            String[] p = line.split(" ");
            if (p.length >= 3 && !p[1].equals("styleable")) defined.add(p[1] + "/" + p[2]);
        }
        // real names of styles ("A.B" is A_B in R)
        Map<String, String> names = new HashMap<>();
        // Every XML under resDir is scanned, so the underscore form of each style name maps back
        // to the dotted name that aapt expects.
        try (Stream<Path> files = Files.walk(Paths.get(resDir))) {
            for (Path f : files.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                Matcher m = Pattern.compile("<style\\s+name=\"([^\"]+)\"").matcher(Files.readString(f));
                while (m.find()) names.put("style/" + m.group(1).replace('.', '_'), m.group(1));
            }
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (Map.Entry<String, Integer> e : readR(rJava).entrySet()) {
            if (!defined.contains(e.getKey())) continue;
            String[] tn = e.getKey().split("/");
            String name = names.getOrDefault(e.getKey(), tn[1]);
            if (tn[0].equals("id")) sb.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n");
            // The id is written swapped because aapt links with types 0x01 and 0x04 in exchanged
            // roles.
            sb.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", tn[0], name, swap(e.getValue())));
        }
        Files.createDirectories(Paths.get(out).getParent());
        Files.writeString(Paths.get(out), sb.append("</resources>\n"));
    }

    static void verify(String rJava, String generated) throws IOException {
        // The generated R still has aapt's type order, so each linked id goes through swap before
        // comparing. Keys it lacks are skipped.
        Map<String, Integer> linked = readR(generated);
        int bad = 0;
        for (Map.Entry<String, Integer> e : readR(rJava).entrySet()) {
            Integer got = linked.get(e.getKey());
            if (got != null && swap(got) != e.getValue()) {
                System.err.printf("pinned id differs: %s R.java 0x%08x linked 0x%08x%n", e.getKey(), e.getValue(), swap(got));
                bad++;
            }
        }
        if (bad > 0) System.exit(1);
    }

    static void swapSrc(Path dir) throws IOException {
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path f : files.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList())) {
                // Going through the temporary 0x7fXX stops literals that were just converted from
                // being turned back. 0x7f010002 ends as 0x7f040002, and 0x7f040002 ends as
                // 0x7f010002.
                String s = Files.readString(f).replace("0x7f01", "0x7fXX").replace("0x7f04", "0x7f01").replace("0x7fXX", "0x7f04");
                Files.writeString(f, s);
            }
        }
    }

    static void swapApk(String in, String out) throws IOException {
        try (ZipFile zin = new ZipFile(in); ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(out))) {
            for (ZipEntry e : Collections.list(zin.entries())) {
                byte[] data = zin.getInputStream(e).readAllBytes();
                ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                // Binary XML starts with chunk type 0x0003. Text XML and entries of 8 bytes or
                // fewer are copied untouched.
                if (e.getName().equals("resources.arsc")) arsc(b);
                else if (e.getName().endsWith(".xml") && data.length > 8 && b.getShort(0) == 0x0003) xml(b);
                ZipEntry n = new ZipEntry(e.getName());
                // ZipOutputStream needs the size and CRC before a STORED entry is written. Other
                // entries get the stream's default deflate.
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    n.setMethod(ZipEntry.STORED);
                    n.setSize(data.length);
                    n.setCrc(crc.getValue());
                }
                zout.putNextEntry(n);
                zout.write(data);
                zout.closeEntry();
            }
        }
    }

    static void value(ByteBuffer b, int at) { // Res_value: size(2) res0(1) dataType(1) data(4)
        // dataType 1 and 2 are reference and attribute, and 7 and 8 are their dynamic forms. Only
        // these hold a resource id.
        int type = b.get(at + 3) & 0xff;
        if (type == 1 || type == 2 || type == 7 || type == 8) b.putInt(at + 4, swap(b.getInt(at + 4)));
    }

    static void arsc(ByteBuffer b) {
        int pos = b.getShort(2);
        while (pos < b.limit()) {
            // Every chunk starts with type(2), headerSize(2) and size(4), and size leads to the
            // next sibling chunk.
            int type = b.getShort(pos) & 0xffff, size = b.getInt(pos + 4);
            if (type == 0x0200 && b.getInt(pos + 8) == 0x7f) pkg(b, pos);
            pos += size;
        }
    }

    static void pkg(ByteBuffer b, int start) {
        int header = b.getShort(start + 2), end = start + b.getInt(start + 4);
        // The package header is chunk header(8), id(4) and a 256-byte name, then the typeStrings
        // offset from start.
        int typeStrings = start + b.getInt(start + 8 + 4 + 256);
        int offsets = typeStrings + (b.getShort(typeStrings + 2) & 0xffff); // string pool: offsets follow its header
        // Type string 0 names type 1 and string 3 names type 4. Exchanging their offsets lets each
        // id keep its name after the swap below.
        int o0 = b.getInt(offsets), o3 = b.getInt(offsets + 12);
        b.putInt(offsets, o3);
        b.putInt(offsets + 12, o0);
        int pos = start + header;
        while (pos < end) {
            int type = b.getShort(pos) & 0xffff, hsize = b.getShort(pos + 2) & 0xffff, size = b.getInt(pos + 4);
            // Type spec (0x0202) and type (0x0201) chunks both carry the type id byte at offset 8.
            if (type == 0x0202 || type == 0x0201) {
                int id = b.get(pos + 8) & 0xff;
                b.put(pos + 8, (byte) (id == 1 ? 4 : id == 4 ? 1 : id));
            }
            if (type == 0x0201) {
                int count = b.getInt(pos + 12), entries = pos + b.getInt(pos + 16);
                for (int i = 0; i < count; i++) {
                    int off = b.getInt(pos + hsize + 4 * i);
                    if (off == -1) continue;
                    // Entry header is size(2), flags(2), key(4). The value or the map items follow
                    // its esize bytes.
                    int e = entries + off, esize = b.getShort(e) & 0xffff, flags = b.getShort(e + 2) & 0xffff;
                    if ((flags & 1) != 0) { // map entry: parent, count, then name + Res_value each
                        b.putInt(e + 8, swap(b.getInt(e + 8)));
                        int n = b.getInt(e + 12), m = e + esize;
                        for (int j = 0; j < n; j++, m += 12) {
                            // Each map item's name is an attribute id, so it is swapped along with
                            // the value.
                            b.putInt(m, swap(b.getInt(m)));
                            value(b, m + 4);
                        }
                    } else value(b, e + esize);
                }
            }
            pos += size;
        }
    }

    static void xml(ByteBuffer b) {
        int pos = b.getShort(2) & 0xffff;
        while (pos < b.limit()) {
            int type = b.getShort(pos) & 0xffff, hsize = b.getShort(pos + 2) & 0xffff, size = b.getInt(pos + 4);
            // The resource map holds one attribute id every 4 bytes after its header.
            if (type == 0x0180) for (int i = pos + hsize; i < pos + size; i += 4) b.putInt(i, swap(b.getInt(i)));
            if (type == 0x0102) { // start element: attrExt follows the node header
                int ext = pos + hsize, attrStart = b.getShort(ext + 8) & 0xffff, attrSize = b.getShort(ext + 10) & 0xffff;
                int count = b.getShort(ext + 12) & 0xffff;
                // An attribute is ns(4), name(4), rawValue(4), then its Res_value, hence +12.
                for (int i = 0; i < count; i++) value(b, ext + attrStart + i * attrSize + 12);
            }
            // A CDATA node holds a data string index(4) followed by a Res_value.
            if (type == 0x0104) value(b, pos + hsize + 4);
            pos += size;
        }
    }
}
