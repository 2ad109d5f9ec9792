/*
 * Runs a list of ImageHeaderParser instances against one image source until one of them gives a
 * definite answer. The stream variants first make the stream markable, mark it once and reset it
 * after every parser, so each parser reads the header from the same position. The ByteBuffer
 * variant passes the buffer straight through. Parser order therefore decides which answer wins,
 * and a parser's exception ends the whole lookup, after the stream has been reset.
 */
package com.bumptech.glide.load;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

/**
 * Each method asks the parsers in list order and returns the first definite answer.
 */
public final class ImageHeaderParserUtils {

    /**
     * Returns the first orientation other than -1; an empty parser list gives -1.
     */
    public static int getOrientation(@NonNull List<ImageHeaderParser> parsers,
                                     @Nullable final InputStream is,
                                     @NonNull final ArrayPool byteArrayPool)
            throws IOException
    {
        // A null stream gives -1, the same result as no parser recognising an orientation.
        if (is == null) {
            return -1;
        }

        // A stream that already supports mark is used directly, so the mark below replaces any
        // mark the caller had set on it.
        InputStream toUse = is;
        // Streams that cannot mark are wrapped so every parser can rewind to the same start. The
        // mark allows 5242880 bytes (5 MiB) of reading before reset may fail.
        if (!is.markSupported()) {
            toUse = new RecyclableBufferedInputStream(is, byteArrayPool);
        }
        // noinspection ConstantConditions, Only transformed if mark is not supported.
        toUse.mark(5242880);

        // With parsers [A, B], where A returns -1 and B returns 6, A reads, the stream is reset, B
        // reads again from the mark, and 6 is returned.
        final int size = parsers.size();
        for (int i = 0; i < size; i++) {
            final ImageHeaderParser parser = parsers.get(i);
            int result;
            // Reset in finally so each parser starts from the mark, and the stream is rewound even
            // when a parser throws.
            try {
                result = parser.getOrientation(toUse, byteArrayPool);
            } finally {
                // noinspection ConstantConditions, Only transformed if mark is not supported.
                toUse.reset();
            }
            // Any value other than -1 ends the search, so later parsers are never asked.
            if (result != -1) {
                return result;
            }
        }
        return -1;
    }

    /**
     * UNKNOWN plays the part that -1 plays for orientation: a null stream, an empty list and every
     * parser being unsure all give it.
     */
    @NonNull
    public static ImageHeaderParser.ImageType getType(
            @NonNull List<ImageHeaderParser> parsers, @Nullable final InputStream is,
            @NonNull final ArrayPool byteArrayPool)
            throws IOException
    {
        if (is == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }

        InputStream toUse = is;
        // Same wrapping and 5 MiB mark as the orientation lookup.
        if (!is.markSupported()) {
            toUse = new RecyclableBufferedInputStream(is, byteArrayPool);
        }
        // noinspection ConstantConditions, Only transformed if mark is not supported.
        toUse.mark(5242880);

        final int size = parsers.size();
        for (int i = 0; i < size; i++) {
            final ImageHeaderParser parser = parsers.get(i);
            ImageHeaderParser.ImageType type;
            try {
                type = parser.getType(toUse);
            } finally {
                // noinspection ConstantConditions, Only transformed if mark is not supported.
                toUse.reset();
            }
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    @NonNull
    public static ImageHeaderParser.ImageType getType(
            @NonNull final List<ImageHeaderParser> parsers,
            @Nullable final ByteBuffer buffer)
            throws IOException
    {
        // A null buffer is answered UNKNOWN without asking any parser.
        if (buffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }

        final int parsersSize = parsers.size();
        for (int i = 0; i < parsersSize; i++) {
            // Nothing here restores the buffer's position, so each parser starts wherever the
            // previous one left it.
            final ImageHeaderParser parser = parsers.get(i);
            // No mark or reset here, and the same buffer is handed to each parser in turn.
            final ImageHeaderParser.ImageType type = parser.getType(buffer);
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

}
