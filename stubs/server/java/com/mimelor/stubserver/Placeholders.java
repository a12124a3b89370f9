/* Backend replacement (stubs/server): a small local stand-in for the app's backend server, not the real one.
 * The plain answers to the image and page URLs in the seed data: a small PNG of one solid colour
 * (picked from the name) and a plain HTML page. */
package com.mimelor.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class Placeholders {

    private static final int SIZE = 64;

    private Placeholders() {
    }

    /** A SIZE x SIZE RGB PNG of one colour chosen from the name. */
    public static byte[] png(String name) {
        int h = name == null ? 0 : name.hashCode();
        // muted colours, never too dark or too bright
        int r = 80 + ((h >>> 16) & 0x7f);
        int g = 80 + ((h >>> 8) & 0x7f);
        int b = 80 + (h & 0x7f);
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < SIZE; y++) {
                raw.write(0); // filter: none
                for (int x = 0; x < SIZE; x++) {
                    raw.write(r);
                    raw.write(g);
                    raw.write(b);
                }
            }
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            DeflaterOutputStream dz = new DeflaterOutputStream(z);
            dz.write(raw.toByteArray());
            dz.close();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream ih = new DataOutputStream(ihdr);
            ih.writeInt(SIZE);
            ih.writeInt(SIZE);
            ih.writeByte(8); // bit depth
            ih.writeByte(2); // colour type RGB
            ih.writeByte(0);
            ih.writeByte(0);
            ih.writeByte(0);
            chunk(d, "IHDR", ihdr.toByteArray());
            chunk(d, "IDAT", z.toByteArray());
            chunk(d, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    /** A plain page; title and text from the seed's "pages" entry when there is one. */
    public static String page(String name, String title, String body) {
        if (title == null) {
            String base = name.replaceAll("\\.html?$", "").replace('-', ' ').replace('_', ' ');
            title = base.isEmpty() ? "Page" : Character.toUpperCase(base.charAt(0)) + base.substring(1);
        }
        if (body == null) {
            body = "This page is served by the local backend replacement.";
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + Directions.escape(title) + "</title></head><body><h1>" + Directions.escape(title)
                + "</h1><p>" + Directions.escape(body) + "</p></body></html>";
    }
}
