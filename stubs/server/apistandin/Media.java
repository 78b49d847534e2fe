// Stand-in for the provider's API server (not part of the app): the media its replies point at,
// made in code. PCM WAV (station tone, episode and recording files), ICY stream titles, plain
// PNG logos and RSS feeds.
package apistandin;

import apistandin.Catalogue.Episode;
import apistandin.Catalogue.Podcast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Media {

    static final int RATE = 8000;                       // 8 kHz, 16 bit, mono: 16000 bytes a second
    static final int METAINT = 2 * RATE;                // an ICY block after each second of audio
    static final int FILE_LENGTH = 44 + 3 * 2 * RATE;   // episode and recording files: 3 seconds

    /** A WAV header for 16-bit mono PCM with the given data length. */
    static byte[] wavHeader(int dataLength) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(2 * RATE).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
        return b.array();
    }

    /** One second of a sine tone; a whole number of periods, so seconds can follow each other. */
    static byte[] second(int hertz) {
        ByteBuffer b = ByteBuffer.allocate(2 * RATE).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < RATE; i++)
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * hertz * i / RATE)));
        return b.array();
    }

    /** A short WAV file (episode or recording). */
    static byte[] file(int hertz) {
        ByteArrayOutputStream o = new ByteArrayOutputStream(FILE_LENGTH);
        o.writeBytes(wavHeader(FILE_LENGTH - 44));
        for (int i = 0; i < 3; i++)
            o.writeBytes(second(hertz));
        return o.toByteArray();
    }

    /** An ICY metadata block: length byte (in 16-byte units), StreamTitle='…'; padded with zeros. */
    static byte[] icyBlock(String title) {
        byte[] text = ("StreamTitle='" + title.replace("'", "") + "';").getBytes(StandardCharsets.UTF_8);
        int units = Math.min(255, (text.length + 15) / 16);
        byte[] block = new byte[1 + 16 * units];
        block[0] = (byte) units;
        System.arraycopy(text, 0, block, 1, Math.min(text.length, 16 * units));
        return block;
    }

    /** A 16 x 16 PNG of one colour. */
    static byte[] png(int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < 16; y++) {
                z.write(0);
                for (int x = 0; x < 16; x++) {
                    z.write(rgb >> 16);
                    z.write(rgb >> 8);
                    z.write(rgb);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(16).putInt(16).put((byte) 8).put((byte) 2).array());
        chunk(png, "IDAT", raw.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** The RSS 2.0 feed of a podcast. */
    static String rss(Podcast p) {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>");
        x.append(tag("title", p.name)).append(tag("description", p.description))
                .append(tag("category", Catalogue.entry(Catalogue.GENRES, p.genre).name))
                .append("<image>").append(tag("url", p.image)).append("</image>");
        for (Episode e : p.episodes)
            x.append("<item>").append(tag("title", e.title)).append(tag("description", e.description))
                    .append(tag("pubDate", LocalDate.parse(e.date).atStartOfDay(ZoneOffset.UTC).format(DateTimeFormatter.RFC_1123_DATE_TIME)))
                    .append("<enclosure url=\"").append(escape(e.url)).append("\" length=\"").append(e.size)
                    .append("\" type=\"audio/wav\"/></item>");
        return x.append("</channel></rss>\n").toString();
    }

    private static String tag(String name, String text) {
        return "<" + name + ">" + escape(text) + "</" + name + ">";
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
