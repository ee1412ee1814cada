package com.ralronex.narodnamuzika;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * A track-info lookup run in the background; a station keeps the running one in trackInfoTask so
 * that it can cancel it. StreamInfoTask asks a stream's server what it plays; AssetInfoTask and
 * RemoteInfoTask read the tags of a bundled or a remote audio file with readTags.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Applies to the connect and to each read separately.
     */
    static final int TIMEOUT_MILLIS = 15000;

    private static final Charset LATIN_1 = Charset.forName("ISO-8859-1");

    /**
     * Reads the ID3v2 tag (versions 2.2 to 2.4) at the start of an MP3 file, or, when it has none
     * and its length is known (not negative), the ID3v1 tag in its last 128 bytes. Null when the
     * file has neither; an IOException when it ends inside its tag.
     */
    static TrackInfo readTags(InputStream in, long length) throws IOException {
        BufferedInputStream buffered = new BufferedInputStream(in);
        // Marks the start, so the stream can go back past the 10-byte header when there is no
        // ID3v2 tag.
        buffered.mark(10);
        DataInputStream data = new DataInputStream(buffered);
        byte[] header = new byte[10];
        // A file shorter than 10 bytes ends here with an EOFException.
        data.readFully(header);
        if (header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
            // The size counts the bytes after the header, as a syncsafe number: 00 00 02 01 gives
            // 2 × 128 + 1 = 257.
            byte[] tag = new byte[syncsafe(header, 6)];
            data.readFully(tag);
            // header[3] is the major version; any version but 2 or 3 is read with the 2.4 frame
            // layout.
            int version = header[3];
            // Before 2.4 an unsynchronised tag is undone whole; 2.4 sizes count the stored bytes.
            if ((header[5] & 0x80) != 0 && version < 4) {
                tag = resynchronise(tag);
            }
            // Flag 0x40 means an extended header comes before the frames; in 2.2 the same bit
            // means compression, and readFrames ignores it there.
            return readFrames(tag, version, (header[5] & 0x40) != 0);
        }
        // Without a known length of at least 128 bytes, there is nowhere to look for an ID3v1 tag.
        if (length < 128) {
            return null;
        }
        // Back to byte 0, so the skip counts from the start of the file.
        buffered.reset();
        // skip may move fewer bytes or none; reading one byte tells a stall from the end of the
        // file.
        for (long skip = length - 128; skip > 0; ) {
            long skipped = data.skip(skip);
            if (skipped <= 0) {
                if (data.read() < 0) {
                    throw new EOFException();
                }
                skipped = 1;
            }
            skip -= skipped;
        }
        byte[] tag = new byte[128];
        data.readFully(tag);
        if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
            return null;
        }
        // ID3v1 layout: title 3–32, artist 33–62, album 63–92, year 93–96, each in Latin-1 padded
        // with NULs or spaces.
        return new TrackInfo(text(tag, 3, 30, LATIN_1), text(tag, 33, 30, LATIN_1), text(tag, 63, 30, LATIN_1), text(tag, 93, 4, LATIN_1));
    }

    /** Title, artist, album and year from the text frames; compressed or encrypted frames are passed over. */
    private static TrackInfo readFrames(byte[] tag, int version, boolean extendedHeader) {
        String[] values = {"", "", "", ""};
        // A 2.2 frame header is a 3-byte id and a 3-byte size; 2.3 and 2.4 have a 4-byte id, a
        // 4-byte size and 2 flag bytes.
        int idLength = version == 2 ? 3 : 4;
        int headerLength = version == 2 ? 6 : 10;
        int pos = 0;
        if (extendedHeader && version > 2) {
            // A 2.3 extended header size leaves out its own 4 size bytes; a 2.4 one is syncsafe
            // and includes them.
            pos = version == 3 ? 4 + (int) number(tag, 0, 4, 8) : syncsafe(tag, 0);
        }
        // pos >= 0 stops an extended header size that wrapped to a negative int; a NUL where an id
        // belongs marks the padding after the last frame.
        while (pos >= 0 && pos + headerLength <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, idLength, LATIN_1);
            // 2.3 frame sizes use all 8 bits of each byte; 2.4 frame sizes are syncsafe.
            long size = version == 2 ? number(tag, pos + 3, 3, 8) : number(tag, pos + 4, 4, version == 3 ? 8 : 7);
            int start = pos + headerLength;
            // A frame that runs past the tag ends the scan, and the values read so far are kept.
            if (start + size > tag.length) {
                break;
            }
            // The second flag byte: in 2.3, 0x80 is compression and 0x40 encryption; in 2.4, 0x08
            // is compression and 0x04 encryption.
            boolean packed = version == 3 && (tag[pos + 9] & 0xC0) != 0 || version == 4 && (tag[pos + 9] & 0x0C) != 0;
            int field = -1;
            switch (id) {
                case "TIT2": case "TT2": field = 0; break;
                case "TPE1": case "TP1": field = 1; break;
                case "TALB": case "TAL": field = 2; break;
                // A later frame of the same field overwrites an earlier one.
                case "TYER": case "TYE": case "TDRC": field = 3; break;
            }
            // A size of 1 holds only the encoding byte and no text.
            if (field >= 0 && size > 1 && !packed) {
                int encoding = tag[start];
                // Encoding byte 0 is Latin-1, 1 UTF-16 with a byte-order mark, 2 UTF-16BE, 3
                // UTF-8; any other value is read as Latin-1.
                Charset charset = Charset.forName(encoding == 1 ? "UTF-16" : encoding == 2 ? "UTF-16BE" : encoding == 3 ? "UTF-8" : "ISO-8859-1");
                String value = text(tag, start + 1, (int) size - 1, charset);
                // A 2.4 recording time is a date ("2001-05-07"); its year is kept.
                values[field] = field == 3 && value.length() > 4 ? value.substring(0, 4) : value;
            }
            // The cast loses nothing, because start + size was checked against tag.length.
            pos = start + (int) size;
        }
        return new TrackInfo(values[0], values[1], values[2], values[3]);
    }

    /** The text up to its first NUL (2.4 frames may hold several values), without the padding around it. */
    private static String text(byte[] bytes, int start, int length, Charset charset) {
        String value = new String(bytes, start, length, charset);
        // The search runs on decoded chars, so a two-byte UTF-16 terminator is found as one NUL.
        int end = value.indexOf('\0');
        return (end >= 0 ? value.substring(0, end) : value).trim();
    }

    private static int syncsafe(byte[] bytes, int start) {
        return (int) number(bytes, start, 4, 7);
    }

    /** A big-endian number of count bytes, each giving its low bits (7 in syncsafe numbers). */
    private static long number(byte[] bytes, int start, int count, int bits) {
        long value = 0;
        for (int i = start; i < start + count; i++) {
            // The mask drops the sign of a Java byte and, for syncsafe numbers, each byte's top
            // bit.
            value = (value << bits) | (bytes[i] & ((1 << bits) - 1));
        }
        return value;
    }

    /** Drops the 0x00 that unsynchronisation put after each 0xFF. */
    private static byte[] resynchronise(byte[] tag) {
        byte[] out = new byte[tag.length];
        int n = 0;
        for (int i = 0; i < tag.length; i++) {
            // Only a 0x00 that directly follows 0xFF in the input is dropped, so 0xFF 0x00 0x00
            // keeps the second 0x00.
            if (i == 0 || tag[i] != 0 || tag[i - 1] != (byte) 0xFF) {
                out[n++] = tag[i];
            }
        }
        return java.util.Arrays.copyOf(out, n);
    }
}

/**
 * Gets the tags AssetInfoTask or RemoteInfoTask read, on the UI thread: null when the file has
 * none or could not be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
